/*
 * Shows a swipeable full-screen gallery of the pictures passed in the launching intent, with a
 * caption and a page counter for the current picture. onCreate copies the intent's list into
 * _imageList, which both the page-change listener and the nested adapter read, so the list is
 * filled before the adapter is set. The adapter recycles image views through two lists. A single
 * tap on the pager or on any page shows or hides the caption panel and the title bar together.
 */
package com.lorbelix.museum.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minebex.utils.MyUtils;
import com.linj.album.view.AlbumViewPager;
import com.linj.album.view.MatrixImageView;
import com.lorbelix.museum.R;
import com.lorbelix.museum.wapi.bean.PictureBean;
import com.lorbelix.utils.ImageLoaderUtil;

import java.util.ArrayList;
import java.util.List;

public class PhotoBrowserActivity1 extends BaseActivity {

	private AlbumViewPager _viewPager;
	private ArrayList<PictureBean> _imageList = new ArrayList<PictureBean>();
	private int _currentIndex=0;
	private View _titleBar;
	private LinearLayout _textLayout;
	private TextView _titleTextView;
	private TextView _textView;
	private TextView _pageTextView;

	/**
	 * Shared by the pager and every page view the adapter creates. It checks only the caption
	 * panel's visibility and sets the title bar to the same state, so the two always show or hide
	 * as a pair.
	 */
	private MatrixImageView.OnSingleTapListener _onSingleTapListener = new MatrixImageView.OnSingleTapListener(){
		@Override
		public void onSingleTap() {
			if(_textLayout.getVisibility()==View.VISIBLE){
				_textLayout.setVisibility(View.INVISIBLE);
				_titleBar.setVisibility(View.INVISIBLE);
			} else {
				_textLayout.setVisibility(View.VISIBLE);
				_titleBar.setVisibility(View.VISIBLE);
			}
    	}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photobrowser1);
		
		if (getIntent() == null) {
			finish();
			return;
		}
		// The intent title goes only to the caption heading, because the activity's own title is
		// fixed below. A missing extra becomes an empty heading.
		String title = getIntent().getStringExtra("title");
		if(title==null){
			title="";
		}
		this.setTitle("图集");
		this.enableReturnButton();
		
		List<PictureBean> dataList = (List<PictureBean>) getIntent().getSerializableExtra("data");
		_imageList.addAll(dataList);
		
		int currentIndex = getIntent().getIntExtra("index", 0);
		
		_titleBar = findViewById(R.id.titlebar);
		_textLayout = (LinearLayout) findViewById(R.id.textLayout);
		_titleTextView = (TextView) findViewById(R.id.titleTextView);
		_textView = (TextView) findViewById(R.id.textView);
		_pageTextView = (TextView) findViewById(R.id.pageTextView);

		_titleTextView.setText(title);
		// An out-of-range index, such as 7 with 5 pictures or any index with an empty list, blanks
		// the caption, shows 0/0 and sets _currentIndex to -1 so the pager is not moved. A valid
		// index 2 of 5 instead shows 3/5.
		if(currentIndex>=0&&currentIndex<_imageList.size()){
			PictureBean bean = _imageList.get(currentIndex);
			_textView.setText(bean.text);
			_pageTextView.setText(String.format("%d/%d", currentIndex+1, _imageList.size()));
			_currentIndex = currentIndex;
		} else {
			_textView.setText("");
			_pageTextView.setText("0/0");
			_currentIndex = -1;
		}

