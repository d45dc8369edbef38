package com.lorbelix.museum.activity.content;

import static com.lorbelix.museum.AppTestSupport.apiDown;
import static com.lorbelix.museum.AppTestSupport.texts;
import static com.lorbelix.museum.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbelix.museum.R;
import com.lorbelix.museum.activity.WebViewActivity;
import com.lorbelix.museum.component.DDPullToRefreshView;
import com.lorbelix.museum.wapi.WAPI;
import com.minebex.utils.HttpHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Steps the content section tests share: opened pages, loaded pictures, list rows and stars, the pull gesture. */
final class Sections {
	private Sections() {
	}

	/** The screen opened WebViewActivity on the api.php page of the query, and the stub's page has the title. */
	static void opens(Activity from, String query, String title) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(WAPI.WAPI_URL + "?" + query, intent.getStringExtra("content"));
		assertTrue(HttpHelper.http_get(intent.getStringExtra("content")).contains("<h3>" + title + "</h3>"));
	}

	/** Waits until the view shows the bitmap that the image loader fetched for the stub's picture. */
	static void showsImage(ImageView view, String name) {
		waitFor(name, () -> {
			for (String key : ImageLoader.getInstance().getMemoryCache().keys()) {
				if (key.startsWith("http://img.example/uploadfile/" + name + "_") && view.getDrawable() instanceof BitmapDrawable
						&& ((BitmapDrawable) view.getDrawable()).getBitmap() == ImageLoader.getInstance().getMemoryCache().get(key)) {
					return true;
				}
			}
			return false;
		});
	}

	/** The pull-to-refresh view of the tab's page in the pager. */
	static DDPullToRefreshView page(ViewPager pager, int position) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View refresh = ((ViewGroup) pager.getChildAt(i)).getChildAt(0);
			if (Integer.valueOf(position).equals(refresh.getTag())) {
				return (DDPullToRefreshView) refresh;
			}
		}
		throw new AssertionError("no page " + position);
	}

	static ListView list(ViewPager pager, int position) {
		return (ListView) page(pager, position).findViewById(R.id.listView);
	}

	/** The row views that the list's adapter makes, one per row. */
	static List<View> rows(ListView list) {
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			rows.add(list.getAdapter().getView(i, null, list));
		}
		return rows;
	}

	static List<List<String>> rowTexts(ListView list) {
		List<List<String>> out = new ArrayList<List<String>>();
		for (View row : rows(list)) {
			out.add(texts(row));
		}
		return out;
	}

	/** How many of the row's five stars are on. */
	static int stars(View row) {
		int on = 0;
		for (int id : new int[] { R.id.starImgView1, R.id.starImgView2, R.id.starImgView3, R.id.starImgView4, R.id.starImgView5 }) {
			int res = shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
			assertTrue(res == R.drawable.star_small_on || res == R.drawable.star_small_off);
			on += res == R.drawable.star_small_on ? 1 : 0;
		}
		return on;
	}

	/** Scrolls to the footer until the last page came back empty. */
	static void loadAll(ListView list) {
		waitFor("the last page", () -> {
			list.setSelection(list.getCount() - 1);
			return ((TextView) list.findViewById(R.id.pull_to_load_text)).getText().toString().equals("已全部加载");
		});
	}

	/** Scrolls to the footer until a page fails to load, with a message. */
	static void failsToLoadMore(ListView list) {
		waitFor("a failed page", () -> {
			list.setSelection(list.getCount() - 1);
			return "网络连接失败，请检查网络！".equals(ShadowToast.getTextOfLatestToast());
		});
	}

	/**
	 * The first tab's page 1 fails in the screen's startup chain, and its page 2 after a pull: the tabs
	 * show all the same, and the first tab fills on the pull and pages on past the failure.
	 */
	static void loadsPastFailures(Class<? extends Activity> screen, List<List<String>> firstTab) throws Exception {
		AutoCloseable down = apiDown(1, 2);
		ViewPager pager = (ViewPager) Robolectric.buildActivity(screen).setup().get().findViewById(R.id.viewPager);
		waitFor("the tabs", () -> pager.getVisibility() == View.VISIBLE);
		down.close();
		assertEquals(0, rows(list(pager, 0)).size());
		loadAll(list(pager, 1));
		ShadowToast.reset();
		down = apiDown(1, 2);
		pull(page(pager, 0));
		loadAll(list(pager, 0));
		down.close();
		assertEquals("网络连接失败，请检查网络！", ShadowToast.getTextOfLatestToast());
		assertEquals(firstTab, rowTexts(list(pager, 0)));
	}

	/** Back at the list top, a finger pulls the list down inside the refresh view and lets go. */
	static void pull(View refreshView) {
		((ListView) refreshView.findViewById(R.id.listView)).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		long t = SystemClock.uptimeMillis();
		int[][] steps = { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 300 }, { MotionEvent.ACTION_MOVE, 700 },
				{ MotionEvent.ACTION_UP, 700 } };
		for (int[] step : steps) {
			refreshView.dispatchTouchEvent(MotionEvent.obtain(t, t, step[0], 50, step[1], 0));
		}
	}
}
