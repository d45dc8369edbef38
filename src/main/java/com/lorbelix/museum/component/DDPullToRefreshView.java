/*
 * Wraps a list or scroll view in a vertical layout with a header hidden above it, and turns a
 * downward drag at the top of that content into a refresh. onInterceptTouchEvent decides from the
 * vertical movement and the content's scroll position whether to take over the gesture.
 * onTouchEvent then moves the header by changing its top margin and, on release, either starts
 * refreshing or hides the header again. The refresh state goes from pull-to-refresh to
 * release-to-refresh to refreshing, and the listener is told when refreshing starts. Callers end
 * it through onHeaderRefreshComplete or setLoading(false).
 */
package com.lorbelix.museum.component;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.minebex.utils.MyUtils;
import com.lorbelix.museum.R;

public class DDPullToRefreshView extends LinearLayout {
	private static final String TAG = "DDPullToRefreshView";
	/**
	 * Direction of the current gesture; isRefreshViewScroll sets DOWN, and ACTION_DOWN resets it
	 * to NONE.
	 */
	private static final int PULL_STATE_NONE = 0;
	private static final int PULL_STATE_DOWN = 1;
	private static final int PULL_STATE_UP = 2;

	public static final int REFRESH_STATE_NONE = 0;
	public static final int REFRESH_STATE_PULL_TO_REFRESH = 1;
	public static final int REFRESH_STATE_RELEASE_TO_REFRESH = 2;
	public static final int REFRESH_STATE_REFRESHING = 3;

	private LayoutInflater _inflater;
	private ScrollView _scrollView;	
	private AdapterView<?> _adapterView;
	private int _refreshState = REFRESH_STATE_NONE;
	private int _pullState = PULL_STATE_NONE;
	public int getRefreshState() {
		return _refreshState;
	}

	private boolean _bDownEvent = false;

	private View _headerView;
	private ImageView _headerImageView;
	private int _headerViewHeight;
	private TextView _headerTextView;
	
	private OnHeaderRefreshListener _onHeaderRefreshListener;
	/**
	 * Kept by setLoading for callers; the touch code does not read it.
	 */
	private boolean _isLoading = false;

	/**
	 * Raw screen coordinates of the last event, recorded on ACTION_DOWN in the intercept pass; Y
	 * is also updated on each move in onTouchEvent.
	 */
	private int _lastMotionY;
	private int _lastMotionX;

	public DDPullToRefreshView(Context context) {
		super(context);
		init();
	}

	public DDPullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Runs from both constructors, so the header is child 0 before any children inflated from XML
	 * are added.
	 */
	private void init() {
		_inflater = LayoutInflater.from(getContext());
		addHeaderView();
	}
	
