package com.lorbelix.utils;

import android.widget.Toast;

import com.minebex.application.AlexApplication;

/**
 * Short toasts shown through the application context.
 */
public class ToastUtil {

	public static void showToast(String message) {
		Toast.makeText(AlexApplication.getInstance(), message, Toast.LENGTH_SHORT).show();
	}
}
