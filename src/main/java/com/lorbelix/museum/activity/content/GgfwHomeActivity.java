/*
 * Shows content categories as a horizontal tab menu above a ViewPager, with one pull-to-refresh
 * list of two-column thumbnail cells per category. On start the category list is fetched and one
 * PageItem is made per category. The first page of each category is then fetched in turn through
 * the first == 1 chain, and only after the last one are the menu, footers and pager adapter built.
 * Later, selecting a never-loaded page, pulling the header or scrolling to the footer all go
 * through loadCategoryDataList, whose callback updates the PageItem at the category's index.
 * Tapping a cell opens the item's detail web page.
 */
package com.lorbelix.museum.activity.content;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import com.lorbelix.museum.component.DDPullToRefreshView;
import com.lorbelix.museum.component.GetMoreCell;
import com.lorbelix.museum.component.RefreshAction;
import com.lorbelix.museum.wapi.HttpRequestCallback;
import com.lorbelix.museum.wapi.WAPI;
import com.lorbelix.museum.wapi.bean.CategoryBean;
import com.lorbelix.museum.wapi.bean.ContentBean;
import com.lorbelix.museum.wapi.constant.Action;
import com.lorbelix.utils.ImageLoaderUtil;
import com.lorbelix.utils.ToastUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class GgfwHomeActivity extends BaseActivity
	implements View.OnClickListener, ViewPager.OnPageChangeListener, DDPullToRefreshView.OnHeaderRefreshListener {

	
    /**
     * Holds the category tabs; each tab is _menuWidth by _menuHeight, both computed in initView
     * before any tab exists.
     */
    private LinearLayout _menuLayout;
    private int _menuWidth;
    private int _menuHeight;

    /**
     * _categoryList, _categoryViewList and _pageItemList are parallel: index i in each refers to
     * the same category, and that index is also the pager position.
     */
    private ArrayList<CategoryBean> _categoryList = new ArrayList<>();
    private ArrayList<View> _categoryViewList = new ArrayList<>();
    private ArrayList<PageItem> _pageItemList = new ArrayList<>();

    private ArrayList<ContentBean> _dataList = new ArrayList<>();

	/**
	 * One pager page per category; page views are cached in PageItem.layoutView.
	 */
	private ViewPager _viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content_zxgg);

        setTitle("公共服务");
        showGeneralBackground();
		enableReturnButton();
        
        // initView must run first, because the load callbacks use _viewPager and the menu sizes it
        // sets up.
        initView();
        loadCategoryList();
	}

    private void initView() {
        _viewPager = (ViewPager)findViewById(R.id.viewPager);
        // Kept hidden until the startup chain has set the adapter, so an empty pager is never
        // shown.
        _viewPager.setVisibility(View.INVISIBLE);
    	_viewPager.setOnPageChangeListener(this);

        _menuLayout = (LinearLayout)findViewById(R.id.layout_menu);

        int screenWidth = MyUtils.getScreenWidth(this);
        // Three tabs fit across the screen, e.g. a 1080 px wide screen gives 360 px per tab.
        _menuWidth = screenWidth / 3;
        _menuHeight = MyUtils.scale_height(358, 114, _menuWidth);
    }

    private void loadCategoryList() {
        // The indicator stays up through the whole startup chain; it is stopped here on error or
        // empty result, otherwise by the data-list callback after the last category.
        showLoading("加载中");

        WAPI.makeHttpRequest(Action.GGFW_CATEGORY, "", new HttpRequestCallback() {

            @Override
            public void onFinished(DDResult result, Object customObj) {
                if (result.getError() == RetError.NONE) {
                    try {
                        String respString = result.getResponseString();

                        JSONObject root = new JSONObject(respString);
                        // A missing "d" key, or any exception below, re-enters onFinished with an
                        // API_INTERFACE error, so every failure ends in the else branch that stops
                        // loading and shows a toast.
                        if (!root.has("d")) {
                            onFinished(DDResult.makeResult(RetError.API_INTERFACE), customObj);
                            return;
                        }

                        JSONArray listObj = root.getJSONArray("d");
                        if (listObj == null) {
                            onFinished(DDResult.makeResult(RetError.API_INTERFACE), customObj);
                            return;
                        }

                       	Gson gson = new Gson();
                       	// The TypeToken keeps the generic element type, so Gson builds
                       	// CategoryBean objects rather than maps.
                       	Type type = new TypeToken<ArrayList<CategoryBean>>(){}.getType();
                       	List<CategoryBean> list = gson.fromJson(listObj.toString(), type);
                       	if (list != null) {
                       		_categoryList.addAll(list);
                       	}

                        // One PageItem per category must exist before any data request, since the
                        // data callback looks them up by category index.
                        for (int i = 0; i < _categoryList.size(); i++) {
                            PageItem pi = new PageItem();
                            _pageItemList.add(pi);
                        }
                        if (_categoryList.size() > 0) {
                            // Starts the startup chain with first = 1 at category 0, page 1; each
                            // successful or failed callback moves to the next index.
                            loadCategoryDataList(0, 1, 1);
                        } else {
							stopLoading();
                            ToastUtil.showToast("没有内容！");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        onFinished(DDResult.makeResult(RetError.API_INTERFACE), customObj);
                    }
                } else {
					stopLoading();
                	ToastUtil.showToast(result.getErrorMessage());
                }
            }
        });
    }

    /**
     * page is 1-based; first is 1 only inside the startup chain and 0 for lazy, refresh and
     * load-more requests. An index past the category list makes no request at all.
     */
    private void loadCategoryDataList(final int categoryIndex, final int page, final int first) {
        MyUtils.showLog(String.format("load data list: cid=%d, page=%d", categoryIndex, page));
		if (categoryIndex < _categoryList.size()) {
            final CategoryBean bean = _categoryList.get(categoryIndex);
            // E.g. a category with id 12 and page 2 gives "id=12&p=2".
            String params = String.format(Locale.CHINESE, "id=%d&p=%d", bean.getId(), page);

            // The request values travel as customObj, and the callback reads them back from this
            // map rather than from the captured parameters.
            HashMap<String, Integer> map = new HashMap<>();
            map.put("page", page);
            map.put("categoryIndex", categoryIndex);
            map.put("first", first);

       		WAPI.makeHttpRequest(Action.GET_DATA_LIST, params, map, new HttpRequestCallback() {

				@Override
				public void onFinished(DDResult result, Object customObj) {
					if (result.getError() == RetError.NONE) {
						try {
	                        String respString = result.getResponseString();

	                        JSONObject root = new JSONObject(respString);
	                        if (!root.has("d")) {
								onFinished(DDResult.makeResult(RetError.API_INTERFACE), customObj);
								return;
	                        }

	                        JSONArray listObj = root.getJSONArray("d");
	                        if (listObj == null) {
	                            onFinished(DDResult.makeResult(RetError.API_INTERFACE), customObj);
								return;
	                        }

                            HashMap<String, Integer> map = (HashMap<String, Integer>)customObj;
                            int categoryIndex = map.get("categoryIndex");
                            int page = map.get("page");
                            int first = map.get("first");

                            PageItem pi = _pageItemList.get(categoryIndex);
							// Recording the page makes it nonzero, so switchPage stops
							// lazy-loading this category, and the next load-more asks for page +
							// 1.
							pi.page = page;
							// Page 1 replaces the list, as a pull refresh needs; later pages
							// append to it.
							if (page == 1) {
								pi.dataList.clear();
							}

							Gson gson = new Gson();
                       		Type type = new TypeToken<ArrayList<ContentBean>>(){}.getType();
                       		List<ContentBean> list = gson.fromJson(listObj.toString(), type);
                       		if (list != null) {
								pi.dataList.addAll(list);
                       		}
							// The size of the latest response decides the footer: zero shows the
							// all-loaded text and stops onScroll from asking for more.
							pi.lastDataCount = list.size();

							// During the chain the page views, footers and adapters don't exist
							// yet, so only data is stored; after the last category buildCategoryUI
							// creates footers from these stored counts before the adapter is set.
							if (first == 1) {
								if (categoryIndex+1 < _categoryList.size()) {
									loadCategoryDataList(categoryIndex + 1, 1, first);
									return;
								} else {
									buildCategoryUI();
									MyPageAdapter adapter = new MyPageAdapter(GgfwHomeActivity.this);
									_viewPager.setAdapter(adapter);
									_viewPager.setVisibility(View.VISIBLE);
								}
							} else {
								// Outside the chain the page's list already exists, so the rows
								// are redrawn and the footer is updated from lastDataCount.
								pi.adapter.notifyDataSetChanged();
								if (page == 1) {
									pi.refreshViewContainer.onHeaderRefreshComplete();
								}

								if (pi.lastDataCount > 0) {
									pi.moreCell.setGetMoreContent("加载更多", true, false);
									pi.moreCell.setHasMore(true);
								} else {
									pi.moreCell.setGetMoreContent("已全部加载", false, false);
									pi.moreCell.setHasMore(false);
								}
								// Back to NONE so the next pull or scroll to the footer can start
								// a request.
								pi.refreshAction = RefreshAction.NONE;
							}

							// Within the chain this is reached only for the last category, since
							// earlier ones return after starting the next request.
							stopLoading();
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                        onFinished(DDResult.makeResult(RetError.API_INTERFACE), customObj);
	                    }
					} else {
						ToastUtil.showToast(result.getErrorMessage());
						HashMap<String, Integer> map = (HashMap<String, Integer>)customObj;
						int categoryIndex = map.get("categoryIndex");
						int page = map.get("page");
						int first = map.get("first");
						// A category that fails in the startup chain stays at page 0, so it loads
						// when it is shown; the chain goes on with the next one.
						if (first == 1) {
							if (categoryIndex+1 < _categoryList.size()) {
								loadCategoryDataList(categoryIndex + 1, 1, first);
								return;
							}
							buildCategoryUI();
							_viewPager.setAdapter(new MyPageAdapter(GgfwHomeActivity.this));
							_viewPager.setVisibility(View.VISIBLE);
						} else {
							// A failed load-more puts back the load-more footer text, so scrolling
							// to the footer again retries the same next page.
							PageItem pi = _pageItemList.get(categoryIndex);
							if (pi.refreshAction == RefreshAction.LOADMORE) {
								pi.moreCell.setGetMoreContent("加载更多", true, false);
							}
							if (page == 1) {
								pi.refreshViewContainer.onHeaderRefreshComplete();
							}
							// Reset even on failure, otherwise this page would never accept
							// another pull or load-more.
							pi.refreshAction = RefreshAction.NONE;
						}
						stopLoading();
					}
				}
			});
        }
    }

    /**
     * Builds one tab per category and one footer cell per PageItem; it must run before the pager
     * adapter is set because instantiateItem adds moreCell's view as the list footer.
     */
    private void buildCategoryUI() {
        for (int i = 0; i < _categoryList.size(); i++) {
            CategoryBean bean = _categoryList.get(i);

            RelativeLayout rl = (RelativeLayout)LayoutInflater.from(GgfwHomeActivity.this).inflate(R.layout.layout_zxgg_menu_item, null, false);
            View line = rl.findViewById(R.id.line);
            TextView tv = (TextView)rl.findViewById(R.id.textView);
            tv.setText(bean.getName());
            // The first tab starts highlighted to match the pager's initial item 0.
            if (i == 0) {
                line.setVisibility(View.INVISIBLE);
                rl.setBackgroundResource(R.drawable.category_current);
            }

            // The tag carries the category index so the click handler can pick the page.
            rl.setTag(i);
            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    on_btn_category((Integer)v.getTag());
                }
            });
            _categoryViewList.add(rl);

            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(_menuWidth, _menuHeight);
            _menuLayout.addView(rl, llp);

            PageItem pi = _pageItemList.get(i);
			pi.moreCell = new GetMoreCell();
			pi.moreCell.createView(this);
			// page is still 0 for a category whose startup load failed, so its footer keeps its
			// default state until switchPage loads it.
			if (pi.page > 0) {
            	if (pi.lastDataCount > 0) {
            	    pi.moreCell.setGetMoreContent("加载更多", true, false);
            	    pi.moreCell.setHasMore(true);
				} else {
            	    pi.moreCell.setGetMoreContent("已全部加载", false, false);
            	    pi.moreCell.setHasMore(false);
				}
            }
        }
    }

    private void on_btn_category(int categoryIndex) {
        selectMenu(categoryIndex);
        // A page change also makes ViewPager call onPageSelected, which highlights the tab again
        // and lazy-loads if needed.
        _viewPager.setCurrentItem(categoryIndex);
    }

    /**
     * Exactly one tab, the one at menuIndex, keeps the current background; all others are cleared.
     */
    private void selectMenu(int menuIndex) {
        for (int i = 0; i < _categoryViewList.size(); i++) {
            View v = _categoryViewList.get(i);
            if (i == menuIndex) {
                v.setBackgroundResource(R.drawable.category_current);
            } else {
                v.setBackgroundDrawable(null);
            }
        }
    }

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}

	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageSelected(int position) {
		// Keeps the tab highlight in step with swipes and lazy-loads a page never loaded.
		selectMenu(position);
		switchPage(position);
	}

	private void switchPage(int pageIndex) {
		PageItem pi = _pageItemList.get(pageIndex);
		// page 0 means no successful load yet, e.g. after a failure in the startup chain.
		if (pi.page == 0) {
            MyUtils.showLog("pi.page == 0");
            loadCategoryDataList(pageIndex, 1, 0);
		}
	}

	private PageItem getPageItem(int pageIndex) {
		return _pageItemList.get(pageIndex);
	}

	@Override
	public void onHeaderRefresh(DDPullToRefreshView view) {
		// The tag is the page position set in instantiateItem.
		int pageIndex = (Integer)view.getTag();
		PageItem pageItem = getPageItem(pageIndex);
		// While a load-more is pending the pull is ended right away instead of starting a second
		// request for the same page.
		if(pageItem.refreshAction == RefreshAction.NONE) {
			loadCategoryDataList(pageIndex, 1, 0);
		} else {
			pageItem.refreshViewContainer.onHeaderRefreshComplete();
		}
	}

	/**
	 * One holder per list row; the row shows data items startDataIndex and startDataIndex + 1 of
	 * the PageItem at categoryIndex, and the click listener reads both values back.
	 */
	private class ViewHolder {
		public int categoryIndex;
		public int startDataIndex;
		public RelativeLayout leftLayout;
		public ImageView leftImageView;
		public TextView leftTextView;
		public RelativeLayout rightLayout;
		public ImageView rightImageView;
		public TextView rightTextView;
	}

	/**
	 * Page views are built once and kept in PageItem, so destroyItem only detaches a view and
	 * instantiateItem re-attaches the same one, keeping the list and its scroll position.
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
			return view == object;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			CategoryBean bean = _categoryList.get(position);
			PageItem pi = _pageItemList.get(position);
			if (pi.layoutView == null) {
				LinearLayout ll = (LinearLayout)LayoutInflater.from(_context).inflate(R.layout.layout_ggfw_page, null, false);

                pi.refreshViewContainer = (DDPullToRefreshView)ll.findViewById(R.id.refreshViewContainer);
                pi.refreshViewContainer.setTag(position);
                pi.refreshViewContainer.setOnHeaderRefreshListener(GgfwHomeActivity.this);

				ListView listView = (ListView)ll.findViewById(R.id.listView);

				pi.listView = listView;
				pi.layoutView = ll;

                // The footer is added before setAdapter, an order older Android versions require
                // for ListView footers.
                pi.listView.addFooterView(pi.moreCell.getView());

				PageAdapter adapter = new PageAdapter(position);
				listView.setAdapter(adapter);
				pi.adapter = adapter;

				pi.listView.setTag(position);
				pi.listView.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {

					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						int categoryIndex = (Integer)view.getTag();
						PageItem pageItem = _pageItemList.get(categoryIndex);
						// Only an idle page whose last response had items may ask for more.
						if (pageItem.refreshAction == RefreshAction.NONE && pageItem.lastDataCount > 0) {
							int lastPos = pageItem.listView.getLastVisiblePosition();
							// Rows are ceil(items / 2): e.g. 7 items give 4 rows; with no header
							// and one footer total is 5, so the footer at position 4 becoming
							// visible triggers the next page.
							int rowCount = (pageItem.dataList.size() / 2);
							if (pageItem.dataList.size()%2 != 0) { rowCount++; }
							int total = pageItem.listView.getHeaderViewsCount() + rowCount + pageItem.listView.getFooterViewsCount();
							if (lastPos == total - 1) {
								// Set before the request so further onScroll calls, which arrive
								// continuously, don't start duplicate requests.
								pageItem.refreshAction = RefreshAction.LOADMORE;
								pageItem.moreCell.setGetMoreContent("加载中...", true, true);
								loadCategoryDataList(categoryIndex, pageItem.page + 1, 0);
							}
						}
					}
				});
			}

			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            ((ViewPager)container).addView(pi.layoutView, rlp);

            return pi.layoutView;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
            MyUtils.showLog("remove page " + position);
			// The view is only removed from the pager; PageItem keeps it for reuse.
			PageItem pi = _pageItemList.get(position);
			((ViewPager)container).removeView(pi.layoutView);
		}
	}

	/**
	 * Per-category state shared by the load callbacks, both adapters, the scroll listener and the
	 * pull-to-refresh handler.
	 */
	private class PageItem {
		public View layoutView = null;
		public ListView listView = null;
		public PageAdapter adapter = null;
		public int lastDataCount = 0;	// 默认0，服务器返回为0时表示没有数据
		public GetMoreCell moreCell;
		public int page = 0;	// 默认0，用于判断是否需要更新当前分类的数据列表(页面切换时，如果页面数据列表没有更新，会刷新)
		/**
		 * NONE while idle; LOADMORE while a next-page request is pending.
		 */
		public RefreshAction refreshAction = RefreshAction.NONE;
        public DDPullToRefreshView refreshViewContainer;

		public ArrayList<ContentBean> dataList = new ArrayList<>();
	}

    /**
     * Each list row shows two consecutive data items of the page at _pageIndex.
     */
    public class PageAdapter extends BaseAdapter {

		private Context _ctx = GgfwHomeActivity.this;

		private int _pageIndex;

		public PageAdapter(int pageIndex) {
			_pageIndex = pageIndex;
		}

        @Override
        public int getCount() {
			PageItem pi = _pageItemList.get(_pageIndex);
			// Rounds up, e.g. 5 items give 3 rows, the last holding only a left cell.
			int count = pi.dataList.size() / 2;
			if (pi.dataList.size() % 2 != 0) {
				count++;
			}
            return count;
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
			RelativeLayout ll_root = null;
			int startIndex = 0;

			if (convertView == null) {
				// Two cells take 90% of the width and the rest is split into three equal gaps: on
				// 1080 px, itemWidth is 486 and spaceX is (1080 - 972) / 3 = 36.
				float screenWidth = MyUtils.getScreenWidth(_ctx);
				float itemWidth = 0.9f * screenWidth / 2.0f;
				float itemHeight = MyUtils.scale_height(490, 400, (int)itemWidth);
				float spaceX = (screenWidth - itemWidth*2) / 3.0f;
				float spaceY = spaceX;
				float titleHeight = MyUtils.dip2px(_ctx, 30);
				int eps = MyUtils.dip2px(_ctx, 5);

				ll_root = (RelativeLayout)LayoutInflater.from(_ctx).inflate(R.layout.layout_ggfw_cell1, parent, false);

				ViewGroup.LayoutParams vlp = ll_root.getLayoutParams();
				// Row height covers the image, the title strip and one vertical gap, less eps.
				vlp.height = (int)(itemHeight + titleHeight + spaceY - eps);

				RelativeLayout leftLayout = (RelativeLayout)ll_root.findViewById(R.id.leftLayout);
				RelativeLayout rightLayout = (RelativeLayout)ll_root.findViewById(R.id.rightLayout);
				leftLayout.setOnClickListener(_itemClickListener);
				rightLayout.setOnClickListener(_itemClickListener);
				// These tags 0 and 1 are added to startDataIndex by the click listener to pick the
				// left or right item.
				leftLayout.setTag(0);
				rightLayout.setTag(1);

                // ViewHolder
				ViewHolder vh = new ViewHolder();
				vh.leftLayout = leftLayout;
				vh.rightLayout = rightLayout;
				vh.leftImageView = (ImageView)ll_root.findViewById(R.id.leftImageView);
				vh.leftTextView = (TextView)ll_root.findViewById(R.id.leftTextView);
				vh.rightImageView = (ImageView)ll_root.findViewById(R.id.rightImageView);
				vh.rightTextView = (TextView)ll_root.findViewById(R.id.rightTextView);

				vh.leftImageView.setScaleType(ImageView.ScaleType.FIT_XY);
				vh.rightImageView.setScaleType(ImageView.ScaleType.FIT_XY);

				// 视图尺寸设置(布局调整)
				RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)vh.leftLayout.getLayoutParams();
				rlp.leftMargin = (int)spaceX;
				rlp.topMargin = (int)spaceX;
				rlp.width = (int)(itemWidth);
				rlp.height = (int)(itemHeight + titleHeight - eps);

				RelativeLayout.LayoutParams rlp1 = (RelativeLayout.LayoutParams)vh.leftImageView.getLayoutParams();
				rlp1.width = (int)itemWidth;
				rlp1.height = (int)itemHeight;

				RelativeLayout.LayoutParams rlp2 = (RelativeLayout.LayoutParams)vh.rightLayout.getLayoutParams();
				rlp2.leftMargin = (int)(spaceX + itemWidth + spaceX);
				rlp2.topMargin = (int)spaceX;
				rlp2.width = (int)(itemWidth);
				rlp2.height = (int)(itemHeight + titleHeight - eps);

				RelativeLayout.LayoutParams rlp3 = (RelativeLayout.LayoutParams)vh.rightImageView.getLayoutParams();
				rlp3.width = (int)itemWidth;
				rlp3.height = (int)itemHeight;

				ll_root.setTag(vh);
			} else {
				ll_root = (RelativeLayout)convertView;
			}

			// E.g. row 2 starts at item 4, so it shows items 4 and 5.
			startIndex = position * 2;

            ViewHolder vh = (ViewHolder)ll_root.getTag();
			// Set on every bind because recycled rows arrive from other positions.
			vh.categoryIndex = _pageIndex;
			vh.startDataIndex = startIndex;

			PageItem pi = _pageItemList.get(_pageIndex);
			ContentBean bean = pi.dataList.get(startIndex);

			ImageLoaderUtil.displayRoundedCorner(bean.getThumb(), vh.leftImageView, MyUtils.dip2px(_ctx, 5),
					MyUtils.getRoundedCornerDrawable(_ctx, R.drawable.ph_ggfw, 5));

			vh.leftTextView.setText(bean.getTitle());

            if ((startIndex+1) < pi.dataList.size()) {
				ContentBean bean1 = pi.dataList.get(startIndex+1);

				ImageLoaderUtil.displayRoundedCorner(bean1.getThumb(), vh.rightImageView, MyUtils.dip2px(_ctx, 5),
						MyUtils.getRoundedCornerDrawable(_ctx, R.drawable.ph_ggfw, 5));

				vh.rightTextView.setText(bean1.getTitle());

				vh.rightLayout.setVisibility(View.VISIBLE);
			} else {
				// With an odd item count the last row hides its right cell; INVISIBLE keeps the
				// left cell's spacing unchanged.
				vh.rightLayout.setVisibility(View.INVISIBLE);
			}

            return ll_root;
        }
    }

	/**
	 * Finds the row's ViewHolder on the tapped half's parent and adds the half's tag, e.g. right
	 * half of row 2 gives 4 + 1 = 5; it then opens the detail page URL built from that item's id,
	 * titled with its title.
	 */
	private View.OnClickListener _itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
 			RelativeLayout parentLayout = (RelativeLayout)v.getParent();
			if (parentLayout != null) {
				ViewHolder vh = (ViewHolder)parentLayout.getTag();
				int subIndex = (Integer)v.getTag();
				int dataIndex = vh.startDataIndex + subIndex;
				PageItem pi = _pageItemList.get(vh.categoryIndex);
				ContentBean bean = pi.dataList.get(dataIndex);
				MyUtils.showLog("dataIndex=" + dataIndex + " title=" + bean.getTitle());
                String url = WAPI.makeWebPageRequest(Action.GGFW_DETAIL, String.format("id=%d", bean.getId()));
                showWebViewActivity(bean.getTitle(), url, true);
			}
		}
	};
}
