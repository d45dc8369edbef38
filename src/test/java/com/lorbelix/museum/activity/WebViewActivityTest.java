/*
 * Exercises WebViewActivity as opened from MineActivity, which setUp builds after starting the
 * backend stub. option clicks the right title button, and pick clicks an entry in the latest popup
 * window, so the font submenu needs option followed by a second pick. shared takes the next
 * started activity and expects a chooser wrapping a send intent. The tests stand in for the web
 * engine through the WebView shadow: they call the client callbacks and push history entries by
 * hand.
 */
package com.lorbelix.museum.activity;

import static com.lorbelix.museum.AppTestSupport.backend;
import static com.lorbelix.museum.AppTestSupport.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorbelix.museum.R;
import com.lorbelix.museum.activity.mine.MineActivity;
import com.lorbelix.museum.wapi.WAPI;
import com.minebex.utils.SharedUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The web page screen loads its url under its title; its options share, set the font and scan; back walks the history. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
	/**
	 * The url the about button must load; it is also the url reported to onPageFinished for the
	 * second page.
	 */
	private static final String ABOUT = "http://backend.example/api.php?op=cate&action=render&type=about";

	private MineActivity _mine;

	@Before
	public void setUp() {
		backend();
		_mine = Robolectric.buildActivity(MineActivity.class).setup().get();
	}

	private WebViewActivity openAbout() {
		_mine.findViewById(R.id.btn_about).performClick();
		return follow(_mine, WebViewActivity.class);
	}

	/** Opens the options menu and picks one of its entries. */
	private static void option(WebViewActivity web, int id) {
		web.findViewById(R.id.btn_right).performClick();
		pick(id);
	}

	/** Picks an entry of the popup that shows. */
	private static void pick(int id) {
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
	}

	/** The subject and text that went to the share sheet. */
	private static String shared(WebViewActivity web) {
		// Reading the chooser removes it from the queue, so each call checks only the most recent
		// share.
		Intent chooser = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// Subject and text are joined by a space. For the about page the subject is 南宁博物馆 and the
		// text is that name, a newline and ABOUT, which gives the asserted string.
		return send.getStringExtra(Intent.EXTRA_SUBJECT) + " " + send.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static WebView webView(WebViewActivity web) {
		return (WebView) web.findViewById(R.id.webView);
	}

	@Test
	public void loadsSharesSetsFontAndScans() {
		WebViewActivity web = openAbout();
		assertEquals(ABOUT, shadowOf(webView(web)).getLastLoadedUrl());
		assertEquals("关于", ((TextView) web.findViewById(R.id.title_center_txt)).getText().toString());

		option(web, R.id.shareTextView);
		assertEquals("南宁博物馆 南宁博物馆\n" + ABOUT, shared(web));

		// Three parallel arrays: font entry i must set text size i and store mode i under
		// font_mode, so the middle entry gives LARGER and "middle".
		int[] fonts = { R.id.smallTextView, R.id.middleTextView, R.id.bigTextView };
		WebSettings.TextSize[] sizes = { WebSettings.TextSize.NORMAL, WebSettings.TextSize.LARGER, WebSettings.TextSize.LARGEST };
		String[] modes = { "small", "middle", "big" };
		for (int i = 0; i < fonts.length; i++) {
			option(web, R.id.fontTextView);
			pick(fonts[i]);
			assertEquals(sizes[i], webView(web).getSettings().getTextSize());
			assertEquals(modes[i], SharedUtils.getString("font_mode", null));
		}
		// the next page gets the kept size once it has loaded
		WebViewActivity next = openAbout();
		WebView view = webView(next);
		shadowOf(view).getWebViewClient().onPageFinished(view, ABOUT);
		assertEquals(WebSettings.TextSize.LARGEST, view.getSettings().getTextSize());
		// onPageFinished also loads a javascript: url that calls showSource on the local_obj
		// bridge, as the last loaded url shows.
		assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("javascript:window.local_obj.showSource("));

		option(next, R.id.scanTextView);
		ShadowActivity.IntentForResult scan = shadowOf(next).getNextStartedActivityForResult();
		assertEquals(QRScanActivity.class.getName(), scan.intent.getComponent().getClassName());
		// The scan option starts QRScanActivity for a result with request code 100, the same code
		// the QR tests expect from ZtfbHomeActivity.
		assertEquals(100, scan.requestCode);
	}

	@Test
	public void backWalksTheHistoryAndShareFollowsThePage() {
		String route = WAPI.makeWebPageRequest(3031, null);
		String hall = "http://backend.example/api.php?op=cate&action=render&type=hall&id=203";
		_mine.showWebViewActivity("推荐路线", route, true);
		WebViewActivity web = follow(_mine, WebViewActivity.class);
		WebView view = webView(web);
		// the engine: the page loads, a link on it is followed, the new page names its title
		shadowOf(view).pushEntryToHistory(route);
		// True means the activity handled the link itself by loading it into the same view, as the
		// next assert confirms.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, hall));
		assertEquals(hall, shadowOf(view).getLastLoadedUrl());
		shadowOf(view).pushEntryToHistory(hall);
		// After the new page names its title, sharing uses that title as both subject and text
		// head instead of the first one.
		shadowOf(view).getWebChromeClient().onReceivedTitle(view, "临展厅");
		option(web, R.id.shareTextView);
		assertEquals("临展厅 临展厅\n" + hall, shared(web));

		// The first back steps the history to route and keeps the screen open; sharing then falls
		// back to the first title and the route url. The second back, with no entry left, finishes
		// the activity.
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(web.isFinishing());
		assertEquals(route, view.getOriginalUrl());
		option(web, R.id.shareTextView);
		assertEquals("南宁博物馆 南宁博物馆\n" + route, shared(web));

		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(web.isFinishing());
	}
}
