/*
 * Shows news and announcements as swipeable category pages, with a tab menu above them. On
 * creation it fetches the category list and makes one PageItem per category. It then chains
 * requests that fetch page 1 of each category in turn. Only after the last request does it build
 * the menu and attach the pager adapter. After that, each page's list grows through
 * loadCategoryDataList: a pull-down refreshes page 1, scrolling to the footer fetches the next
 * page, and selecting a never-loaded page fetches its first page. _categoryList, _pageItemList and
 * _categoryViewList are aligned by index, so index i in one always refers to the same category in
 * the others.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.lorbelix.utils.ToastUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 资讯公告
 */
public class ZxggHomeActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, DDPullToRefreshView.OnHeaderRefreshListener {
    private ViewPager _viewPager;
    private LinearLayout _menuLayout;
    /**
     * Each menu tab is one third of the screen wide; its height is derived from that width through
     * MyUtils.scale_height.
     */
    private int _menuWidth, _menuHeight;

    /**
     * Category i owns _pageItemList entry i, and after buildCategoryUI also _categoryViewList
     * entry i; every lookup by categoryIndex relies on this alignment.
     */
    private ArrayList<CategoryBean> _categoryList = new ArrayList<>();
    private ArrayList<View> _categoryViewList = new ArrayList<>();
    private ArrayList<PageItem> _pageItemList = new ArrayList<>();

    private ArrayList<ContentBean> _dataList = new ArrayList<>();

    /**
     * Shared by all category pages; the clicked row's ItemHolder, not the position argument,
     * identifies which category and which item were tapped.
     */
    protected AdapterView.OnItemClickListener _onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only rows built by PageAdapter carry an ItemHolder; a row whose tag is null is
            // ignored.
            ItemHolder itemHolder = (ItemHolder) view.getTag();
            if (itemHolder != null) {
                PageItem pi = _pageItemList.get(itemHolder.categoryIndex);
                ContentBean bean = pi.dataList.get(itemHolder.itemIndex);
                // A content id of 42 gives the query "id=42", which becomes the detail page URL
                // opened in the web view activity.
                String query = String.format("id=%d", bean.getId());
                String url = WAPI.makeWebPageRequest(Action.ZXGG_DETAIL, query);
                showWebViewActivity(null, url, true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_zxgg);
        setTitle("资讯公告");
        showGeneralBackground();
        enableReturnButton();
        initView();
        loadCategoryList();
    }

    private void initView() {
        _viewPager = (ViewPager) findViewById(R.id.viewPager);
        // The pager stays hidden until the startup chain in loadCategoryDataList has asked for every
        // category's first page and set its adapter.
        _viewPager.setVisibility(View.INVISIBLE);
        _viewPager.setOnPageChangeListener(this);
        _menuLayout = (LinearLayout) findViewById(R.id.layout_menu);

        int screenWidth = MyUtils.getScreenWidth(this);
        // For example, a 1080-pixel-wide screen gives 360-pixel tabs, so three tabs fill the
        // screen width.
        _menuWidth = screenWidth / 3;
        _menuHeight = MyUtils.scale_height(358, 114, _menuWidth);
    }

