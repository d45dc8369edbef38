/*
 * Keeps the running Application in a static field for code without a Context, such as ToastUtil
 * and SharedUtils. It also keeps a list of activities that addActivity fills and that the
 * lifecycle callback empties as each activity is destroyed.
 */
package com.minebex.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Base application: keeps the running instance and the list of live activities (an activity
 * leaves the list when it is destroyed).
 */
public class AlexApplication extends Application {
	private static AlexApplication _instance = null;

	private List<Activity> _activityList = new ArrayList<Activity>();

	public static AlexApplication getInstance() {
		return _instance;
	}

	/**
	 * This works only after onCreate has set _instance, else it throws NullPointerException. An
	 * activity added twice is held twice, and each destroy removes only one entry.
	 */
	public static void addActivity(Activity activity) {
		_instance._activityList.add(activity);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The instance is set before the callbacks are registered, so getInstance works from the
		// first activity on.
		_instance = this;
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityDestroyed(Activity activity) {
				_activityList.remove(activity);
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

			@Override
			public void onActivityStarted(Activity activity) {}

			@Override
			public void onActivityResumed(Activity activity) {}

			@Override
			public void onActivityPaused(Activity activity) {}

			@Override
			public void onActivityStopped(Activity activity) {}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
		});
	}
}
