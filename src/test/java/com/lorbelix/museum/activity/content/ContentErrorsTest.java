/*
 * Checks two failure paths of the content screens: a list opened with a category id the backend
 * does not know, and a home screen opened while apiDown is open. In both cases the expected toast
 * must appear and the latest dialog must be closed.
 */
package com.lorbelix.museum.activity.content;

import static com.lorbelix.museum.AppTestSupport.apiDown;
import static com.lorbelix.museum.AppTestSupport.backend;
import static com.lorbelix.museum.AppTestSupport.waitFor;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A failure answer of the backend and an unreachable backend: the message shows and the loading dialog goes. */
@RunWith(RobolectricTestRunner.class)
public class ContentErrorsTest {

	/**
	 * The toast is awaited first, so the dialog check runs only after the screen has handled the
	 * answer.
	 */
	private static void shows(String message) {
		waitFor(message, () -> message.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void unknownRelicTypeAndUnreachableBackend() throws Exception {
		backend();
		Robolectric.buildActivity(GcwwListActivity.class, new Intent().putExtra("title", "无").putExtra("categoryId", 99)).setup();
		shows("文物类别不存在");

		// Try-with-resources closes apiDown even when an assertion inside fails, so later tests
		// see a working backend.
		try (AutoCloseable down = apiDown(0, Integer.MAX_VALUE)) {
			Robolectric.buildActivity(ZxggHomeActivity.class).setup();
			shows("网络连接失败，请检查网络！");
		}
	}
}
