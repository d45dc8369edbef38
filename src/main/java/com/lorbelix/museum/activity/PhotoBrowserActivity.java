/*
 * Full-screen picture pager. It reads a PictureBean list from the "data" extra, an optional start
 * "index" and a caption "title", and shows one picture per ViewPager page with its text and an
 * "n/total" counter that follows page changes. Tapping a picture toggles the caption panel and the
 * title bar together. The adapter tracks live page views tagged with their positions and moves the
 * views of destroyed pages to a spare list for reuse. updateImageDisplay and TouchListener work on
 * MATRIX-scaled views, fitting a loaded bitmap to the screen and then panning or pinch-zooming it
 * through the image matrix.
 */
package com.lorbelix.museum.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minebex.utils.MyUtils;
import com.lorbelix.museum.R;
import com.lorbelix.museum.wapi.bean.PictureBean;
import com.lorbelix.utils.ImageLoaderUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class PhotoBrowserActivity extends BaseActivity {

	/**
	 * Own copy of the intent's pictures; the adapter and the page listener both index into it.
	 */
	private ArrayList<PictureBean> _imageList = new ArrayList<PictureBean>();
	private ViewPager _viewPager;

	private LinearLayout _textLayout;
	private TextView _titleTextView;
	private TextView _textView;
	private TextView _pageTextView;

	/**
	 * Page shown at start, or -1 when the requested index is out of range, in which case the pager
	 * is not moved.
	 */
	private int _currentIndex = 0;

	private View _titleBar;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photobrowser);
		
		if (getIntent() == null) {
			finish();
		} else {
			String title = getIntent().getStringExtra("title");
			if (title == null) {
				title = "";
			}
			// The title bar always shows the fixed text; the "title" extra goes to the caption
			// panel and is empty when absent.
			setTitle("图集");
			enableReturnButton();
			
			// The caller must put a serializable List<PictureBean> under "data"; each element is
			// copied into _imageList.
			List<PictureBean> dataList = (List<PictureBean>) getIntent().getSerializableExtra("data");
			_imageList.addAll(dataList);
			int currentIndex = getIntent().getIntExtra("index", 0);

			_titleBar = findViewById(R.id.titlebar);
			
			_textLayout = (LinearLayout) findViewById(R.id.textLayout);
			_titleTextView = (TextView) findViewById(R.id.titleTextView);
			_textView = (TextView) findViewById(R.id.textView);
			_pageTextView = (TextView) findViewById(R.id.pageTextView);
			_titleTextView.setText(title);

			// With 5 pictures, index 2 shows the third caption and "3/5"; index 5 or -1 shows
			// "0/0".
			if (currentIndex >= 0 && currentIndex < _imageList.size()) {
				PictureBean bean = _imageList.get(currentIndex);
				_textView.setText(bean.text);
				_pageTextView.setText(String.format("%d/%d", currentIndex + 1, _imageList.size()));

				_currentIndex = currentIndex;
			} else {
				_textView.setText("");
				_pageTextView.setText("0/0");

				_currentIndex = -1;
			}

			_viewPager = (ViewPager) findViewById(R.id.viewPager);
			_viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrollStateChanged(int arg0) {
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				@Override
				public void onPageSelected(int position) {
					// The pager only reports positions below getCount, which is the list size, so
					// this lookup stays in range.
					PictureBean bean = _imageList.get(position);
					_textView.setText(bean.text);
					String page = String.format("%d/%d", position + 1, _imageList.size());
					_pageTextView.setText(page);
				}
			});

			_viewPager.setAdapter(new MyPageAdapter(this));

			// Called after setAdapter so that the pager knows the page count when it jumps.
			if (_currentIndex >= 0) {
				_viewPager.setCurrentItem(_currentIndex);
			}
		}
	}

	private class MyPageAdapter extends PagerAdapter {

		private Context _context = null;
		/**
		 * Views currently added to the pager, each tagged with its page position; _unusedViewList
		 * holds views from destroyed pages, ready for reuse.
		 */
		private ArrayList<ImageView> _viewList = new ArrayList<ImageView>();
		private ArrayList<ImageView> _unusedViewList = new ArrayList<ImageView>();

		public MyPageAdapter(Context context) {
			_context = context;
		}

		@Override
		public int getCount() {
			return _imageList.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page object is its ImageView itself, so identity is the match.
			return arg0 == arg1;
		}

		/**
		 * Variant page builder: MATRIX scaling plus TouchListener, and once the bitmap arrives
		 * updateImageDisplay fits it to the screen.
		 */
		public Object instantiateItem1(View container, int position) {
			ImageView imgView;
			if (_unusedViewList.size() == 0) {
				imgView = new ImageView(_context);
				imgView.setScaleType(ImageView.ScaleType.MATRIX);

				imgView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MyUtils.showLog("onClick....");
						if (_textLayout.getVisibility() == View.VISIBLE) {
							_textLayout.setVisibility(View.INVISIBLE);
							_titleBar.setVisibility(View.INVISIBLE);
						} else {
							_textLayout.setVisibility(View.VISIBLE);
							_titleBar.setVisibility(View.VISIBLE);
						}
					}
				});

				imgView.setOnTouchListener(new TouchListener());
			} else {
				// A reused view keeps the listeners and scale type it was created with.
				imgView = _unusedViewList.get(0);
				_unusedViewList.remove(0);
			}

			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			((ViewPager) container).addView(imgView, rlp);
			// The position tag is what findViewByObject matches when the page is destroyed.
			imgView.setTag(position);
			_viewList.add(imgView);

			PictureBean bean = _imageList.get(position);
			ImageLoaderUtil.display(bean.image, imgView, 0, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
					updateImageDisplay(bitmap, (ImageView) view);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});

			return imgView;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			ImageView imgView;
			if (_unusedViewList.size() == 0) {
				imgView = new ImageView(_context);
				imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);

				imgView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MyUtils.showLog("onClick....");
						if (_textLayout.getVisibility() == View.VISIBLE) {
							_textLayout.setVisibility(View.INVISIBLE);
							_titleBar.setVisibility(View.INVISIBLE);
						} else {
							_textLayout.setVisibility(View.VISIBLE);
							_titleBar.setVisibility(View.VISIBLE);
						}
					}
				});
			} else {
				imgView = _unusedViewList.get(0);
				_unusedViewList.remove(0);
			}

			PictureBean bean = _imageList.get(position);
			// FIT_CENTER leaves the scaling to ImageView, so no matrix is needed here.
			ImageLoaderUtil.display(bean.image, imgView, 0);

			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			((ViewPager) container).addView(imgView, rlp);
			imgView.setTag(position);
			_viewList.add(imgView);

			return imgView;
		}

		/**
		 * Returns the index in _viewList, not a view, by a linear search on the position tags; -1
		 * when no live view has that position.
		 */
		public int findViewByObject(int position) {
			int i;
			for (i = 0; i < _viewList.size(); i++) {
				ImageView imgView = _viewList.get(i);
				int pos = (Integer) imgView.getTag();
				if (pos == position) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			// An unknown position is ignored; otherwise the view moves from the live list to the
			// spare list before leaving the pager.
			int idx = findViewByObject(position);
			if (idx >= 0) {
				ImageView imgView = _viewList.get(idx);
				_viewList.remove(idx);
				_unusedViewList.add(imgView);
				((ViewPager) container).removeView(imgView);
			}
		}
	}

	/**
	 * Fits the bitmap inside the screen, keeping its aspect ratio, and centres it. Example:
	 * 1000x500 on 1080x1920; 2.0 > 0.5625, so 1080x540, scale 1.08 both ways, dx 0, dy 690.
	 */
	private void updateImageDisplay(Bitmap bitmap, ImageView imgView) {
		int imgWidth = bitmap.getWidth();
		int imgHeight = bitmap.getHeight();
		int screenWidth = MyUtils.getScreenWidth(PhotoBrowserActivity.this);
		int screenHeight = MyUtils.getScreenHeight(PhotoBrowserActivity.this);

		int displayWidth, displayHeight;

		// 比较宽高比
		if ((float) imgWidth / imgHeight > (float) screenWidth / screenHeight) {
			displayWidth = screenWidth;
			// Integer arithmetic truncates, so the scale can differ from the exact ratio by a
			// pixel's worth.
			displayHeight = displayWidth * imgHeight / imgWidth;
		} else {
			displayHeight = screenHeight;
			displayWidth = displayHeight * imgWidth / imgHeight;
		}

		// 计算缩放比例
		float width_scale = (float) displayWidth / imgWidth;
		float height_scale = (float) displayHeight / imgHeight;

		Matrix matrix = new Matrix();
		matrix.postScale(width_scale, height_scale);

		// 计算X, Y偏移量
		float dx = (screenWidth - displayWidth) / 2;
		float dy = (screenHeight - displayHeight) / 2;

		matrix.postTranslate(dx, dy);
		imgView.setImageMatrix(matrix);
	}

	/**
	 * One instance per view, so the gesture state below carries over between touches on the same
	 * picture.
	 */
	private final class TouchListener implements View.OnTouchListener {
		/** 记录是拖拉照片模式还是放大缩小照片模式 */
		private int mode = 0;// 初始状态
		/** 拖拉照片模式 */
		private static final int MODE_DRAG = 1;
		/** 放大缩小照片模式 */
		private static final int MODE_ZOOM = 2;

		/** 用于记录开始时候的坐标位置 */
		private PointF startPoint = new PointF();
		/** 用于记录图片要进行拖拉时候的坐标位置 */
		private Matrix currentMatrix = new Matrix();

		/** 两个手指的開始距离 */
		private float startDis;
		/** 两个手指的中间点 */
		private PointF midPoint;

		/** 用于记录拖拉图片移动的坐标位置 */
		private Matrix matrix = new Matrix();

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			/** 通过與运算保留最后八位 MotionEvent.ACTION_MASK = 255 */
			ImageView imageView = (ImageView) v;
			// Masking removes the pointer-index bits, so that second-finger down and up events
			// match their cases.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			// 手指压下屏幕
			case MotionEvent.ACTION_DOWN:
				mode = MODE_DRAG;
				// 记录ImageView当前的移动位置
				currentMatrix.set(imageView.getImageMatrix());
				startPoint.set(event.getX(), event.getY());
				break;
			// 手指在屏幕上移动，改事件会被不断触发
			case MotionEvent.ACTION_MOVE:
				if (mode == MODE_DRAG) {
					float dx = event.getX() - startPoint.x; // 得到x轴的移动距离
					float dy = event.getY() - startPoint.y; // 得到y轴的移动距离
					// 在没有移动之前的位置上进行移动
					matrix.set(currentMatrix);
					matrix.postTranslate(dx, dy);
				} else if (mode == MODE_ZOOM) {
					float endDis = distance(event);// 结束距离
					// Distances of 10 px or less are skipped; e.g. a start of 200 and a current
					// 300 scale by 1.5 about the midpoint.
					if (endDis > 10f) { // 两个手指并拢在一起的时候像素大于10
						float scale = endDis / startDis;// 得到缩放倍数
						matrix.set(currentMatrix);
						matrix.postScale(scale, scale, midPoint.x, midPoint.y);
					}
				}
				break;
			// 手指离开屏幕
			case MotionEvent.ACTION_UP:
				// 当触点离开屏幕，但是屏幕上还有触点(手指)
			case MotionEvent.ACTION_POINTER_UP:
				// With no mode set, further MOVE events leave matrix unchanged until the next
				// touch.
				mode = 0;
				break;
			// 当屏幕上已经有触点(手指)，再有一个点压下屏幕
			case MotionEvent.ACTION_POINTER_DOWN:
				mode = MODE_ZOOM;
				/** 计算两个手指间的距离 */
				startDis = distance(event);
				/** 计算两个手指间的中间点 */
				if (startDis > 10f) { // 两个手指并拢在一起的时候像素大于10
					midPoint = mid(event);
					// 记录当前ImageView的缩放倍数
					currentMatrix.set(imageView.getImageMatrix());
				}
				break;
			}

			// Applied on every event, so down and up reapply the last computed matrix.
			imageView.setImageMatrix(matrix);
			return true;
		}

		/** 计算两个手指间的距离 */
		private float distance(MotionEvent event) {
			// Only pointers 0 and 1 are measured; any further fingers are ignored.
			float x = event.getX(1) - event.getX(0);
			float y = event.getY(1) - event.getY(0);
			/** 使用勾股定理返回两点之间的距离 */
			return FloatMath.sqrt(x * x + y * y);
		}

		/** 计算两个手指间的中间点 */
		private PointF mid(MotionEvent event) {
			float midX = (event.getX(1) + event.getX(0)) / 2;
			float midY = (event.getY(1) + event.getY(0)) / 2;
			return new PointF(midX, midY);
		}
	}
}
