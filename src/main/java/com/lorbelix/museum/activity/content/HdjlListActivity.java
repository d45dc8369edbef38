/*
 * Shows a paged list of visitor messages, each with an optional reply, fetched with the HDJL
 * action. onCreate builds the views and requests page 1. Scrolling the "load more" footer into
 * view requests the next page, and pulling down the header reloads page 1. Both paths go through
 * loadCategoryDataList, whose callback replaces or extends _dataList, updates the footer's
 * has-more state and stops the spinner that was shown. The footer's loading flag and the pull
 * container's loading flag together keep a next-page load and a refresh from starting at the same
 * time.
 */
package com.lorbelix.museum.activity.content;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.minebex.utils.DDResult;
import com.minebex.utils.RetError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorbelix.museum.R;
import com.lorbelix.museum.activity.BaseActivity;
import com.lorbelix.museum.component.DDPullToRefreshView;
import com.lorbelix.museum.component.GetMoreCell;
import com.lorbelix.museum.wapi.HttpRequestCallback;
import com.lorbelix.museum.wapi.WAPI;
import com.lorbelix.museum.wapi.bean.MessageBean;
import com.lorbelix.museum.wapi.constant.Action;
import com.lorbelix.utils.ToastUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// 互动交流
public class HdjlListActivity extends BaseActivity implements
		View.OnClickListener, AbsListView.OnScrollListener,
		DDPullToRefreshView.OnHeaderRefreshListener
{
	private ListView							_listView;
	private PageAdapter							_adapter;
	/**
	 * Rows behind PageAdapter; cleared only when page 1 arrives, otherwise each new page is
	 * appended.
	 */
	private ArrayList<MessageBean> 				_dataList = new ArrayList<MessageBean>();
	private GetMoreCell							_moreCell;  
	private DDPullToRefreshView					_refreshContainer = null;
	/**
	 * Last page loaded successfully. The next footer load asks for _page+1, so a failed load
	 * leaves this unchanged and the same page is asked for again.
	 */
	private int									_page = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		
		_adapter = null;
		
		setContentView(R.layout.activity_content_hdjl_list);
		setTitle("互动交流");
		showGeneralBackground();		
		
		enableReturnButton();
		getRightButton().setText("留言");
		
		initView();
		loadCategoryDataList(1, true);
	}
	
	private void initView()
	{
		_refreshContainer = (DDPullToRefreshView)findViewById(R.id.refreshViewContainer);
		_refreshContainer.setOnHeaderRefreshListener(this);
		
		_moreCell = new GetMoreCell();
		_moreCell.createView(this);
		
		_listView = (ListView)findViewById(R.id.listView);
		_listView.setOnScrollListener(this);
		// The footer is attached before setAdapter, which older ListView versions need for a
		// footer to appear.
		_listView.addFooterView(_moreCell.getView());
		
		_adapter = new PageAdapter();
		_listView.setAdapter(_adapter);
	}
	
	/**
	 * page counts from 1; page 1 replaces the list and ends a pull refresh. bShowLoading is true
	 * only for the first load from onCreate, because refresh and load-more show their own
	 * indicators.
	 */
	private void loadCategoryDataList(int page, boolean bShowLoading)
	{
		if (bShowLoading) {
			showLoading("加载中...");
		}
		
		String params = String.format("p=%d", page);
		// This map is handed back to the callback as its data argument, and the success path reads
		// the page number from it.
		HashMap<String, Integer> param = new HashMap<String, Integer>();
		param.put("page", page);
		
		WAPI.makeHttpRequest(Action.HDJL, params, param, new HttpRequestCallback() {
			@Override
			public void onFinished(DDResult result, Object data) {
				if (result.getError() == RetError.NONE) 
				{
					try {
						String respString = result.getResponseString();
						JSONObject root = new JSONObject(respString);
						
						// A missing "d" array or any parse exception re-enters onFinished with an
						// API_INTERFACE error, so every failure ends in the error branch below.
						if (!root.has("d")) {
							onFinished(DDResult.makeResult(RetError.API_INTERFACE), data);
						}
						else {
							JSONArray listObj = root.getJSONArray("d");
							if (listObj == null) {
								onFinished(DDResult.makeResult(RetError.API_INTERFACE), data);
							} else {
								@SuppressWarnings("unchecked")
								HashMap<String, Integer> map = (HashMap<String, Integer>)data;
								int page = map.get("page");
								Gson gson = new Gson();
								Type type = new TypeToken<ArrayList<MessageBean>>(){}.getType();
								List<MessageBean> list = gson.fromJson(listObj.toString(), type);
								if (page == 1) {
									_dataList.clear();
								}
								if (list != null) {
									_dataList.addAll(list);
								}
								
								// 判断是否还有更多数据
								if (list.size() == 0) {
									_moreCell.setHasMore(false);
								}
								else {
									_moreCell.setHasMore(true);
								}
								
								if (page == 1) {
									_refreshContainer.setLoading(false);
								}
								
								_adapter.notifyDataSetChanged();
								
								if (_moreCell.hasMore()) {
									_moreCell.setGetMoreContent("加载更多", true, false);
								}
								else {
									_moreCell.setGetMoreContent("已全部加载", false, false);
								}
								
								_page = page;
								stopLoading();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						onFinished(DDResult.makeResult(RetError.API_INTERFACE), data);
					}
				}
				else {
					stopLoading();
					ToastUtil.showToast(result.getErrorMessage());
					// The footer is reset only if a load-more was in flight. Here page is the
					// outer method parameter, so a failed page-1 refresh also closes the pull
					// header.
					if (_moreCell.isLoading()) {
						_moreCell.setGetMoreContent("加载更多", true, false);
					}
					if (page == 1) {
						_refreshContainer.setLoading(false);
					}
				}
			}
		});
	}
	
	@Override
	public void onClick(View v) 
	{
		super.onClick(v);
		
		switch (v.getId()) {
		case R.id.btn_right:
			startActivity(new Intent(this, AddMessageActivity.class));
			break;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) 
	{
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) 
	{
		// Runs on every scroll callback. The checks below allow only one next-page request at a
		// time, and none while a pull refresh runs.
		if (_moreCell.isMoreCellDisplayed(_listView, _dataList.size())) {
			if (_moreCell.hasMore() && !_moreCell.isLoading() && !_refreshContainer.isLoading()) {
				_moreCell.setGetMoreContent("加载中...", true, true);
				loadCategoryDataList(_page+1, false);
			}
		}		
	}

	@Override
	public void onHeaderRefresh(DDPullToRefreshView view) 
	{
		// A refresh that arrives while either load is running is dismissed at once and does not
		// start a second request.
		if (_refreshContainer.isLoading() || _moreCell.isLoading()) {
			_refreshContainer.setLoading(false);
			return;
		}

		_refreshContainer.setLoading(true);
		loadCategoryDataList(1, false);
	}
	
	public class PageAdapter extends BaseAdapter 
	{
		private Context _ctx = HdjlListActivity.this;

		@Override
		public int getCount() {
			return _dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout ll_root;
			if (convertView == null) {
				ll_root = (LinearLayout)LayoutInflater.from(_ctx).inflate(R.layout.layout_hdjl_cell, 
					parent, false);
				ViewHolder vh = new ViewHolder();
				vh.tv_mobile = (TextView)ll_root.findViewById(R.id.tv_mobile);
				vh.tv_time = (TextView)ll_root.findViewById(R.id.tv_time);
				vh.tv_content = (TextView)ll_root.findViewById(R.id.tv_content);
				vh.layout_reply = (LinearLayout)ll_root.findViewById(R.id.layout_reply);
				vh.tv_updatetime = (TextView)ll_root.findViewById(R.id.tv_updatetime);
				vh.tv_reply_content = (TextView)ll_root.findViewById(R.id.tv_reply_content);
				ll_root.setTag(vh);
			}
			else {
				ll_root = (LinearLayout)convertView;
			}
			
			ViewHolder vh = (ViewHolder)ll_root.getTag();
			MessageBean bean = _dataList.get(position);
			String mobile = bean.getMobile();
			// A null mobile becomes the anonymous label, which is shorter than 7 characters and so
			// is shown unmasked.
			if (mobile == null) {
				mobile = "匿名";
			}
			// Values of 7 or more characters have positions 3 to 6 replaced. For example,
			// 13800001111 becomes 138****1111.
			if (mobile.length() >= 7) {
				StringBuilder sb = new StringBuilder(bean.getMobile());
				sb.replace(3, 7, "****");
				mobile = sb.toString();
			}
			vh.tv_mobile.setText(String.format("用户%s留言：", mobile));
			vh.tv_time.setText(bean.getTime());
			vh.tv_content.setText(bean.getContent());
			
			// The reply block is shown only for a non-empty reply and is hidden otherwise, because
			// a recycled row may still show the previous row's reply.
			if (bean.getReply_content() != null && bean.getReply_content().length() > 0) {
				vh.tv_updatetime.setText(bean.getUpdatetime());
				vh.tv_reply_content.setText(bean.getReply_content());
				vh.layout_reply.setVisibility(View.VISIBLE);
			}
			else {
				vh.layout_reply.setVisibility(View.GONE);
			}
			
			return ll_root;
		}
		
		private class ViewHolder
		{
			public TextView tv_mobile;
			public TextView tv_time;
			public TextView tv_content;
			public LinearLayout layout_reply;
			public TextView tv_updatetime;
			public TextView tv_reply_content;
		}

	}
}
