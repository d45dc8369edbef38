package com.minebex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * Small helpers: logging, package version, storage, sizes on screen and input checks.
 */
public class MyUtils {
	private static final String TAG = "MyUtils";

	public static void showLog(String msg) {
		Log.d(TAG, msg);
	}

	/**
	 * "" when the package can't be read.
	 */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 0 when the package can't be read.
	 */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	public static boolean isSDCardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean deleteFile(String filename) {
		File file = new File(filename);
		return file.exists() && file.delete();
	}

	public static boolean isHttpUrl(String url) {
		if (url == null) {
			return false;
		}
		String s = url.toLowerCase();
		return s.startsWith("http://") || s.startsWith("https://");
	}

	/**
	 * 11 digits starting with 1.
	 */
	public static boolean isMobileNumber(String mobile) {
		return mobile != null && mobile.matches("1\\d{10}");
	}

	public static int dip2px(Context context, float dip) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dip * density + 0.5f);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * The height that keeps the width:height ratio at the given display width.
	 */
	public static int scale_height(int width, int height, int dispWidth) {
		return (int) ((long) height * dispWidth / width);
	}

	/**
	 * The width that keeps the width:height ratio at the given display height.
	 */
	public static int scale_width(int width, int height, int dispHeight) {
		return (int) ((long) width * dispHeight / height);
	}

	/**
	 * A size measured on a design of baseSize, scaled to a display of dispBaseSize.
	 */
	public static int scale_size(int baseSize, int size, int dispBaseSize) {
		return (int) ((long) size * dispBaseSize / baseSize);
	}

	/**
	 * The drawable resource with its corners rounded by radius dip; a drawable without a size of
	 * its own is returned as it is.
	 */
	public static Drawable getRoundedCornerDrawable(Context context, int resId, int radius) {
		Drawable drawable = context.getResources().getDrawable(resId);
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		if (width <= 0 || height <= 0) {
			return drawable;
		}
		Bitmap source = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(new Canvas(source));

		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		float r = dip2px(context, radius);
		new Canvas(output).drawRoundRect(new RectF(0, 0, width, height), r, r, paint);
		return new BitmapDrawable(context.getResources(), output);
	}
}