		_viewPager = (AlbumViewPager) this.findViewById(R.id.albumviewpager);
		_viewPager.setOnSingleTapListener(_onSingleTapListener);
		// Refreshes the caption and counter after each swipe. arg0 is the zero-based page, so page
		// 0 of 4 pictures reads 1/4.
		_viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			@Override
			public void onPageSelected(int arg0) {
				PictureBean bean = _imageList.get(arg0);
				_textView.setText(bean.text);
				String page = String.format("%d/%d", arg0+1, _imageList.size());
				_pageTextView.setText(page);
			}
		});
		// The adapter is attached before setCurrentItem so the requested page exists when the
		// pager jumps to it.
		_viewPager.setAdapter(new MyPageAdapter(this));
		if (_currentIndex >= 0) {
			_viewPager.setCurrentItem(_currentIndex);
		}
	
	}

	/**
	 * The page keys are the MatrixImageView objects themselves. _viewList holds the views attached
	 * to the pager, each tagged with its position, and _unusedViewList holds detached views
	 * waiting for reuse.
	 */
	private class MyPageAdapter extends PagerAdapter {
	
		private Context _context = null;
		private ArrayList<MatrixImageView> _viewList = new ArrayList<MatrixImageView>();
		private ArrayList<MatrixImageView> _unusedViewList = new ArrayList<MatrixImageView>();

	    public MyPageAdapter(Context context) {
			_context = context;
	    }
	    
	    @Override
	    public int getCount() {
	    	return _imageList.size();
	    }
	    
	    @Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// This identity check works because instantiateItem returns the very view it added as
			// the page key.
			return arg0 == arg1;
		}
	    
		@Override
		public Object instantiateItem(View container, int position) {
			MatrixImageView imgView;
			// reuse a view released by destroyItem when one is available
			if(_unusedViewList.size()==0){
				imgView = new MatrixImageView(_context);
				// Only newly built views get the pager as moving listener and the shared tap
				// listener. Recycled views keep the listeners set when they were first created.
				imgView.setOnMovingListener(_viewPager);
				imgView.setOnSingleTapListener(_onSingleTapListener);
			} else {
				imgView = _unusedViewList.get(0);
				_unusedViewList.remove(0);
			}
			PictureBean bean = _imageList.get(position);
			ImageLoaderUtil.display(bean.image, imgView, 0);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			((ViewPager)container).addView(imgView, rlp);
			// destroyItem later finds this view by its position tag, so the tag must match the
			// page it now shows.
			imgView.setTag(position);
			_viewList.add(imgView);
			return imgView;
		}
		
		/**
		 * Does a linear search of the attached views by position tag. It returns the index in
		 * _viewList, not the page position, or -1 when no attached view carries that tag.
		 */
		public int findViewByObject(int position) {
			for(int i=0; i<_viewList.size(); i++){
				MatrixImageView imgView = _viewList.get(i);
				int pos = (Integer) imgView.getTag();
				if(pos==position){
					return i;
				}
			}
			return -1;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			// A position with no attached view is ignored. Otherwise the view moves from the
			// attached list to the reuse list and is then removed from the pager.
			int idx = findViewByObject(position);
			if(idx>=0){
				MatrixImageView imgView = _viewList.get(idx);	
				_viewList.remove(idx);
				_unusedViewList.add(imgView);
				((ViewPager)container).removeView(imgView);
			}
		}
	}

	private void updateImageDisplay(Bitmap bitmap, ImageView imgView) {
		int imgWidth = bitmap.getWidth();
		int imgHeight = bitmap.getHeight();

		int width, height;
		
		int screenWidth=MyUtils.getScreenWidth(this);
		int screenHeight=MyUtils.getScreenHeight(this);
		
		if (imgWidth/imgHeight > screenWidth/screenHeight){
			width = screenWidth;
			height = width*imgHeight/imgWidth;
		} else {
			height = screenHeight;
			width = height*imgWidth/imgHeight;
		}
		
		float width_scale = (float)width/imgWidth;
		float height_scale = (float)height/imgHeight;
		
		Matrix matrix = new Matrix();
		matrix.postScale(width_scale, height_scale);

		float dx = (screenWidth-width)/2;
		float dy = (screenHeight-height)/2;
		matrix.postTranslate(dx, dy);
		
		imgView.setImageMatrix(matrix);
	}

}
