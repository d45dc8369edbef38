/*
 * Shows four introduction images in a ViewPager and leads on to MainActivity. The user moves on,
 * and this activity finishes, either by tapping the last image or by dragging past the last page.
 * The drag is detected by reading the pager's private right edge effect through reflection. The
 * adapter builds one ImageView per image up front and reuses it, setting its background when the
 * page is added and clearing it when the page is removed.
 */
package com.lorbelix.museum.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.widget.EdgeEffectCompat;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.lorbelix.museum.R;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class IntroduceActivity extends Activity {
	private ViewPager		_viewPager;
	private EdgeEffectCompat	_rightEdge		= null;
	/**
	 * Holds the drawable ids in page order. It must be filled before the adapter is built, because
	 * getCount reads its size.
	 */
	private ArrayList<Integer>	_imageList	= new ArrayList<Integer>();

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
		setContentView(R.layout.activity_introduce);

		initData();
		_viewPager = (ViewPager) findViewById(R.id.viewPager);

		// The pager's right edge effect tells when the user swipes past the last page
		try {
			// If the private field is missing, the exception is caught and _rightEdge stays null,
			// which turns off the drag-past-the-end exit.
			Field rightEdgeField = _viewPager.getClass().getDeclaredField("mRightEdge");
			if (rightEdgeField != null) {
				rightEdgeField.setAccessible(true);
				_rightEdge = (EdgeEffectCompat) rightEdgeField.get(_viewPager);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		_viewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
				// An edge effect still running when the scroll state changes means the user pulled
				// past the last page.
				if (_rightEdge != null && !_rightEdge.isFinished()) {
					startActivity(new Intent(IntroduceActivity.this, MainActivity.class));
					finish();
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int arg0) {
			}
		});

		_viewPager.setAdapter(new MyPageAdapter(this));
	}

	private void initData() {
		_imageList.add(R.drawable.introduce1);
		_imageList.add(R.drawable.introduce2);
		_imageList.add(R.drawable.introduce3);
		_imageList.add(R.drawable.introduce4);
	}

	private class MyPageAdapter extends PagerAdapter {
		private Context				_context		= null;
		private ArrayList<ImageView>	_imgViewList	= new ArrayList<ImageView>();

		public MyPageAdapter(Context context) {
			_context = context;

			// With four images, views 0 to 3 are created and only view 3 gets the click listener.
			for (int i = 0; i < getCount(); i++) {
				ImageView imgView = new ImageView(_context);
				imgView.setScaleType(ScaleType.CENTER_CROP);
				_imgViewList.add(imgView);

				if (i == getCount() - 1) {
					imgView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							startActivity(new Intent(IntroduceActivity.this, MainActivity.class));
							finish();
						}
					});
				}
			}
		}

		@Override
		public int getCount() {
			return _imageList.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Identity works because instantiateItem returns the view itself as the page key.
			return (arg0 == arg1);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			ImageView imgView = _imgViewList.get(position);
			// The drawable is attached only while the page is live, and destroyItem releases it by
			// setting resource 0.
			imgView.setBackgroundResource(_imageList.get(position));
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

			((ViewPager) container).addView(imgView, rlp);

			return imgView;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			ImageView imgView = _imgViewList.get(position);
			imgView.setBackgroundResource(0);
			((ViewPager) container).removeView(imgView);
		}
	}
}
