/*
 * Stand-in for the zxing Android client's capture screen
 * (com.google.zxing.client.android.CaptureActivity). It is not the real library: the camera is a
 * device, so the stand-in CameraManager reads its frame from an image file, and this screen decodes
 * it with zxing core. The layout is the app's "activity_qrscan", holding a ViewfinderView with the
 * id "viewfinder_view".
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

public class CaptureActivity extends Activity {
	private final Handler _handler = new Handler(Looper.getMainLooper());
	private ViewfinderView _viewfinderView;
	private boolean _cameraOpened = false;
	// counts the resumes and pauses, so a decode started before a pause is not delivered
	private int _scanRound = 0;

	@Override
	public void onCreate(Bundle icicle) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(icicle);
		String pkg = getPackageName();
		setContentView(getResources().getIdentifier("activity_qrscan", "layout", pkg));
		_viewfinderView = (ViewfinderView) findViewById(getResources().getIdentifier("viewfinder_view", "id", pkg));
		CameraManager.init(this);
	}

	/** Opens the camera, tells the subclass the first time, and decodes one frame in the background. */
	@Override
	protected void onResume() {
		super.onResume();
		CameraManager.get().openDriver();
		if (!_cameraOpened) {
			_cameraOpened = true;
			didCameraDriverOpened();
		}
		final int round = ++_scanRound;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String text = decode(CameraManager.get().readFrame());
				if (text != null) {
					_handler.post(new Runnable() {
						@Override
						public void run() {
							if (round == _scanRound && !isFinishing()) {
								doAfterDecode(text);
							}
						}
					});
				}
			}
		}).start();
	}

	@Override
	protected void onPause() {
		_scanRound++;
		CameraManager.get().closeDriver();
		super.onPause();
	}

	/** Returns the text of the code in the frame, or null when there is no frame or no code. */
	private static String decode(Bitmap frame) {
		if (frame == null) {
			return null;
		}
		int width = frame.getWidth();
		int height = frame.getHeight();
		int[] pixels = new int[width * height];
		frame.getPixels(pixels, 0, width, 0, 0, width, height);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
			return new MultiFormatReader().decode(image, hints).getText();
		} catch (ReaderException e) {
			return null;
		}
	}

	public ViewfinderView getViewfinderView() {
		return _viewfinderView;
	}

	/** Called on the main thread once the camera is open. */
	protected void didCameraDriverOpened() {
	}

	/** Called on the main thread with the text of a decoded code. */
	public void doAfterDecode(String text) {
	}
}