	private void addHeaderView() {
		_headerView = _inflater.inflate(R.layout.refresh_header, this, false); 
		_headerImageView = (ImageView)_headerView.findViewById(R.id.pull_to_refresh_image);
		// The header image's background must be an AnimationDrawable; it is stopped and reset to
		// its first frame.
		AnimationDrawable ad = (AnimationDrawable) _headerImageView.getBackground();
		ad.stop();
		ad.selectDrawable(0);
		_headerTextView = (TextView)_headerView.findViewById(R.id.pull_to_refresh_text);  
		
		// The header is measured by hand because it has not been laid out yet; its height sets the
		// hidden margin and every later threshold.
		measureView(_headerView);
		_headerViewHeight = _headerView.getMeasuredHeight();
		
		// header starts hidden above the content
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, _headerViewHeight);
		// Example: a 60 px header gets topMargin -60, just above the visible area.
		params.topMargin = -_headerViewHeight;
		addView(_headerView, params);
	}
	
	@Override 
    protected void onFinishInflate () {
		// Children declared in XML exist only once inflation finishes, so the content view is
		// looked up here.
		super.onFinishInflate();
		initContentAdapterView();
	}

	private void initContentAdapterView() {
		int count = getChildCount();
		// The header added in init counts as one child, so fewer than 2 means no content child was
		// inflated.
		if (count < 2) {
			throw new IllegalArgumentException(
					"this layout must contain 2 child views,and AdapterView or ScrollView must in the second position!");
		}

		// If several children match, the last AdapterView and the last ScrollView found are kept.
		for (int i = 0; i < count; ++i) {
			View view = getChildAt(i);
			if (view instanceof AdapterView<?>)
				_adapterView = (AdapterView<?>) view;
			if (view instanceof ScrollView)
				_scrollView = (ScrollView) view;
		}

		if (_adapterView == null && _scrollView == null) {
			throw new IllegalArgumentException("must contain a AdapterView or ScrollView in this layout!");
		}
	}

	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}

		// A parent spec of 0 is UNSPECIFIED with size 0, so the width stays unconstrained unless
		// the child gives an exact width.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		// MATCH_PARENT and WRAP_CONTENT are negative constants, so they fall to UNSPECIFIED and
		// the header reports its natural height.
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * A move is taken over only when it is more vertical than horizontal and isRefreshViewScroll
	 * allows it; example: deltaX 5 and deltaY 20 pass the first test. After interception, later
	 * events of the gesture go to onTouchEvent.
	 */
	public boolean onInterceptTouchEvent(MotionEvent e) {
		boolean intercepted = false;
		final int y = (int) e.getRawY();
		final int x = (int) e.getRawX();

		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			_lastMotionX=x;
			_lastMotionY=y;
			_pullState = PULL_STATE_NONE;
			break;

		case MotionEvent.ACTION_MOVE:
			int deltaX = x - _lastMotionX;
			int deltaY = y - _lastMotionY;
			int absDiff = Math.abs(deltaY);
			int absDiffX = Math.abs(deltaX);
			if (absDiff > absDiffX && isRefreshViewScroll(deltaY)) {
				intercepted = true;
			}
			break;
		}
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		final int x = (int) event.getRawX();
		final int y = (int) event.getRawY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// _lastMotionY is updated on every move, so each delta is the step since the previous
			// event, not since the down.
			int deltaY = y - _lastMotionY;

			if (_pullState == PULL_STATE_DOWN) {
				headerPrepareToRefresh(deltaY);
			} else {
				if(_refreshState == REFRESH_STATE_REFRESHING)
					return false;
			}

			_lastMotionY = y;
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Example with a 60 px header: releasing at margin 0 or more starts the refresh, while
			// releasing at -10 snaps the header back to -60.
			int topMargin = getHeaderTopMargin();
			if (_pullState == PULL_STATE_DOWN) {
				if (topMargin >= 0) {
					headerRefreshing();
				} else {
					setHeaderTopMargin(-_headerViewHeight);
				}
			} else {
				MyUtils.showLog("onTouchEvent:up: 2222");
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Returns true while refreshing whatever the direction. Otherwise it returns true only for
	 * downward movement when the list's first item is fully at the top or the scroll view is at Y
	 * 0, and it marks the pull as DOWN. A list with no visible child never starts a pull.
	 */
	private boolean isRefreshViewScroll(int deltaY) {
		// while refreshing, keep intercepting touch events
		if (_refreshState == REFRESH_STATE_REFRESHING) {
			return true;
		}		
		if (deltaY > 0 && _adapterView != null) {
			View child = _adapterView.getChildAt(0);
			if (child == null) {
				return false;
			}			
			if (_adapterView.getFirstVisiblePosition() == 0 && child.getTop() == 0) {
				_pullState = PULL_STATE_DOWN;
				return true;
			}
		}
		if (deltaY > 0 && _scrollView != null) {
			if (_scrollView.getScrollY() == 0) {
				_pullState = PULL_STATE_DOWN;
				return true;
			}
		}
		return false;
	}

	private void headerPrepareToRefresh(int deltaY) {
		int newTopMargin = changingHeaderViewTopMargin(deltaY);
		// Labels change only on crossing: reaching margin 0 switches to release-to-refresh, and
		// any margin between fully hidden and 0 shows the pull prompt; at exactly -height nothing
		// changes.
		if (_refreshState != REFRESH_STATE_REFRESHING) {
			if (newTopMargin >= 0 && _refreshState != REFRESH_STATE_RELEASE_TO_REFRESH) {
				_headerTextView.setText("释放刷新...");
				_refreshState = REFRESH_STATE_RELEASE_TO_REFRESH;
			} else if (newTopMargin < 0 && newTopMargin > -_headerViewHeight) {
				_headerTextView.setText("下拉刷新...");
				_refreshState = REFRESH_STATE_PULL_TO_REFRESH;
			}
		}
	}

	private int changingHeaderViewTopMargin(int deltaY) {
		LayoutParams params = (LayoutParams)_headerView.getLayoutParams();
		float newTopMargin;
		// pulling down moves the header at reduced speed
		if (deltaY > 0) {
			// Example: a 100 px downward step moves the header 30 px, while upward steps apply in
			// full. There is no upper clamp, so the margin can pass 0.
			newTopMargin = params.topMargin + deltaY * 0.3f;
		} else {
			newTopMargin = params.topMargin + deltaY;
		}
		// Pushing up never hides the header further than its start position.
		if((int)newTopMargin<-_headerViewHeight)
			newTopMargin=-_headerViewHeight;
		params.topMargin = (int) newTopMargin;
		_headerView.setLayoutParams(params);
		invalidate();
		return params.topMargin;
	}

	/**
	 * Public so callers can also start a refresh from code; it pins the header fully visible and
	 * starts the animation before notifying the listener.
	 */
	public void headerRefreshing() {
		_refreshState = REFRESH_STATE_REFRESHING;
		setHeaderTopMargin(0);
		AnimationDrawable ad = (AnimationDrawable)_headerImageView.getBackground();
		ad.start();
		_headerTextView.setText("正在刷新...");
		
		if (_onHeaderRefreshListener != null) {
			_onHeaderRefreshListener.onHeaderRefresh(this);
		}
	}

	public boolean isLoading() {
		return _isLoading;
	}

	public void setLoading(boolean isLoading) {
		// setLoading(false) always resets the header, whether or not a refresh was running.
		if (isLoading == false) {
			onHeaderRefreshComplete();
		}
		_isLoading = isLoading;
	}	
	
	private void setHeaderTopMargin(int topMargin) {
		LayoutParams params = (LayoutParams) _headerView.getLayoutParams();
		params.topMargin = topMargin;
		_headerView.setLayoutParams(params);
		invalidate();
	}
	
	/**
	 * Translates the header by tm pixels over 500 ms, played twice because of the repeat count,
	 * and applies tm as the real top margin when the animation ends.
	 */
	private void setHeaderTopMarginWithAnimation(final int tm) {
		TranslateAnimation ta = new TranslateAnimation(0,0,0,tm);
		ta.setDuration(500);
		ta.setRepeatCount(1);
		ta.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				setHeaderTopMargin(tm);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {				
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		this._headerView.startAnimation(ta);
	}

	public void onHeaderRefreshComplete() {
		setHeaderTopMargin(-_headerViewHeight);
		_headerTextView.setText("加载完成!");
		AnimationDrawable ad = (AnimationDrawable) _headerImageView.getBackground();
		ad.stop();
		ad.selectDrawable(0);
		// The state becomes PULL_TO_REFRESH rather than NONE, so the next pull must again reach
		// margin 0 to switch to release-to-refresh.
		_refreshState = REFRESH_STATE_PULL_TO_REFRESH;
	}

	public void onHeaderRefreshComplete(CharSequence lastUpdated) {
		// The lastUpdated text is ignored.
		onHeaderRefreshComplete();
	}

	public void refreshError(String errMsg) {
	}
	
	private int getHeaderTopMargin() {
		LayoutParams params = (LayoutParams) _headerView.getLayoutParams();
		return params.topMargin;
	}	

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener headerRefreshListener) {
		_onHeaderRefreshListener = headerRefreshListener;
	}	
	
	public interface OnHeaderRefreshListener {
		public void onHeaderRefresh(DDPullToRefreshView view);
	}
}
