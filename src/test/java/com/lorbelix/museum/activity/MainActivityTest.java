/*
 * Checks the home screen against the backend stub, which is set up before each test and settled
 * after it. The first test waits on background work in order. First the start picture url must be
 * stored in preferences and its file written. Then the upgrade alert must show, and after its
 * positive button an install intent must arrive for the downloaded apk, with the progress dialog
 * left at 100% and hidden. The second test clicks each top button and each drawer row in turn. It
 * reads the next started activity after every click, so each click is matched to exactly one
 * screen.
 */
package com.lorbelix.museum.activity;

import static com.lorbelix.museum.AppTestSupport.backend;
import static com.lorbelix.museum.AppTestSupport.settle;
import static com.lorbelix.museum.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbelix.museum.R;
import com.lorbelix.museum.activity.content.CgyyHomeActivity;
import com.lorbelix.museum.activity.content.GcwwHomeActivity;
import com.lorbelix.museum.activity.content.GgfwHomeActivity;
import com.lorbelix.museum.activity.content.HdjlListActivity;
import com.lorbelix.museum.activity.content.ZjnbHomeActivity;
import com.lorbelix.museum.activity.content.ZtfbHomeActivity;
import com.lorbelix.museum.activity.content.ZxggHomeActivity;
import com.lorbelix.museum.activity.mine.MineActivity;
import com.lorbelix.museum.data.DataModule;
import com.minebex.utils.SharedUtils;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The home screen fetches the start picture, offers the newer version and installs it; its buttons and menu open the sections. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@After
	public void tearDown() {
		settle();
	}

	@Before
	public void setUp() {
		backend();
	}

	@Test
	public void startPictureAndUpgrade() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		File picture = new File(DataModule.getStartPictureFilename());
		// The picture is fetched off the main thread, so the test polls until the start_ad_url
		// preference is set. The file length is then read to show the picture was also written.
		waitFor("the start picture", () -> SharedUtils.getString("start_ad_url", null) != null);
		assertEquals("http://img.example/uploadfile/start.jpg", SharedUtils.getString("start_ad_url", null));
		assertTrue(picture.length() > 0);

		waitFor("the upgrade dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("有新版本了(1.1)，快来升级吧！", shadowOf(ask).getMessage().toString());
		assertEquals("以后再说", ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the click's posted work so the download can begin. The install intent only
		// appears once the download is done, hence the next wait.
		shadowOf(Looper.getMainLooper()).idle();

		waitFor("the install intent", () -> shadowOf(main).peekNextStartedActivity() != null);
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The path and byte count check both where the apk is saved, under the download path as
		// user-upgrade.apk, and that all 8192 bytes were written before the install was started.
		assertEquals(new File(DataModule.getDownloadPath(), "user-upgrade.apk").getPath(), install.getData().getPath());
		assertEquals(8192, new File(install.getData().getPath()).length());
		// the progress dialog went to 100 % and closed
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals("正在下载：100%", ((TextView) progress.findViewById(R.id.update_tv_title)).getText().toString());
		assertFalse(progress.isShowing());
	}

	private static void opens(MainActivity main, Class<?> expected) {
		// getNextStartedActivity removes the intent it returns, so each call sees only what the
		// latest click started. A click that starts nothing makes this throw a
		// NullPointerException instead of failing the assertion.
		assertEquals(expected.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void buttonsAndMenuOpenTheirScreens() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// buttons and screens are parallel arrays: index i of one is clicked and must open index i
		// of the other, so both must keep the same length and order.
		int[] buttons = { R.id.button_zjnb, R.id.button_ztdl, R.id.button_gcww, R.id.button_cgyy, R.id.button_hdjl, R.id.btn_right };
		Class<?>[] screens = { ZjnbHomeActivity.class, ZtfbHomeActivity.class, GcwwHomeActivity.class, CgyyHomeActivity.class,
				HdjlListActivity.class, MineActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			opens(main, screens[i]);
		}

		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		main.findViewById(R.id.btn_left).performClick();
		// The drawer opens by scrolling. Each frame advances the looper 16 ms and calls
		// computeScroll by hand, for at most 100 frames (1.6 s), and stops as soon as the start
		// drawer reports open.
		for (int frame = 0; frame < 100 && !drawer.isDrawerOpen(Gravity.START); frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			drawer.computeScroll();
		}
		assertTrue(drawer.isDrawerOpen(Gravity.START));
		ListView menu = (ListView) main.findViewById(R.id.menuListView);
		Class<?>[] entries = { ZjnbHomeActivity.class, ZxggHomeActivity.class, ZtfbHomeActivity.class, GcwwHomeActivity.class,
				CgyyHomeActivity.class, HdjlListActivity.class, GgfwHomeActivity.class };
		// The count must equal the entries array, so adding a menu row without its expected screen
		// fails here.
		assertEquals(entries.length, menu.getAdapter().getCount());
		for (int i = 0; i < entries.length; i++) {
			// performItemClick with a null view and position i fires the list's item listener just
			// as a tap on row i would.
			menu.performItemClick(null, i, 0);
			opens(main, entries[i]);
		}
	}
}
