/*
 * Stand-in for the zxing Android client's camera manager
 * (com.google.zxing.client.android.camera.CameraManager). It is not the real library: the camera is
 * a device, so this stand-in has none. Its frames come from the image file named by the system
 * property "museum.scan.image"; without it the camera opens but gives no frame.
 */
package com.google.zxing.client.android.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.DisplayMetrics;

public final class CameraManager {
	/** System property naming the image file that the stand-in camera sees. */
	public static final String IMAGE_PROPERTY = "museum.scan.image";

	private static CameraManager _instance;

	private final Context _context;
	private Rect _framingRect;
	private volatile boolean _open;

	private CameraManager(Context context) {
		_context = context;
	}

	public static void init(Context context) {
		Context app = context.getApplicationContext();
		if (_instance == null || _instance._context != app) {
			_instance = new CameraManager(app);
		}
	}

	public static CameraManager get() {
		return _instance;
	}

	public void openDriver() {
		_open = true;
	}

	public void closeDriver() {
		_open = false;
	}

	/**
	 * The square that the scanner looks into, in screen pixels: five eighths of the screen's shorter
	 * side, centred. For example, a 320x470 screen gives (60,135)-(260,335).
	 */
	public Rect getFramingRect() {
		if (_framingRect == null) {
			DisplayMetrics dm = _context.getResources().getDisplayMetrics();
			int side = Math.min(dm.widthPixels, dm.heightPixels) * 5 / 8;
			int left = (dm.widthPixels - side) / 2;
			int top = (dm.heightPixels - side) / 2;
			_framingRect = new Rect(left, top, left + side, top + side);
		}
		return _framingRect;
	}

	/** The current frame: the named image file, or null when closed, unset or unreadable. */
	public Bitmap readFrame() {
		String path = System.getProperty(IMAGE_PROPERTY);
		if (!_open || path == null || path.length() == 0) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}
}
