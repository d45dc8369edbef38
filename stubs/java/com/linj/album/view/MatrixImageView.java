/*
 * Stand-in for the album library's zoomable image view (com.linj.album.view.MatrixImageView). It is
 * not the real library: a small working version that fits its picture to the view, zooms by pinch
 * or double tap (1x to 4x), drags a zoomed picture, and reports single taps and drags.
 */
package com.linj.album.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class MatrixImageView extends ImageView {
	private static final float MAX_ZOOM = 4f;

	public interface OnSingleTapListener {
		void onSingleTap();
	}

	/** Told when a drag of the zoomed picture starts and stops, so a pager can leave it alone. */
	public interface OnMovingListener {
		void startDrag();

		void stopDrag();
	}

	private Matrix _baseMatrix = new Matrix();
	private Matrix _matrix = new Matrix();
	private GestureDetector _gestureDetector;
	private ScaleGestureDetector _scaleDetector;
	private OnSingleTapListener _onSingleTapListener;
	private OnMovingListener _onMovingListener;
	private boolean _moving = false;

	public MatrixImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		_gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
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

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				zoom(getZoom() > 1.01f ? 1f / getZoom() : 2f, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (getZoom() <= 1.01f) {
					setMoving(false);
					return false;
				}
				float left = getPictureRect().left;
				_matrix.postTranslate(-dx, -dy);
				keepInView();
				// at the picture's edge the drag is released so the pager can turn the page
				setMoving(getPictureRect().left != left);
				return true;
			}
		});
		_scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				setMoving(true);
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	public void setOnSingleTapListener(OnSingleTapListener listener) {
		_onSingleTapListener = listener;
	}

	public void setOnMovingListener(OnMovingListener listener) {
		_onMovingListener = listener;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitPicture();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitPicture();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		_scaleDetector.onTouchEvent(event);
		if (!_scaleDetector.isInProgress()) {
			_gestureDetector.onTouchEvent(event);
		}
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			setMoving(false);
		}
		return true;
	}

	/** Shows the whole picture centred, as large as the view allows. */
	private void fitPicture() {
		// ImageView's constructor may set a drawable before the fields exist
		if (_matrix == null) {
			return;
		}
		Drawable d = getDrawable();
		_baseMatrix.reset();
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0) {
			float scale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
			_baseMatrix.setScale(scale, scale);
			_baseMatrix.postTranslate((getWidth() - d.getIntrinsicWidth() * scale) / 2, (getHeight() - d.getIntrinsicHeight() * scale) / 2);
		}
		_matrix.set(_baseMatrix);
		setImageMatrix(_matrix);
	}

	/** The current zoom against the fitted picture. */
	private float getZoom() {
		float[] base = new float[9];
		float[] now = new float[9];
		_baseMatrix.getValues(base);
		_matrix.getValues(now);
		return now[Matrix.MSCALE_X] / base[Matrix.MSCALE_X];
	}

	private void zoom(float factor, float x, float y) {
		float zoom = getZoom();
		float target = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
		_matrix.postScale(target / zoom, target / zoom, x, y);
		keepInView();
	}

	private RectF getPictureRect() {
		RectF rect = new RectF();
		Drawable d = getDrawable();
		if (d != null) {
			rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			_matrix.mapRect(rect);
		}
		return rect;
	}

	/** Centres a side smaller than the view and keeps a larger one from leaving a gap at an edge. */
	private void keepInView() {
		RectF rect = getPictureRect();
		_matrix.postTranslate(shift(rect.left, rect.right, getWidth()), shift(rect.top, rect.bottom, getHeight()));
		setImageMatrix(_matrix);
	}

	private static float shift(float start, float end, int size) {
		if (end - start <= size) {
			return (size - (end - start)) / 2 - start;
		}
		if (start > 0) {
			return -start;
		}
		if (end < size) {
			return size - end;
		}
		return 0;
	}

	private void setMoving(boolean moving) {
		if (moving != _moving) {
			_moving = moving;
			if (_onMovingListener != null) {
				if (moving) {
					_onMovingListener.startDrag();
				} else {
					_onMovingListener.stopDrag();
				}
			}
		}
	}
}
