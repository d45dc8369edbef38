/*
 * Stand-in for the Umeng analytics agent (com.umeng.analytics.MobclickAgent). It is not the real
 * library: analytics is an outside service that is not rebuilt, so the session hooks do nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
