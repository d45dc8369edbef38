/*
 * Stand-in for the ShareSDK share service (cn.sharesdk.framework.ShareSDK). It is not the real
 * library: the service is not rebuilt, so starting and stopping it do nothing. Sharing itself goes
 * through OnekeyShare to the system share sheet.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static void initSDK(Context context) {
	}

	public static void stopSDK() {
	}
}
