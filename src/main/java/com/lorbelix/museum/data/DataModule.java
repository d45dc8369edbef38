/*
 * Keeps app-wide state behind a lazily created singleton and static helpers. The logged-in user is
 * stored as Gson JSON in SharedUtils under one key. Saving serializes the bean, each read parses
 * it again, and saving null (which logout does) removes the key, so isLogined just tests whether a
 * read yields a bean. The static helpers build cache paths from the application instance and keep
 * a first-run flag per version.
 */
package com.lorbelix.museum.data;

import android.os.Environment;

import com.minebex.utils.MyUtils;
import com.minebex.utils.SharedUtils;
import com.google.gson.Gson;
import com.lorbelix.application.MyApplication;
import com.lorbelix.museum.wapi.bean.UserBean;

import java.io.File;
import java.util.HashMap;

public class DataModule {
	private static DataModule _instance;

	static {
		_instance = null;
	}

	static public DataModule getInstance() {
		if (_instance == null) {
			_instance = new DataModule();
		}
		return _instance;
	}

	public HashMap<String, Object> activityMap = new HashMap<String, Object>();

	public UserBean getLoginedUserInfo() {
		String json_string = SharedUtils.getString(MyProfile.KEY_LOGINED_USERINFO, "");
		UserBean userBean = null;

		// A missing key returns the empty default, so having no stored session gives null without
		// attempting a parse.
		if (json_string.length() > 0) {
			Gson gson = new Gson();
			userBean = gson.fromJson(json_string, UserBean.class);
		}

		return userBean;
	}

	public void saveLoginedUserInfo(UserBean userInfo) {
		if (userInfo == null) {
			SharedUtils.remove(MyProfile.KEY_LOGINED_USERINFO);
		}
		else {
			Gson gson = new Gson();
			String json_string = gson.toJson(userInfo);
			SharedUtils.setString(MyProfile.KEY_LOGINED_USERINFO, json_string);
		}
	}
	public void logout() {
		saveLoginedUserInfo(null);
	}

	public boolean isLogined() {
		UserBean userInfo = getLoginedUserInfo();
		return (userInfo != null);
	}

	public static String getStartPictureFilename() {
		String path = String.format("%s/starad.jpg", MyApplication.getInstance().getCacheDir().getPath());
		return path;
	}

	public static String getDownloadPath() {
		String path = MyApplication.getInstance().getCacheDir().getPath();
		return path;
	}

	/**
	 * When isSDCardMounted is true the folder is named after the package on external storage;
	 * otherwise it is an images folder under the cache dir. Either way it is created if absent.
	 */
	public static String getImageCachesPath() {
		String path = null;
		if (MyUtils.isSDCardMounted()) {
			path = String.format("%s/%s", Environment.getExternalStorageDirectory().getPath(),
					MyApplication.getInstance().getPackageName());
		}
		else {
			path = String.format("%s/images", MyApplication.getInstance().getCacheDir().getPath());
		}

		File destDir = new File(path);
		if (!destDir.exists()) {
			destDir.mkdirs();
		}

		return path;
	}


	public static boolean isAppFirstRunning() {
		// The key is the prefix plus the version name, e.g. "first_running_" + "1.2". An unset key
		// defaults to 1, so each new version name reads as a first run until
		// setAppFirstRunning(false) stores 0.
		String key = String.format("%s%s", MyProfile.KEY_FIRST_RUNNING, MyUtils.getVersionName(MyApplication
				.getInstance()));
		int value = SharedUtils.getInt(key, 1);
		return (value == 1);
	}

	public static void setAppFirstRunning(boolean first) {
		String key = String.format("%s%s", MyProfile.KEY_FIRST_RUNNING, MyUtils.getVersionName(MyApplication
				.getInstance()));
		if (first) {
			SharedUtils.setInt(key, 1);
		}
		else {
			SharedUtils.setInt(key, 0);
		}
	}
}
