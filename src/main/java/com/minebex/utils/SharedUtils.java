/*
 * Reads and writes single keys of the running application's default SharedPreferences, found
 * through AlexApplication, so it works only after the application's onCreate has run.
 */
package com.minebex.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.minebex.application.AlexApplication;

/**
 * Settings kept in the application's default SharedPreferences.
 */
public class SharedUtils {

	private static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(AlexApplication.getInstance());
	}

	public static String getString(String key, String defValue) {
		return getPreferences().getString(key, defValue);
	}

	public static void setString(String key, String value) {
		// commit writes to storage before returning, so each setter blocks the calling thread, and
		// its success flag is dropped.
		getPreferences().edit().putString(key, value).commit();
	}

	public static int getInt(String key, int defValue) {
		return getPreferences().getInt(key, defValue);
	}

	public static void setInt(String key, int value) {
		getPreferences().edit().putInt(key, value).commit();
	}

	public static void remove(String key) {
		getPreferences().edit().remove(key).commit();
	}
}
