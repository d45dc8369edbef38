/*
 * Shows a paging banner whose images, titles, count and click handling all come from an
 * AlexBannerViewDelegate, with a row of dots and an optional title along its bottom edge. The
 * ViewPager gets a near-endless page count, and every page index is folded onto a banner index
 * modulo the banner count, so swiping wraps around both ways. Page selections update the dot
 * indicator and the title. A Timer posts a message every three seconds to a Handler that advances
 * the pager on the main thread; touches pause it, and attaching to or detaching from a window
 * starts or stops it. setDelegate refreshes the adapter, dots and start page, so data shows only
 * after it is called.
 */
package com.minebex.component.AlexBannerView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minebex.utils.MyUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Banner View的ViewPager部分
 */

public class AlexBannerView extends RelativeLayout implements ViewPager.OnPageChangeListener {
    /**
     * Keys for reading the map from getBannerInfo: the image URL handed to doLoadImage, and the
     * title shown while titles are visible.
     */
    public static final String BANNERINFO_IMAGE = "banner_image";
    public static final String BANNERINFO_TITLE = "banner_title";

    private ViewPager _viewPager;
    /**
     * Null until setDelegate; each forwarding helper below yields 0, null or no action while it is
     * null.
     */
    private AlexBannerViewDelegate _delegate = null;
    private BannerPageAdapter _adapter;
    private PageDotIndicatorView _indicatorView;
    private TextView _titleTextView;
    private RelativeLayout _titleBarLayout = null;

    public AlexBannerView(Context context) {
        super(context);

        buildUI(context);
    }

