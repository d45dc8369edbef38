package com.lorbelix.museum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.lorbelix.museum.activity.StartActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: the README's start command. It plays the host only: starts the backend stub, launches
 * the launcher activity, runs the looper, starts each activity the app asks for and prints the
 * screen it ends on.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		AppTestSupport.backend();
		Activity screen = Robolectric.buildActivity(StartActivity.class).setup().get();
		while (true) {
			for (int i = 0; i < 250; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				Thread.sleep(20);
			}
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next == null) {
				break;
			}
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			screen = Robolectric.buildActivity(type, next).setup().get();
		}
		System.out.println("screen: " + screen.getClass().getName());
		for (String text : AppTestSupport.texts(screen.getWindow().getDecorView())) {
			System.out.println("  " + text);
		}
	}
}
