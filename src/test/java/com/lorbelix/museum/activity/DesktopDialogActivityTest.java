/*
 * Drives DesktopDialogActivity the way a push would. pushAndConfirm builds its intent with title,
 * message and link extras, checks the alert's message, presses its positive button and requires
 * the activity to be finishing. The two tests then differ only in the link. A full url must lead
 * to a WebViewActivity that loads exactly that url under the pushed title. An empty link must
 * start nothing.
 */
package com.lorbelix.museum.activity;

import static com.lorbelix.museum.AppTestSupport.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorbelix.museum.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A pushed message shows in a dialog whose OK opens its link, or only closes when there is none. */
@RunWith(RobolectricTestRunner.class)
public class DesktopDialogActivityTest {

	/** The push service starts the dialog; the message shows and OK is pressed. */
	private static DesktopDialogActivity pushAndConfirm(String link) {
		Intent push = new Intent(RuntimeEnvironment.getApplication(), DesktopDialogActivity.class)
				.putExtra("title", "闭馆通知").putExtra("msg", "周一闭馆").putExtra("link", link);
		// setup() takes the activity through create, start and resume, so the alert is already
		// showing when the latest alert dialog is fetched on the next line.
		DesktopDialogActivity dialog = Robolectric.buildActivity(DesktopDialogActivity.class, push).setup().get();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("周一闭馆", shadowOf(shown).getMessage().toString());
		shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the click posted, before isFinishing and the
		// started-activity queue are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isFinishing());
		return dialog;
	}

	@Test
	public void okOpensTheLink() {
		String link = "http://backend.example/api.php?op=cate&action=render&type=news&id=1007";
		WebViewActivity web = follow(pushAndConfirm(link), WebViewActivity.class);
		assertEquals(link, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
		assertEquals("闭馆通知", ((TextView) web.findViewById(R.id.title_center_txt)).getText().toString());
	}

	@Test
	public void withoutLinkOkOnlyCloses() {
		// This case sends an empty string, not a missing extra; no next started activity means OK
		// only closed the dialog.
		assertNull(shadowOf(pushAndConfirm("")).getNextStartedActivity());
	}
}