    /**
     * 加载栏目列表
     */
    private void loadCategoryList() {
        // The loading indicator shown here stays up through the whole startup chain and is only
        // stopped by its last callback or by an error.
        showLoading("加载中");
        WAPI.makeHttpRequest(Action.ZXGG, "", new HttpRequestCallback() {
            @Override
            public void onFinished(DDResult result, Object data) {
                if (result.getError() == RetError.NONE) {
                    try {
                        String respString = result.getResponseString();
                        JSONObject root = new JSONObject(respString);

                        if(!root.has("d")) {
                            // Calling onFinished again with an API_INTERFACE error sends a
                            // malformed response through the same error branch: stop loading and
                            // show the message.
                            onFinished(DDResult.makeResult(RetError.API_INTERFACE), data);
                            return;
                        }

                        JSONArray listObj = root.getJSONArray("d");
                        if (listObj == null) {
                            onFinished(DDResult.makeResult(RetError.API_INTERFACE), data);
                            return;
                        }

                        Gson gson = new Gson();
                        Type type = new TypeToken<ArrayList<CategoryBean>>() {
                        }.getType();
                        List<CategoryBean> list = gson.fromJson(listObj.toString(), type);
                        if (list != null) {
                            _categoryList.addAll(list);
                        }

                        // One empty PageItem per category, with page 0 meaning nothing has been
                        // loaded yet.
                        for (int i = 0; i < _categoryList.size(); i++) {
                            PageItem pi = new PageItem();
                            _pageItemList.add(pi);
                        }

                        if (_categoryList.size() > 0) {
                            // Starts the startup chain at category 0, page 1, with first set to 1,
                            // which makes each callback go on to the next category.
                            loadCategoryDataList(0, 1, 1);
                        } else {
                            stopLoading();
                            ToastUtil.showToast("没有内容！");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        onFinished(DDResult.makeResult(RetError.API_INTERFACE), data);
                    }
                } else {
                    stopLoading();
                    ToastUtil.showToast(result.getErrorMessage());
                }
            }
        });
    }

    /***
     * 加载各栏目的列表数据
     */
    private void loadCategoryDataList(final int categoryIndex, final int page, final int first) {
        // Requests one page of one category and stores the result in that category's PageItem.
        // With first == 1 it is a link in the startup chain; with 0 it updates an already built
        // page. An index past the end of the category list does nothing.
        if(categoryIndex < _categoryList.size()) {
            CategoryBean bean = _categoryList.get(categoryIndex);
            // For category id 7 and page 2 the request parameters are "id=7&p=2".
            String params = String.format(Locale.CHINESE, "id=%d&p=%d", bean.getId(), page);

            // The map travels with the request and comes back as the callback's data, so the
            // callback knows which category and page the response belongs to.
            HashMap<String, Integer> map = new HashMap<>();
            map.put("page", page);
            map.put("categoryIndex", categoryIndex);
            map.put("first", first);

            WAPI.makeHttpRequest(Action.GET_DATA_LIST, params, map, new HttpRequestCallback() {
                @Override
                public void onFinished(DDResult result, Object data) {
                    if (result.getError() == RetError.NONE) {
                        try {
                            String respString = result.getResponseString();
                            JSONObject root = new JSONObject(respString);

                            if (!root.has("d")) {
                                onFinished(DDResult.makeResult(RetError.API_INTERFACE), data);
                                return;
                            }

                            JSONArray listObj = root.getJSONArray("d");
                            if (listObj == null) {
                                onFinished(DDResult.makeResult(RetError.API_INTERFACE), data);
                                return;
                            }

                            // The indexes are read back from data rather than from the enclosing
                            // parameters, so a re-entered onFinished still has them.
                            HashMap<String, Integer> map = (HashMap<String, Integer>) data;
                            int categoryIndex = map.get("categoryIndex");
                            int page = map.get("page");
                            int first = map.get("first");

                            PageItem pi = _pageItemList.get(categoryIndex);
                            pi.page = page;
                            // Page 1 replaces the list, as on a pull-down refresh; later pages are
                            // appended to what is already there.
                            if (page == 1) {
                                pi.dataList.clear();
                            }

                            Gson gson = new Gson();
                            Type type = new TypeToken<ArrayList<ContentBean>>() {
                            }.getType();
                            List<ContentBean> list = gson.fromJson(listObj.toString(), type);
                            if(list != null) {
                                pi.dataList.addAll(list);
                            }
                            // lastDataCount holds the size of the last page received; 0 means the
                            // server has no further items, and both onScroll and buildCategoryUI
                            // use it to stop further paging.
                            pi.lastDataCount = list.size();

                            if(first == 1) {
                                if(categoryIndex+1 < _categoryList.size()) {
                                    // keep the loading indicator until every category has been loaded
                                    loadCategoryDataList(categoryIndex + 1, 1, first);
                                    return;
                                } else {
                                    // buildCategoryUI must come before setAdapter, because
                                    // instantiateItem adds each PageItem's moreCell view, which is
                                    // only created in buildCategoryUI.
                                    buildCategoryUI();
                                    MyPageAdapter adapter = new MyPageAdapter(ZxggHomeActivity.this);
                                    _viewPager.setAdapter(adapter);
                                    _viewPager.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // The list adapter reads pi.dataList directly, so this
                                // notification is enough to show the new rows.
                                pi.adapter.notifyDataSetChanged();
                                if(page == 1) {
                                    pi.refreshViewContainer.onHeaderRefreshComplete();
                                }

                                // A non-empty page keeps "load more" offered; an empty page
                                // switches the footer to "all loaded" and disables it.
                                if (pi.lastDataCount > 0) {
                                    pi.moreCell.setGetMoreContent("加载更多", true, false);
                                    pi.moreCell.setHasMore(true);
                                } else {
                                    pi.moreCell.setGetMoreContent("已全部加载", false, false);
                                    pi.moreCell.setHasMore(false);
                                }
                                // Clearing refreshAction re-arms the scroll listener for the next
                                // load-more.
                                pi.refreshAction = RefreshAction.NONE;
                            }

                            stopLoading();
                        } catch (Exception e) {
                            e.printStackTrace();
                            onFinished(DDResult.makeResult(RetError.API_INTERFACE), data);
                        }
                    } else {
                        // Requests that failed in WAPI and responses that failed to parse both end
                        // up here.
                        ToastUtil.showToast(result.getErrorMessage());
                        HashMap<String, Integer> map = (HashMap<String, Integer>) data;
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
                            _viewPager.setAdapter(new MyPageAdapter(ZxggHomeActivity.this));
                            _viewPager.setVisibility(View.VISIBLE);
                        } else {
                            PageItem pi = _pageItemList.get(categoryIndex);
                            // A failed load-more puts the footer back from "loading..." to "load
                            // more", so the user can try again once the scroll listener is
                            // re-armed.
                            if (pi.refreshAction == RefreshAction.LOADMORE) {
                                pi.moreCell.setGetMoreContent("加载更多", true, false);
                            }
                            if (page == 1) {
                                pi.refreshViewContainer.onHeaderRefreshComplete();
                            }
                            pi.refreshAction = RefreshAction.NONE;
                        }
                        stopLoading();
                    }
                }
            });
        }
    }

    /***
     * 创建栏目菜单UI
     */
    private void buildCategoryUI() {
        // Inflates one tab per category, with tab 0 highlighted to match the pager's initial page,
        // and creates each category's moreCell footer.
        for(int i=0; i<_categoryList.size(); i++) {
            CategoryBean bean = _categoryList.get(i);

            RelativeLayout rl = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.layout_zxgg_menu_item, null, false);
            View line = rl.findViewById(R.id.line);
            TextView tv = (TextView) rl.findViewById(R.id.textView);
            tv.setText(bean.getName());
            if(i == 0) {
                line.setVisibility(View.INVISIBLE);
                rl.setBackgroundResource(R.drawable.category_current);
            }
            // The tab's index is kept as its tag, so one click handler can tell which category was
            // tapped.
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
            // moreCell is created here for every category, including one whose startup load
            // failed.
            pi.moreCell = new GetMoreCell();
            pi.moreCell.createView(this);
            // page > 0 means the startup chain loaded this category; a failed category keeps its
            // footer's default state until it loads.
            if(pi.page > 0) {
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

    /**
     * Highlights the tab at once; setCurrentItem then fires onPageSelected when the page actually
     * changes, which highlights the tab again and loads the page if needed.
     */
    private void on_btn_category(int categoryIndex) {
        selectMenu(categoryIndex);
        _viewPager.setCurrentItem(categoryIndex);
    }

    /***
     * 选择菜单
     */
    private void selectMenu(int menuIndex) {
        // The chosen tab gets the highlight background and every other tab has its background
        // cleared.
        for(int i=0; i<_categoryViewList.size(); i++) {
            View v = _categoryViewList.get(i);
            if(i == menuIndex) {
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
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Fires for both swipes and tab clicks, so the menu and lazy loading stay in step with the
        // visible page.
        selectMenu(position);
        switchPage(position);
    }

    private void switchPage(int pageIndex) {
        // Only a category that has never loaded (page 0) is fetched here; one that already has
        // data keeps it until a pull-down refresh.
        PageItem pi = _pageItemList.get(pageIndex);
        if(pi.page == 0) {
            loadCategoryDataList(pageIndex, 1, 0);
        }
    }

    private PageItem getPageItem(int pageIndex) {
        PageItem pi = _pageItemList.get(pageIndex);
        return pi;
    }

    @Override
    public void onHeaderRefresh(DDPullToRefreshView view) {
        // The tag set in instantiateItem gives the category index of the page being pulled.
        int pageIndex = ((Integer)view.getTag()).intValue();
        PageItem pageItem = getPageItem(pageIndex);
        // While this view or the footer is already loading, the refresh is closed at once instead
        // of starting a second request for the same category.
        if(view.isLoading() || pageItem.moreCell.isLoading()) {
            pageItem.refreshViewContainer.onHeaderRefreshComplete();
            return;
        }

        // Refreshing asks for page 1 with first set to 0, so the callback clears the list and
        // calls onHeaderRefreshComplete.
        loadCategoryDataList(pageIndex, 1, 0);
    }

    /**
     * Holds per-category page state. Views are created once in instantiateItem and kept here;
     * paging state is updated by loadCategoryDataList callbacks.
     */
    private class PageItem {
        public DDPullToRefreshView refreshViewContainer;  // 下拉刷新view
        public View layoutView = null;
        public ListView listView = null;
        public GetMoreCell moreCell;
        public PageAdapter adapter = null;
        public int lastDataCount = 0;
        /**
         * Number of the last page loaded successfully; the next load-more asks for page + 1.
         */
        public int page = 0;
        /**
         * LOADMORE while a load-more request is pending; onScroll starts nothing else until this
         * is back to NONE.
         */
        public RefreshAction refreshAction = RefreshAction.NONE;
        public ArrayList<ContentBean> dataList = new ArrayList<>();
    }

    /**
     * Builds one page view per category the first time it is needed and keeps it in that
     * category's PageItem.
     */
    private class MyPageAdapter extends PagerAdapter {
        private Context _context = null;

        public MyPageAdapter(Context context) {
            this._context = context;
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
        public Object instantiateItem(View container, final int position) {
            CategoryBean bean = _categoryList.get(position);
            PageItem pi = _pageItemList.get(position);

            // The view is reused when the pager shows the position again, so list contents and
            // scroll state survive being removed from the pager.
            if (pi.layoutView == null) {
                LinearLayout ll = (LinearLayout) LayoutInflater.from(_context).inflate(R.layout.layout_zxgg_page, null, false);
                pi.refreshViewContainer = (DDPullToRefreshView) ll.findViewById(R.id.refreshViewContainer);
                pi.refreshViewContainer.setTag(position);
                pi.refreshViewContainer.setOnHeaderRefreshListener(ZxggHomeActivity.this);
                ListView listView = (ListView) ll.findViewById(R.id.listView);
                listView.setOnItemClickListener(_onItemClickListener);
                pi.listView = listView;
                pi.layoutView = ll;

                // The footer is added before setAdapter and stays in place, so it always counts in
                // getFooterViewsCount.
                pi.listView.addFooterView(pi.moreCell.getView());
                pi.listView.setTag(position);

                PageAdapter adapter = new PageAdapter(position);
                listView.setAdapter(adapter);
                pi.adapter = adapter;

                pi.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

                    }

                    @Override
                    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        // The list's tag is its category index, set just above.
                        int categoryIndex = (int) absListView.getTag();
                        PageItem pageItem = _pageItemList.get(categoryIndex);
                        if (pageItem.refreshAction != RefreshAction.NONE) {
                            return;
                        }
                        // Once a page comes back empty, nothing more is requested.
                        if (pageItem.lastDataCount <= 0) {
                            return;
                        }

                        int lastPos = pageItem.listView.getLastVisiblePosition();
                        // For example, with no headers, 10 items and the one footer, total is 11,
                        // so load-more starts when position 10, the footer, is the last visible
                        // row.
                        int total = pageItem.listView.getHeaderViewsCount() + pageItem.dataList.size() + pageItem.listView.getFooterViewsCount();
                        if (lastPos == total - 1) {
                            // Setting LOADMORE before the request stops onScroll from sending the
                            // same page again while this one is pending.
                            pageItem.refreshAction = RefreshAction.LOADMORE;
                            pageItem.moreCell.setGetMoreContent("加载中...", true, true);
                            loadCategoryDataList(categoryIndex, pageItem.page + 1, 0);
                        }
                    }
                });
            }

            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
            ((ViewPager) container).addView(pi.layoutView, rlp);

            return pi.layoutView;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            // Removes only the view from the pager; the PageItem keeps it, so instantiateItem
            // re-adds it instead of building it again.
            PageItem pi = _pageItemList.get(position);
            ((ViewPager) container).removeView(pi.layoutView);
        }
    }

    /**
     * Attached as the tag of each list row so the shared click listener can find the ContentBean
     * behind a row.
     */
    private class ItemHolder {
        public int categoryIndex;
        public int itemIndex;
    }

    /**
     * Adapts one category's dataList; the count is read live from the PageItem, so it follows any
     * changes to that list.
     */
    public class PageAdapter extends BaseAdapter {
        private Context _ctx = ZxggHomeActivity.this;
        private int _pageIndex;

        public PageAdapter(int pageIndex) {
            _pageIndex = pageIndex;
        }

        @Override
        public int getCount() {
            PageItem pi = _pageItemList.get(_pageIndex);
            return pi.dataList.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are identified through ItemHolder tags, so item and id lookups are not used.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout ll_root = null;
            ItemHolder itemHolder = null;
            // A new row gets its category index once; that index does not change, because each
            // list has its own adapter for a single category.
            if (convertView == null) {
                ll_root = (LinearLayout) LayoutInflater.from(_ctx).inflate(R.layout.layout_zxgg_cell, parent, false);
                itemHolder = new ItemHolder();
                itemHolder.categoryIndex = _pageIndex;
                ll_root.setTag(itemHolder);
            } else {
                ll_root = (LinearLayout)convertView;
                itemHolder = (ItemHolder)ll_root.getTag();
            }
            // itemIndex is reset on every bind, because a recycled row may now show a different
            // position.
            itemHolder.itemIndex = position;

            PageItem pi = _pageItemList.get(_pageIndex);
            ContentBean bean = pi.dataList.get(position);
            TextView titleTextView = (TextView)ll_root.findViewById(R.id.titleTextView);
            TextView descTextView = (TextView)ll_root.findViewById(R.id.descTextView);
            titleTextView.setText(bean.getTitle());
            descTextView.setText(bean.getTime());

            return ll_root;
        }
    }
}
