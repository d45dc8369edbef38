/*
 * Stand-in for the zxing Android client's viewfinder overlay
 * (com.google.zxing.client.android.ViewfinderView). It is not the real library: it dims the screen
 * around the camera's framing rect and draws the bitmap it is given over that rect.
 */
package com.google.zxing.client.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.client.android.camera.CameraManager;

public final class ViewfinderView extends View {
	private final Paint _paint = new Paint();
	private Bitmap _resultBitmap;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Draws this bitmap stretched over the framing rect; null draws none. */
	public void drawResultBitmap(Bitmap bitmap) {
		_resultBitmap = bitmap;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		CameraManager camera = CameraManager.get();
		if (camera == null) {
			return;
		}
		Rect frame = camera.getFramingRect();
		int width = getWidth();
		int height = getHeight();
		_paint.setColor(0x60000000);
		canvas.drawRect(0, 0, width, frame.top, _paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, _paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, _paint);
		canvas.drawRect(0, frame.bottom, width, height, _paint);
		if (_resultBitmap != null) {
			canvas.drawBitmap(_resultBitmap, null, frame, null);
		}
	}
}
