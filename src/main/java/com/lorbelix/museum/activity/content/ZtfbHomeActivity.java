/*
 * Shows a three-tab screen: a row of tab buttons above a ViewPager whose pages are a content list,
 * a web page, and a column of category rows over a background image. onCreate builds the tabs and
 * all three page views first, then fetches the content list and, only after that succeeds, the
 * category list. The category rows and the list adapter are created only once both responses are
 * parsed. Tab taps and page swipes both go through selectMenu, so the highlighted tab follows the
 * pager position. A one-time pre-draw pass sizes the third page's background image, and that
 * height also sets the row heights if it is known when the rows are built.
 */
package com.lorbelix.museum.activity.content;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minebex.utils.DDResult;
import com.minebex.utils.MyUtils;
import com.minebex.utils.RetError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorbelix.museum.R;
import com.lorbelix.museum.activity.BaseActivity;
import com.lorbelix.museum.wapi.HttpRequestCallback;
import com.lorbelix.museum.wapi.WAPI;
import com.lorbelix.museum.wapi.bean.CategoryBean;
import com.lorbelix.museum.wapi.bean.ContentBean;
import com.lorbelix.museum.wapi.constant.Action;
import com.lorbelix.utils.ImageLoaderUtil;
import com.lorbelix.utils.ToastUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZtfbHomeActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener {
	private ViewPager _viewPager = null;
	private LinearLayout _menuLayout = null;
	
	/**
	 * Labels of the three tabs; its size is the pager page count, and its index is both the tab
	 * index and the pager position.
	 */
	private ArrayList<CategoryBean> _categoryList = new ArrayList<CategoryBean>();
	/**
	 * Tab views in the same order as _categoryList, so selectMenu can highlight a tab by index.
	 */
	private ArrayList<View> _categoryViewList = new ArrayList<View>();
	/**
	 * Items from the first request, shown by PageAdapter on page 0; a list position indexes this
	 * directly in onItemClick.
	 */
	private ArrayList<ContentBean> _ztfbList = new ArrayList<ContentBean>();
	/**
	 * Categories from the second request; each becomes one row in _lcfbLayout, and a row's tag is
	 * its index here.
	 */
	private ArrayList<CategoryBean> _lcfbList = new ArrayList<CategoryBean>();
	private View _ztfbView = null;
	private View _tjlxView = null;
	private View _lcfbView = null;
	private WebView _webView = null;
	private LinearLayout _lcfbLayout = null;
	private ListView _listView = null;
	
	private int _menuWidth;
	private int _menuHeight;
	/**
	 * Background image height set by the pre-draw pass; while it is 0, buildContentUI gives rows
	 * wrap-content height.
	 */
	private int _lcfbBgImgHeight = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_content_ztfb);
		setTitle("展厅导览");
		showGeneralBackground();
		enableReturnButton();
		showRightButtonWithResId(R.drawable.scan);
		initView();
		
		buildUI();
		loadDataList();
	}
	
	private void initView() {
		_viewPager = (ViewPager) findViewById(R.id.viewPager);
		_viewPager.setOnPageChangeListener(this);
		ViewTreeObserver vto = _viewPager.getViewTreeObserver(); 
		// Once the pager is measured, scale the floor background image to cover it
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){
			@Override
			public boolean onPreDraw() {
				// The flag makes the sizing run once, so later draws keep the first size;
				// returning true lets each draw proceed.
				if( !hasMeasured ) {
					int measuredWidth = _viewPager.getMeasuredWidth();
					int measuredHeight = _viewPager.getMeasuredHeight();
					
					// _lcfbLayout is assigned in buildUI, which runs after this listener is added
					// but before the first draw.
					if( _lcfbLayout != null ) {
						ImageView imgView = (ImageView) _lcfbView.findViewById(R.id.bgImgView);
						RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) imgView.getLayoutParams();
						int w = measuredWidth;
						int h = MyUtils.scale_height(1080, 1615, w);
						// The image first fills the pager width; if that leaves it shorter than
						// the pager, it fills the height instead, so it covers the pager in both
						// directions.
						if( h < measuredHeight ) {
							h = measuredHeight;
							w = MyUtils.scale_width(1080, 1615, h);
						}
						rlp.width = w;
						rlp.height = h;
						// Centers horizontally and aligns to the bottom. Margins go negative when
						// the image is larger than the pager, e.g. pager width 1080 with w 1200
						// gives leftMargin -60. h is never below measuredHeight, so topMargin is
						// zero or negative.
						rlp.leftMargin = (measuredWidth - w)/2;
						rlp.topMargin = measuredHeight - h;
						
						// Read by buildContentUI; if the data arrives before this pass runs, the
						// rows keep wrap-content height.
						_lcfbBgImgHeight = h;
					}
					hasMeasured = true;
				}
				return true; 
			}
		});
		
		_menuLayout = (LinearLayout) findViewById(R.id.layout_menu);
		
		int screenWidth = MyUtils.getScreenWidth(this);
		// Three tabs split the screen width equally, e.g. 1080 px gives 360 px per tab.
		_menuWidth = screenWidth/3;
		_menuHeight = MyUtils.scale_height(358, 114, _menuWidth);
	}
	
	private void loadDataList() {
		// The indicator stays up through both requests; only the second request's success path or
		// an error path stops it.
		showLoading("加载中");
		String params = "";
		WAPI.makeHttpRequest( Action.ZTFB, params, new HttpRequestCallback() {
			@Override
			public void onFinished(DDResult result, Object data) {
				if( result.getError() == RetError.NONE ) {
					try {
						String respString = result.getResponseString();
						JSONObject root = new JSONObject(respString);
						
						// A response without "d" is not an error: the list stays empty and the
						// chain continues.
						if( root.has("d") ) {
							JSONArray listObj = root.getJSONArray("d");
							if( listObj == null ) {
								// Re-enters onFinished with a result made from
								// RetError.API_INTERFACE, so parse failures share the error branch
								// that stops loading and shows a toast.
								onFinished(DDResult.makeResult(RetError.API_INTERFACE), data);
								return;
							}
							
							Gson gson = new Gson();
							Type type = new TypeToken<ArrayList<ContentBean>>(){}.getType();
							List<ContentBean> list = gson.fromJson(listObj.toString(), type);
							if( list != null ) {
								_ztfbList.addAll(list);
							}
						}
						// The second request starts only after this one succeeds, so if the first
						// fails, no rows are built and no list adapter is set.
						loadLcfbList();
					} catch(Exception e) {
						e.printStackTrace();
						onFinished(DDResult.makeResult(RetError.API_INTERFACE), data);
					}
				} else {
					stopLoading();
					ToastUtil.showToast( result.getErrorMessage() );
				}
			}
		});
	}
	
	private void loadLcfbList() {
		String params = "";
		WAPI.makeHttpRequest( Action.LCFB, params, new HttpRequestCallback() {
			@Override
			public void onFinished(DDResult result, Object data) {
				if( result.getError() == RetError.NONE ) {
					try {
						String respString = result.getResponseString();
						JSONObject root = new JSONObject(respString);
						
						if( root.has("d") ) {
							JSONArray listObj = root.getJSONArray("d");
							if( listObj == null ) {
								onFinished(DDResult.makeResult(RetError.API_INTERFACE), data);
								return;
							}
							
							Gson gson = new Gson();
							Type type = new TypeToken<ArrayList<CategoryBean>>(){}.getType();
							List<CategoryBean> list = gson.fromJson(listObj.toString(), type);
							if( list != null ) {
								_lcfbList.addAll(list);
							}
						}
						// Built before stopLoading, so the rows and list exist when the indicator
						// goes away; an exception here is caught and reported as an error.
						buildContentUI();
						stopLoading();
					} catch(Exception e) {
						e.printStackTrace();
						onFinished(DDResult.makeResult(RetError.API_INTERFACE), data);
					}
				} else {
					stopLoading();
					ToastUtil.showToast( result.getErrorMessage() );
				}
			}
		});
	}
	
	/**
	 * Runs once, after both requests succeed; adds one clickable row per category to the page-2
	 * layout, then attaches the page-0 list adapter.
	 */
	private void buildContentUI() {
		for( int i=0; i<_lcfbList.size(); i++ ) {
			CategoryBean bean = _lcfbList.get(i);
			
			LinearLayout ll = (LinearLayout) LayoutInflater.from(this)
					.inflate(R.layout.layout_lcfb_item, _lcfbLayout, false);
			// Alternating rows get 0x77 or 0x99 alpha over black so neighbours differ; even rows
			// are the more transparent ones.
			if( i%2 == 0 ) {
				ll.setBackgroundColor(0x77000000);
			} else {
				ll.setBackgroundColor(0x99000000);
			}
			TextView tv = (TextView) ll.findViewById(R.id.textView);
			tv.setText(bean.getName());
			
			int h = LinearLayout.LayoutParams.WRAP_CONTENT;
			// Row height is derived from the measured background image height through
			// MyUtils.scale_size, so rows line up with the image's size.
			if( _lcfbBgImgHeight > 0 ) {
				h = MyUtils.scale_size(1615, 200, _lcfbBgImgHeight);
			}
			
			// The index tag lets each row's listener find its category when clicked.
			ll.setTag(i);
			ll.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					int idx = (Integer)view.getTag();
					CategoryBean bean = _lcfbList.get(idx);
					String params = String.format("id=%d", bean.getId());
					String url = WAPI.makeWebPageRequest(Action.LCFB_DETAIL, params);
					showWebViewActivity(null, url);
				}
			});
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, h);
			_lcfbLayout.addView(ll, llp);
		}
		
		// The page-0 list gets its adapter only here, so it stays empty until both requests
		// succeed.
		PageAdapter adapter = new PageAdapter();
		_listView.setAdapter(adapter);
	}
	
	private void buildUI() {
		CategoryBean bean = new CategoryBean();
		bean.setName("展厅分布");
		_categoryList.add(bean);
		
		bean = new CategoryBean();
		bean.setName("推荐路线");
		_categoryList.add(bean);
		
		bean = new CategoryBean();
		bean.setName("楼层分布");
		_categoryList.add(bean);
		
		for( int i=0; i<_categoryList.size(); i++ ) {
			bean = _categoryList.get(i);
			RelativeLayout rl = (RelativeLayout) LayoutInflater.from(this)
					.inflate(R.layout.layout_zxgg_menu_item, null, false);
			
			View line = rl.findViewById(R.id.line);
			TextView tv = (TextView) rl.findViewById(R.id.textView);
			tv.setText(bean.getName());
			
			// Only the first tab starts highlighted, matching the pager's initial page 0, and its
			// separator line is hidden; selectMenu later changes backgrounds but not lines.
			if( i==0 ) {
				line.setVisibility(View.INVISIBLE);
				rl.setBackgroundResource(R.drawable.category_current);
			}
			rl.setTag(i);
			rl.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ZtfbHomeActivity.this.on_btn_category((Integer)v.getTag());
				}
			});
			_categoryViewList.add(rl);
			
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(_menuWidth, _menuHeight);
			_menuLayout.addView(rl, llp);
		}
		
		// Each page view is inflated once with no parent, so MyPageAdapter can attach and detach
		// the same instances.
		_ztfbView = LayoutInflater.from(this).inflate(R.layout.layout_content_ztfb, null, false);
		_tjlxView = LayoutInflater.from(this).inflate(R.layout.layout_content_tjlx, null, false);
		_lcfbView = LayoutInflater.from(this).inflate(R.layout.layout_content_lcfb, null, false);
		
		_webView = (WebView) _tjlxView.findViewById(R.id.webView);
		// Transparent so the activity background shows through the web page.
		_webView.setBackgroundColor(Color.TRANSPARENT);
		String url = WAPI.makeWebPageRequest(Action.TJLX, "");
		_webView.loadUrl(url);
		
		_lcfbLayout = (LinearLayout) _lcfbView.findViewById(R.id.menuLayout);
		
		_listView = (ListView) _ztfbView.findViewById(R.id.listView);
		_listView.setOnItemClickListener(this);
		
		MyPageAdapter adapter = new MyPageAdapter(this);
		_viewPager.setAdapter(adapter);
	}
	
	/**
	 * Highlights the tab, then moves the pager; if the page changes, onPageSelected calls
	 * selectMenu again with the same index, which repeats the same highlight.
	 */
	private void on_btn_category(int categoryIndex) {
		selectMenu(categoryIndex);
		_viewPager.setCurrentItem(categoryIndex);
	}
	
	/**
	 * Exactly one tab gets the current background and the others are cleared; an index outside the
	 * list leaves none highlighted.
	 */
	private void selectMenu( int menuIndex ) {
		for( int i=0; i<_categoryViewList.size(); i++ ) {
			View v = _categoryViewList.get(i);
			
			if( i == menuIndex ) {
				v.setBackgroundResource(R.drawable.category_current);
			} else {
				v.setBackgroundDrawable(null);
			}
		}
	}
	
    /**
     * Serves the three prebuilt page views by position; any position above 1 maps to the third
     * view.
     */
    private class MyPageAdapter extends PagerAdapter {
    	private Context _context = null;
    	
    	public MyPageAdapter(Context context) {
    		_context = context;
    	}
    	
		@Override
		public int getCount() {
			return _categoryList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page is its own key, since instantiateItem returns the view itself.
			return view == object;
		}
		
		@Override
		public Object instantiateItem(View container, int position) {
			View v = null;
			
			if( position == 0 ) {
				v = _ztfbView;
			} else if( position == 1 ) {
				v = _tjlxView;
			} else {
				v = _lcfbView;
			}
			// The same view instance is added each time, so destroyItem must remove it first; a
			// view cannot be added while it still has a parent.
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			((ViewPager)container).addView(v, rlp);
			return v;
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) {
			// Uses the same position mapping as instantiateItem, so a page the pager recreates can
			// be re-added.
			if( position == 0 ) {
				((ViewPager)container).removeView(_ztfbView);
			} else if( position == 1 ) {
				((ViewPager)container).removeView(_tjlxView);
			} else {
				((ViewPager)container).removeView(_lcfbView);
			}
		}
    }
    
    @Override
    public void onClick(View v) {
    	// Base handling runs first; only the right button, given the scan icon in onCreate, opens
    	// the scan screen.
    	super.onClick(v);
    	if( v.getId() == R.id.btn_right ) {
    		showScanActivity();
    	}
    }

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
  
	@Override
	public void onPageSelected(int position) {
		// Keeps the tab highlight in step when the user swipes instead of tapping a tab.
		selectMenu(position);
	}
	
	/**
	 * List adapter for page 0, reading _ztfbList by position.
	 */
	public class PageAdapter extends BaseAdapter {
		private Context _ctx = ZtfbHomeActivity.this;
		
		@Override
		public int getCount() {
			return _ztfbList.size();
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
			// Recycled rows are fully rebound: image, both texts and all five stars are set on
			// each call, so nothing from an earlier item remains.
			if( convertView == null ) {
				ll_root = (LinearLayout) LayoutInflater.from(_ctx).inflate(R.layout.layout_ztfb_cell, parent, false);
			} else {
				ll_root = (LinearLayout) convertView;
			}
			
			ContentBean bean = _ztfbList.get(position);
			
			ImageView imgView = (ImageView) ll_root.findViewById(R.id.imgView);
			ImageLoaderUtil.display( bean.getThumb(), imgView, R.drawable.ph_general_normal);
			
			TextView titleTextView = (TextView) ll_root.findViewById(R.id.titleTextView);
			TextView descTextView = (TextView) ll_root.findViewById(R.id.descTextView);
			titleTextView.setText( bean.getTitle() );
			descTextView.setText( bean.getDesc() );
			
			ImageView[] starImgView = new ImageView[5];
			starImgView[0] = (ImageView) ll_root.findViewById(R.id.starImgView1);
			starImgView[1] = (ImageView) ll_root.findViewById(R.id.starImgView2);
			starImgView[2] = (ImageView) ll_root.findViewById(R.id.starImgView3);
			starImgView[3] = (ImageView) ll_root.findViewById(R.id.starImgView4);
			starImgView[4] = (ImageView) ll_root.findViewById(R.id.starImgView5);
			// A null star value counts as 0. Star i lights when score > i, so 3 lights stars 0 to
			// 2, anything above 5 lights all five, and 0 or less lights none.
			int score = 0;
			if( bean.getStar() != null ) {
				score = bean.getStar();
			}
			for( int i=0; i<5; i++ ) {
				if( score > i ) {
					starImgView[i].setImageResource(R.drawable.star_small_on);
				} else {
					starImgView[i].setImageResource(R.drawable.star_small_off);
				}
			}
			
			return ll_root;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The position indexes _ztfbList directly, since no header views are added to this list.
		ContentBean bean = _ztfbList.get(position);
		String params = String.format("id=%d", bean.getId());
		String url = WAPI.makeWebPageRequest(Action.ZTFB_DETAIL, params);
		showWebViewActivity(null, url);
	}
	
	/**
	 * Set by the pre-draw listener after its first run, so the image sizing happens once.
	 */
	boolean hasMeasured = false;
	
}