    /**
     * Both constructors build the same child views; XML attributes reach only the superclass.
     */
    public AlexBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        buildUI(context);
    }

    public void setDelegate(AlexBannerViewDelegate delegate) {
        _delegate = delegate;
        // _delegate is assigned first because getBannerCount reads it, and so does the adapter's
        // page count, which the pager must be told of.
        _adapter.notifyDataSetChanged();
        _indicatorView.setItemCount(getBannerCount()); /* 设置页面指示的个数 */
        // Starting mid-range instead of at 0 lets the user swipe left at once, and a multiple of
        // the count maps to banner 0: with 4 banners the pager opens on page 400, and 400 % 4 = 0.
        _viewPager.setCurrentItem(getBannerCount() * 100);

        // 更新banner
        if (delegate != null && getBannerCount() > 1) {
            startAutoPageTurn();
        }
    }


    // view创建后
    private void buildUI(Context context) {
        _viewPager = new ViewPager(context);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        addView(_viewPager, rlp);
        // This view listens for page selections to keep the dots and title in step with the pager.
        _viewPager.setOnPageChangeListener(this);


        RelativeLayout titlebar_layout = new RelativeLayout(context);
        // Fully transparent while the title is hidden; setTitleVisible(true) switches it to a
        // translucent dark strip.
        titlebar_layout.setBackgroundColor(Color.argb(0, 0, 0, 0));
        {
            final int padding = MyUtils.dip2px(context, 4);
            titlebar_layout.setPadding(padding, padding, padding, padding);
        }

        rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); // 设置BarLayout在Banner的底部
        addView(titlebar_layout, rlp);
        _titleBarLayout = titlebar_layout;

        TextView titleTextView = new TextView(context);
        titleTextView.setText("title");
        titleTextView.setTextColor(Color.WHITE);
        rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Hidden until setTitleVisible(true); while hidden, setPageSelected leaves its text alone.
        titleTextView.setVisibility(View.GONE);
        titlebar_layout.addView(titleTextView, rlp);
        _titleTextView = titleTextView;


        PageDotIndicatorView indicatorView = new PageDotIndicatorView(context);
        rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        // Centred in the bar; setTitleVisible(true) moves it to the right edge so it does not
        // cover the title.
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        titlebar_layout.addView(indicatorView, rlp);
        _indicatorView = indicatorView;


        // The adapter is attached before any delegate exists, so its count starts at 0 and no
        // pages are built until setDelegate notifies it.
        _adapter = new BannerPageAdapter(getContext());
        _viewPager.setAdapter(_adapter);
    }


    // 页面索引转换到banner数组索引
    private int pageIndex2DataIndex(int pageIndex) {
        // Example: with 3 banners, page 1000 gives 1000 % 3 = 1, the second banner.
        return pageIndex % getBannerCount();
    }

    // banner个数
    private int getBannerCount() {
        return (_delegate != null) ? _delegate.getBannerCount() : 0;
    }


    // 获取Banner信息
    private Map<String, String> getBannerInfo(int bannerIndex) {
        return (_delegate != null) ? _delegate.getBannerInfo(bannerIndex) : null;
    }

    // 加载图片
    private void loadImage(String imageUrl, ImageView imageView) {
        if (_delegate != null) {
            _delegate.doLoadImage(imageUrl, imageView);
        }
    }


    // 设置banner的标题是否显示
    public void setTitleVisible(boolean visible) {
        if (visible) {
            /* 显示 */
            _titleTextView.setVisibility(View.VISIBLE);
            // Alpha 100 out of 255 makes a see-through dark strip behind the title text.
            _titleBarLayout.setBackgroundColor(Color.argb(100, 0, 0, 0));

            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rlp.addRule(RelativeLayout.CENTER_VERTICAL);
            // Fresh layout params replace the old ones entirely, so the centring rule from buildUI
            // no longer applies.
            _indicatorView.setLayoutParams(rlp);
        } else {
            /* 隐藏 */
            _titleTextView.setVisibility(View.GONE);
            _titleBarLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));

            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
            _indicatorView.setLayoutParams(rlp);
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
        // position counts pager pages, not banners, so it is folded to a banner index first.
        final int dataIndex = pageIndex2DataIndex(position);

        setPageSelected(dataIndex); // 设置选中哪个Banner
    }

    /**
     * Points the dots and title at a banner without moving the pager. Needs a delegate that
     * returns a map for dataIndex, because the map is read unconditionally.
     */
    public void setPageSelected(int dataIndex) {
        final Map<String, String> mapInfo = getBannerInfo(dataIndex);

        _indicatorView.setCurrentItemIndex(dataIndex);
        final String title = mapInfo.get(BANNERINFO_TITLE);
        // After setTitleVisible(true), the title keeps its old text until the next page selection.
        if (_titleTextView.getVisibility() == View.VISIBLE) {
            _titleTextView.setText(title);
        }
    }


    // 当前的bannerIndex
    public int getCurrentBannerIndex() {
        // Example: pager on page 402 with 4 banners gives banner 2.
        final int pageIndex = _viewPager.getCurrentItem();
        return pageIndex2DataIndex(pageIndex);
    }


    // Adapter部分
    private class BannerPageAdapter extends PagerAdapter {
        private Context _context = null;
        /**
         * Views now inside the pager, each tagged with its page position so destroyItem can find
         * it.
         */
        private ArrayList<ImageView> _imgViewList = new ArrayList<>();
        /**
         * Views taken out of the pager, reused by instantiateItem before a new one is created.
         */
        private ArrayList<ImageView> _idleImgViewList = new ArrayList<>();

        public BannerPageAdapter(Context context) {
            _context = context;
        }

        @Override
        public int getCount() {
            // Without banners there are no pages. Otherwise the page count is effectively endless;
            // pageIndex2DataIndex folds every page back onto a banner.
            return (getBannerCount() > 0) ? Integer.MAX_VALUE : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ImageView itself as the page key.
            return view == object;
        }

        @Override
        public Object instantiateItem(View container, final int position) {
            ImageView imgView;
            // A pooled view already has its click listener from when it was created.
            if (_idleImgViewList.size() > 0) {
                imgView = _idleImgViewList.get(0);
                _idleImgViewList.remove(0);
            } else {
                imgView = new ImageView(_context);
                imgView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (_delegate != null) {
                            // The listener does not capture a position; it reads the pager's
                            // current page at click time and reports whichever banner is showing.
                            int bannerIndex = getCurrentBannerIndex();
                            _delegate.didBannerClicked(bannerIndex);
                        }
                    }
                });
            }

            final int dataIndex = pageIndex2DataIndex(position);
            final Map<String, String> mapInfo = getBannerInfo(dataIndex);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            ((ViewPager) container).addView(imgView, rlp);
            // The tag holds the raw page position, because destroyItem is given the page position,
            // not the banner index.
            imgView.setTag(position);
            _imgViewList.add(imgView);
            // A reused view keeps its previous image until the delegate replaces it.
            loadImage(mapInfo.get(BANNERINFO_IMAGE), imgView); /* 加载图片 */

            return imgView;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            /* 释放资源 */
            ImageView imgView = null;
            // Linear search by tag. ViewPager keeps only a few pages alive at a time, so the list
            // stays short.
            for (int i = 0; i < _imgViewList.size(); i++) {
                ImageView iv = _imgViewList.get(i);
                if (((Integer) iv.getTag()).intValue() == position) {
                    imgView = iv;
                    break;
                }
            }

            if (imgView != null) {
                imgView.setTag(null);
                ((ViewPager) container).removeView(imgView);
                _imgViewList.remove(imgView);
                // The view is pooled instead of dropped so scrolling does not create a new
                // ImageView for every page.
                _idleImgViewList.add(imgView);
            }
        }
    }


    // 自定义页面指示，实质就是一个定制的View的绘制
    // PageDotIndicator
    private class PageDotIndicatorView extends View {
        public static final int DOT_ALIGNMENT_CENTER = 0;
        public static final int DOT_ALIGNMENT_RIGHT = 1;
        public static final int DOT_ALIGNMENT_LEFT = 2;

        private Context _context = null;
        private int _dotAlignment = DOT_ALIGNMENT_CENTER;
        private int _radius; // 半径
        private int _itemCount; // 个数
        private int _currentIndex; // 当前的
        private Paint _paint;

        public PageDotIndicatorView(Context context) {
            super(context);
            _context = context;
            // The default radius is 3dp converted to pixels.
            _radius = dip2px(context, 3);
            _itemCount = 0;
            _currentIndex = 0;
            _paint = new Paint();
        }


        public void setDotAlignment(int alignment){
            _dotAlignment = alignment;
            requestLayout();
            invalidate();
        }


        public void setItemCount(int count) {
            _itemCount = count;
            requestLayout();
            invalidate();
        }

        public void setCurrentItemIndex(int index) {
            _currentIndex = index;
            invalidate();
        }

        public void setItemRadius(int radius){
            _radius = radius;
        }

        public int dip2px(Context context, float dipValue) {
            float scale = context.getResources().getDisplayMetrics().density;
            // Adding 0.5 before truncating rounds to the nearest pixel: 3dp at density 1.5 is 4.5
            // + 0.5 = 5.0, giving 5.
            return (int) (dipValue * scale + 0.5f);
        }

        private int getItemSpace() {
            // The gap between dots is 90% of the radius, truncated; a radius of 5 gives a gap of
            // 4.
            return (int)(_radius * 0.9);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int measuredHeight = _radius * 3;

            int space = getItemSpace(); // 间距
            // One gap goes before, between and after the dots. With radius 5, gap 4 and 3 dots: 10
            // * 3 + 4 * 4 = 46 wide and 15 tall. The parent's measure specs are ignored.
            int measuredWidth = (2*_radius) * _itemCount + (_itemCount+1)*space;

            setMeasuredDimension(measuredWidth, measuredHeight);
        }

        @Override
        public void draw(Canvas canvas) {
            // Dots are drawn after the normal view drawing, so they sit above any background.
            super.draw(canvas);
            drawCycle(canvas);
        }

        private void drawCycle(Canvas canvas) {
            canvas.save();
            // Adding the scroll offset back cancels the scroll translation View.draw applies, so
            // the dots stay fixed within the view.
            canvas.translate(getScrollX(), getScrollY());


            int x = getItemSpace();
            // x starts one gap in from the left edge; y centres one dot diameter vertically.
            int y = (getHeight() - 2 * _radius) / 2;
            _paint.setAntiAlias(true);
            _paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < _itemCount; i++) {
                if (i == _currentIndex) {
                    _paint.setColor(0xffbd0000);
                } else {
                    _paint.setColor(0xffffffff);
                }

                // drawCircle takes a centre, so the radius is added to the dot's top-left corner.
                canvas.drawCircle(_radius + x, _radius + y, _radius, _paint);

                // Steps one diameter plus one gap, matching the width measured in onMeasure.
                x += _radius * 2 + getItemSpace();
            }


            canvas.restore();
        }
    }


    /*********************************************************** 触摸事件 **********************************************************/
    private Timer _timer = null;
    /**
     * A no-argument Handler binds to the looper of the thread that creates it, the UI thread for a
     * view, so page turns posted from the Timer's thread run where the ViewPager may be changed.
     */
    private Handler _handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                final int index = _viewPager.getCurrentItem();
                if (index >= Integer.MAX_VALUE - 1) {
                    _viewPager.setCurrentItem(getBannerCount() * 100);
                }
                // A smooth scroll to the next page; the modulo mapping makes it the next banner,
                // wrapping from the last back to the first.
                _viewPager.setCurrentItem(index + 1, true);
            }
        }
    };

    private void startAutoPageTurn() {
        // This guard stops repeated ACTION_UP events from stacking a second timer, and turns no
        // pages while there are fewer than two banners.
        if (_timer == null && getBannerCount() > 1) {
            /* 开始自动翻页 */
            _timer = new Timer();
            // The first tick comes after 3000 ms and then one every 3000 ms. The task runs on the
            // Timer's own thread, so it only posts a message.
            _timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = 100;
                    _handler.sendMessage(msg);
                }
            }, 3000, 3000);
        }
    }

    /**
     * Does nothing without a running timer. A cancelled Timer cannot be scheduled again, so the
     * field is cleared and the next start creates a new one.
     */
    private void stopAutoPageTrun() {
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes turning when the view returns to a window; still does nothing until a delegate
        // with two or more banners is set.
        startAutoPageTurn();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The timer's thread would otherwise keep running and keep this view alive.
        stopAutoPageTrun();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        MyUtils.showLog("dispatchTouchEvent:" + event.getAction());
        // Auto-turning pauses while a finger is down and resumes when it lifts or the gesture is
        // cancelled. This runs before the children see the event.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            stopAutoPageTrun();
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            startAutoPageTurn();
        }
        // The event still goes on as usual, so the pager scrolls and images get their clicks.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        MyUtils.showLog("onTouchEvent");
        // Returns false, so touches the children leave unhandled are not consumed here.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        MyUtils.showLog("onInterceptTouchEvent:" + ev.getAction());
        // Never intercepts, which leaves every gesture to the ViewPager and its pages.
        return false;
    }
}
