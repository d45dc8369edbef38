/*
 * Key names for values kept in SharedUtils; the first-run key is a prefix completed by the version
 * name.
 */
package com.lorbelix.museum.data;

public class MyProfile {
	public static final String KEY_FIRST_RUNNING = "first_running_";

	public static final String KEY_LOGINED_USERINFO = "session_userinfo";
	public static final String KEY_AD_URL = "start_ad_url";

	public static final String KEY_FONTMODE = "font_mode";
}
