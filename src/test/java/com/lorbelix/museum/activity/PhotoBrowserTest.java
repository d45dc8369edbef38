package com.lorbelix.museum.activity;

import static com.lorbelix.museum.AppTestSupport.backend;
import static com.lorbelix.museum.AppTestSupport.follow;
import static com.lorbelix.museum.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.lorbelix.museum.R;
import com.lorbelix.museum.activity.mine.MineActivity;
import com.lorbelix.museum.wapi.WAPI;
import com.minebex.utils.HttpHelper;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A relic page's pictures open in the album at the tapped picture; swiping and tapping work in both browsers. */
@RunWith(RobolectricTestRunner.class)
public class PhotoBrowserTest {

	/** Swipes one page back, as a finger would. */
	private static void swipeBack(ViewPager pager) {
		pager.beginFakeDrag();
		pager.fakeDragBy(pager.getWidth() * 0.6f);
		pager.endFakeDrag();
		// the page settles (the pager scrolls on drawn frames)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pager.computeScroll();
		pager.computeScroll();
	}

	private static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Both browsers: the start picture, a swipe back, and taps that hide and show the text panel and title bar. */
	private static void browse(Activity album, ViewPager pager, View tapped) {
		View text = album.findViewById(R.id.textLayout);
		assertEquals(List.of("2/2", "翔鹭纹铜鼓", "鼓身"), texts(text));
		swipeBack(pager);
		assertEquals(0, pager.getCurrentItem());
		assertEquals(List.of("1/2", "翔鹭纹铜鼓", "鼓面"), texts(text));
		tap(tapped);
		assertEquals(View.INVISIBLE, text.getVisibility());
		assertEquals(View.INVISIBLE, album.findViewById(R.id.titlebar).getVisibility());
		tap(tapped);
		assertEquals(View.VISIBLE, text.getVisibility());
		assertEquals(View.VISIBLE, album.findViewById(R.id.titlebar).getVisibility());
	}

	@Test
	public void relicPagePicturesOpenInTheAlbums() {
		backend();
		MineActivity from = Robolectric.buildActivity(MineActivity.class).setup().get();
		String url = WAPI.makeWebPageRequest(3072, "id=3001");
		from.showWebViewActivity("翔鹭纹铜鼓", url, true);
		WebViewActivity web = follow(from, WebViewActivity.class);
		WebView view = (WebView) web.findViewById(R.id.webView);
		// the engine hands the loaded page to the page's bridge
		((WebViewActivity.InJavascriptLocalObj) shadowOf(view).getJavascriptInterface("local_obj")).showSource(HttpHelper.http_get(url));
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "viewpic://2");
		assertNull("no third picture", shadowOf(web).peekNextStartedActivity());
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "viewpic://1");
		PhotoBrowserActivity1 album = follow(web, PhotoBrowserActivity1.class);
		ViewPager pager = (ViewPager) album.findViewById(R.id.albumviewpager);
		browse(album, pager, pager);

		// the older browser, given the same list
		PhotoBrowserActivity older = Robolectric.buildActivity(PhotoBrowserActivity.class, album.getIntent()).setup().get();
		ViewPager olderPager = (ViewPager) older.findViewById(R.id.viewPager);
		browse(older, olderPager, olderPager);
	}
}
