/*
 * Holds a lazily inflated footer view for a list, with flags that tell whether more data exists
 * and whether a load is running. setGetMoreContent sets the footer text and spinner image, and
 * isMoreCellDisplayed tells when the last visible row is the final one.
 */
package com.lorbelix.museum.component;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbelix.museum.R;

public class GetMoreCell {
	private boolean _isLoading;
	private boolean _hasMore;
	private View _getMoreView;
	
	public GetMoreCell() {
		_isLoading = false;
		_hasMore = false;
		_getMoreView = null;
	}

	public boolean hasMore() {
		return _hasMore;
	}

	public void setHasMore(boolean value) {
		_hasMore = value;
	}

	public View getView() {
		return _getMoreView;
	}

	/**
	 * Inflates only once, and later calls keep the first view; setGetMoreContent needs this call
	 * first.
	 */
	public void createView(Activity activity) {
		if (_getMoreView == null) {
			_getMoreView = activity.getLayoutInflater().inflate(R.layout.refresh_footer, null);
		}
	}

	public boolean isLoading() {
		return _isLoading;
	}

	public void setGetMoreContent(String message, boolean showImage, boolean animation) {
		// The loading flag mirrors the animation argument, so a message shown with a running
		// animation counts as a load in progress.
		_isLoading = animation;
		TextView tv = (TextView) _getMoreView.findViewById(R.id.pull_to_load_text);
		tv.setText(message);

		ImageView imgView = (ImageView) _getMoreView.findViewById(R.id.pull_to_load_image);
		AnimationDrawable ad = (AnimationDrawable) imgView.getBackground();
		if (showImage) {
			if (animation) {
				ad.start();
			} else {
				ad.stop();
				ad.selectDrawable(0);
			}
			imgView.setVisibility(View.VISIBLE);
		} else {
			ad.stop();
			ad.selectDrawable(0);
			imgView.setVisibility(View.GONE);
		}
	}

	public boolean isMoreCellDisplayed(ListView listView, int dataSize) {
		int lastPos = listView.getLastVisiblePosition();
		// Example: 1 header, 20 data rows and 1 footer give a total of 22, so the result is true
		// when the last visible position is 21.
		int total = listView.getHeaderViewsCount() + dataSize + listView.getFooterViewsCount();
		return (lastPos == (total - 1));
	}
}
