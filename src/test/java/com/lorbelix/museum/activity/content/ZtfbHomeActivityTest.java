/*
 * Tests the guide section's three tabs. The halls tab lists halls with stars, and its rows start a
 * hall page. The route tab's web view loads the recommend page. The floors tab has buttons sized
 * from the background image that start a path page, and the title bar's right button starts the QR
 * scanner for a result.
 */
package com.lorbelix.museum.activity.content;

import static com.lorbelix.museum.AppTestSupport.backend;
import static com.lorbelix.museum.AppTestSupport.texts;
import static com.lorbelix.museum.AppTestSupport.waitFor;
import static com.lorbelix.museum.activity.content.Sections.opens;
import static com.lorbelix.museum.activity.content.Sections.rowTexts;
import static com.lorbelix.museum.activity.content.Sections.rows;
import static com.lorbelix.museum.activity.content.Sections.stars;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.lorbelix.museum.R;
import com.lorbelix.museum.activity.QRScanActivity;
import com.lorbelix.museum.wapi.WAPI;
import com.minebex.utils.HttpHelper;
import com.minebex.utils.MyUtils;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Three tabs: halls (3030, rows open 3033), the route page (3031), floors (3032, rows open 3034); the scanner. */
@RunWith(RobolectricTestRunner.class)
public class ZtfbHomeActivityTest {

	/**
	 * Switches tabs through the menu, then checks that only the chosen menu entry has a
	 * background.
	 */
	private static void tab(ViewGroup menu, ViewPager pager, int index) {
		menu.getChildAt(index).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(index, pager.getCurrentItem());
		for (int i = 0; i < 3; i++) {
			assertEquals(i == index, menu.getChildAt(i).getBackground() != null);
		}
	}

	@Test
	public void tabsHallsRouteFloorsAndScanner() {
		backend();
		ZtfbHomeActivity act = Robolectric.buildActivity(ZtfbHomeActivity.class).setup().get();
		ViewPager pager = (ViewPager) act.findViewById(R.id.viewPager);
		ViewGroup menu = (ViewGroup) act.findViewById(R.id.layout_menu);
		ListView halls = (ListView) act.findViewById(R.id.listView);
		// No rows are read until the halls list has an adapter.
		waitFor("the halls", () -> halls.getAdapter() != null);
		assertEquals(List.of("展厅分布", "推荐路线", "楼层分布"), texts(menu));
		assertEquals(List.of(List.of("邕州古韵", "南宁古代历史陈列"), List.of("铜鼓厅", "铜鼓专题展"), List.of("临展厅", "临时展览")), rowTexts(halls));
		List<View> rows = rows(halls);
		assertEquals(List.of(5, 4, 3), List.of(stars(rows.get(0)), stars(rows.get(1)), stars(rows.get(2))));
		// Position 1 is the second hall, id 202; here the query starts with action before op.
		halls.performItemClick(rows.get(1), 1, 0);
		opens(act, "action=render&op=cate&type=hall&id=202", "铜鼓厅");

		tab(menu, pager, 1);
		String route = shadowOf((WebView) act.findViewById(R.id.webView)).getLastLoadedUrl();
		assertEquals(WAPI.WAPI_URL + "?action=render&op=cate&type=recommend", route);
		assertTrue(HttpHelper.http_get(route).contains("<h3>推荐路线</h3>"));

		tab(menu, pager, 2);
		ViewGroup floors = (ViewGroup) act.findViewById(R.id.menuLayout);
		assertEquals(List.of("一楼", "二楼"), texts(floors));
		// The floor buttons' height derives from the background's laid-out height, so that height
		// must be above zero first.
		int background = act.findViewById(R.id.bgImgView).getHeight();
		assertTrue(background > 0);
		for (int i = 0; i < 2; i++) {
			// Both floor buttons must be MyUtils.scale_size(1615, 200, background) tall.
			assertEquals(MyUtils.scale_size(1615, 200, background), floors.getChildAt(i).getHeight());
		}
		floors.getChildAt(0).performClick();
		opens(act, "action=render&op=cate&type=path&id=51", "一楼");

		act.findViewById(R.id.btn_right).performClick();
		// The scanner is started for a result, so it is read from the for-result queue rather than
		// from getNextStartedActivity.
		assertEquals(QRScanActivity.class.getName(), shadowOf(act).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
