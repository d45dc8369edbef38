/*
 * Stand-in for the album library's picture pager (com.linj.album.view.AlbumViewPager). It is not
 * the real library: a support ViewPager that leaves touches to a page while its zoomed picture is
 * being dragged, and reports single taps that reach the pager itself.
 */
package com.linj.album.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class AlbumViewPager extends ViewPager implements MatrixImageView.OnMovingListener {
	private boolean _childMoving = false;
	private MatrixImageView.OnSingleTapListener _onSingleTapListener;
	private GestureDetector _tapDetector;

	public AlbumViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		_tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (_onSingleTapListener != null) {
					_onSingleTapListener.onSingleTap();
				}
				return true;
			}
		});
	}

	public void setOnSingleTapListener(MatrixImageView.OnSingleTapListener listener) {
		_onSingleTapListener = listener;
	}

	@Override
	public void startDrag() {
		_childMoving = true;
	}

	@Override
	public void stopDrag() {
		_childMoving = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (_childMoving) {
			return false;
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = super.onTouchEvent(event);
		return _tapDetector.onTouchEvent(event) || handled;
	}
}
