/*
 * Shows one category's items as a paged list, taking the category id and title from the launching
 * intent. The first page loads with a blocking indicator. Later pages are requested from onScroll
 * once the footer "more" cell becomes visible. The requested page number travels with the request
 * as its callback data, so the response knows whether to replace the list (page 1) or append to
 * it. The adapter draws each item with its thumbnail, title, level text and up to five stars. A
 * tap opens the item's detail page in a web view.
 */
package com.lorbelix.museum.activity.content;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.minebex.utils.DDResult;
import com.minebex.utils.RetError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorbelix.museum.R;
import com.lorbelix.museum.activity.BaseActivity;
import com.lorbelix.museum.component.GetMoreCell;
import com.lorbelix.museum.wapi.HttpRequestCallback;
import com.lorbelix.museum.wapi.WAPI;
import com.lorbelix.museum.wapi.bean.ContentBean;
import com.lorbelix.museum.wapi.constant.Action;
import com.lorbelix.utils.ImageLoaderUtil;
import com.lorbelix.utils.ToastUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GcwwListActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener
{
	private ListView	_listView;
	private GetMoreCell	_moreCell;
	private ArrayList<ContentBean> _dataList = new ArrayList<ContentBean>();
	
	private int _categoryId = 0;
	private PageAdapter _adapter = null;
	/**
	 * Last page that loaded successfully; the next scroll load asks for _page + 1.
	 */
	private int	_page = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content_gcww_list);
		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		if(title == null) title = "";
		// Without a categoryId extra the id defaults to 0.
		_categoryId  = intent.getIntExtra("categoryId", 0);
		
		setTitle(title);
		showGeneralBackground();
		enableReturnButton();
		initView();
		loadCategoryDataList(1, true);
	}
	
	private void initView()
	{
		_moreCell = new GetMoreCell();
		_moreCell.createView(this);
		
		_listView = (ListView)this.findViewById(R.id.listView);
		_listView.setOnItemClickListener(this);
		_listView.setOnScrollListener(this);
		_listView.addFooterView(_moreCell.getView());
		_adapter = new PageAdapter();
		_listView.setAdapter(_adapter);
	}
	
	private void loadCategoryDataList(int page, boolean bShowLoading)
	{
		if(bShowLoading)
		{
			showLoading("加载中...");
		}
		
		String params = String.format("id=%d&p=%d", 
				_categoryId, 
				page);
		// The page number is sent as the request's callback data so the response handler can tell
		// which page answered.
		HashMap<String, Integer>map = new HashMap<String, Integer>();
		map.put("page", page);
		
		WAPI.makeHttpRequest(Action.GCWW_DATA_LIST, params, map, new HttpRequestCallback()
		{
			@Override
			public void onFinished(DDResult result, Object data)
			{
				if(result.getError() == RetError.NONE)
				{
					try
					{
						String respString = result.getResponseString();
						JSONObject root = new JSONObject(respString);
						if(root.has("d") == false)
						{
							// Re-entering with an interface error routes to the else branch, which
							// stops loading and resets the footer.
							onFinished(DDResult.makeResult(RetError.API_INTERFACE), data);
						}
						else
						{
							JSONArray listObj = root.getJSONArray("d");
							if(listObj == null)
							{
								onFinished(DDResult.makeResult(RetError.API_INTERFACE), data);
							}
							else
							{
								@SuppressWarnings("unchecked")
								HashMap<String, Integer> map = (HashMap<String, Integer>)data;
								int page = map.get("page");
								
								Gson gson = new Gson();
								Type type = new TypeToken<ArrayList<ContentBean>>(){}.getType();
								List<ContentBean> list = gson.fromJson(listObj.toString(), type);
								// Page 1 replaces the list; any later page is appended.
								if(page == 1)
								{
									_dataList.clear();
								}
								if(list != null)
								{
									_dataList.addAll(list);
								}
								
								// Only an empty page ends paging, so one extra request is made
								// after the last non-empty page before the footer shows that
								// everything is loaded.
								if(list.size() == 0)
								{
									_moreCell.setHasMore(false);
								}
								else
								{
									_moreCell.setHasMore(true);
								}
								
								_adapter.notifyDataSetChanged();
								
								if(_moreCell.hasMore())
								{
									_moreCell.setGetMoreContent("加载更多", true, false);
								}
								else
								{
									_moreCell.setGetMoreContent("已全部加载", false, false);
								}
								
								// Updated only on success, so after a failed load the next scroll
								// asks for the same page again.
								_page = page;
								
								stopLoading();
							}
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
						onFinished(DDResult.makeResult(RetError.API_INTERFACE), data);
					}
				}
				else
				{
					stopLoading();
					ToastUtil.showToast(result.getErrorMessage());
					// A failed "load more" puts the footer back to its tappable label so a later
					// scroll can retry.
					if(_moreCell.isLoading())
					{
						_moreCell.setGetMoreContent("加载更多", true, false);
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// Fires only when the footer is on screen, more pages are expected and no load is pending.
		// The isLoading check keeps repeated scroll events from requesting the same page twice.
		if(_moreCell.isMoreCellDisplayed(_listView, _dataList.size()))
		{
			if(_moreCell.hasMore())
			{
				if(!_moreCell.isLoading())
				{
					_moreCell.setGetMoreContent("加载中...", true, true);
					loadCategoryDataList(_page+1, false);
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
	{
		// The footer cell has position equal to the item count, so this check keeps footer taps
		// from indexing past the list.
		if(position < _dataList.size())
		{
			ContentBean bean = _dataList.get(position);
			String params = String.format("id=%d", bean.getId());
			String url = WAPI.makeWebPageRequest(Action.GCWW_DETAIL, params);
			showWebViewActivity(null, bean.getTitle(), url, true, true);
		}
	}
	
	public class PageAdapter extends BaseAdapter
	{
		private Context _ctx = GcwwListActivity.this;

		@Override
		public int getCount()
		{
			// The footer is added by the ListView, so the count covers only data rows.
			return _dataList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LinearLayout ll_root;
			if(convertView == null)
			{
				ll_root = (LinearLayout)LayoutInflater.from(_ctx).inflate(R.layout.layout_gcww_cell, parent, false);
			}
			else
			{
				// Recycled rows are reused, so every field below is set again to clear the
				// previous item's image, text and stars.
				ll_root = (LinearLayout)convertView;
			}
			
			ContentBean bean = _dataList.get(position);
			ImageView imgView = (ImageView)ll_root.findViewById(R.id.imgView);
			ImageLoaderUtil.display(bean.getThumb(), imgView, R.drawable.ph_general_normal);
			
			TextView titleTextView = (TextView)ll_root.findViewById(R.id.titleTextView);
			TextView descTextView  = (TextView)ll_root.findViewById(R.id.descTextView);
			int score = 0;
			ImageView starImgView[] = {
				(ImageView)ll_root.findViewById(R.id.starImgView1),
				(ImageView)ll_root.findViewById(R.id.starImgView2),
				(ImageView)ll_root.findViewById(R.id.starImgView3),
				(ImageView)ll_root.findViewById(R.id.starImgView4),
				(ImageView)ll_root.findViewById(R.id.starImgView5)
			};
			titleTextView.setText(bean.getTitle());
			descTextView.setText(bean.getLevel());
			// A missing star value shows as zero stars.
			if(bean.getStar() != null)
			{
				score = bean.getStar();
			}
			// Star i is lit when score > i. A score of 3 lights stars 0 to 2 and dims 3 and 4;
			// scores above 5 light all five.
			for(int index = 0; index < 5; index++)
			{
				if(score > index)
				{
					starImgView[index].setImageResource(R.drawable.star_small_on);
				}
				else
				{
					starImgView[index].setImageResource(R.drawable.star_small_off);
				}
			}
			
			return ll_root;
		}
	}
}
