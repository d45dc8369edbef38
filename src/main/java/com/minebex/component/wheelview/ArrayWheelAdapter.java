package com.minebex.component.wheelview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Items of a WheelView from an array; each item is shown in a view inflated from the item
 * layout, its text in the text view of that layout.
 */
public class ArrayWheelAdapter<T> {
	private Context _context;
	private T[] _items;
	private int _itemResource = 0;
	private int _itemTextResource = 0;

	public ArrayWheelAdapter(Context context, T[] items) {
		this._context = context;
		this._items = items;
	}

	public void setItemResource(int itemResource) {
		this._itemResource = itemResource;
	}

	public void setItemTextResource(int itemTextResource) {
		this._itemTextResource = itemTextResource;
	}

	int getItemsCount() {
		return _items.length;
	}

	/**
	 * Fills convertView (inflated when null) with the item at index.
	 */
	View getItemView(int index, View convertView) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(_context).inflate(_itemResource, null);
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		TextView textView = (TextView) view.findViewById(_itemTextResource);
		textView.setText(String.valueOf(_items[index]));
		return view;
	}
}
