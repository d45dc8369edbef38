/*
 * Tests the public service section. There is one menu entry and one pager page per category, and
 * each page lists its items two to a row. A pull reloads page 1, and tapping either half of a row
 * starts that item's render page. The failure case is handed to Sections.loadsPastFailures with
 * the first tab's expected rows.
 */
package com.lorbelix.museum.activity.content;

import static com.lorbelix.museum.AppTestSupport.backend;
import static com.lorbelix.museum.AppTestSupport.texts;
import static com.lorbelix.museum.AppTestSupport.waitFor;
import static com.lorbelix.museum.activity.content.Sections.list;
import static com.lorbelix.museum.activity.content.Sections.loadAll;
import static com.lorbelix.museum.activity.content.Sections.loadsPastFailures;
import static com.lorbelix.museum.activity.content.Sections.opens;
import static com.lorbelix.museum.activity.content.Sections.page;
import static com.lorbelix.museum.activity.content.Sections.pull;
import static com.lorbelix.museum.activity.content.Sections.rowTexts;
import static com.lorbelix.museum.activity.content.Sections.rows;
import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorbelix.museum.R;
import com.lorbelix.museum.component.DDPullToRefreshView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A tab per service category (3050), two items a row from 3001 (paged, pull to refresh); a cell opens 3051. */
@RunWith(RobolectricTestRunner.class)
public class GgfwHomeActivityTest {

	@Test
	public void tabsShowTwoItemsARowPageRefreshAndOpenTheItem() {
		backend();
		GgfwHomeActivity act = Robolectric.buildActivity(GgfwHomeActivity.class).setup().get();
		ViewPager pager = (ViewPager) act.findViewById(R.id.viewPager);
		// The test treats the pager turning visible as the point where the categories have loaded.
		waitFor("the tabs", () -> pager.getVisibility() == View.VISIBLE);
		ViewGroup menu = (ViewGroup) act.findViewById(R.id.layout_menu);
		assertEquals(List.of("便民服务", "交通指南"), texts(menu));

		DDPullToRefreshView services = page(pager, 0);
		ListView list = list(pager, 0);
		loadAll(list);
		List<List<String>> all = List.of(List.of("寄存服务", "轮椅借用"), List.of("语音导览"));
		assertEquals(all, rowTexts(list));
		// Three items fill two rows, so the second row's right half is left invisible rather than
		// removed.
		assertEquals(View.INVISIBLE, rows(list).get(1).findViewById(R.id.rightLayout).getVisibility());
		pull(services);
		// Right after the pull the view must be refreshing, and the wait below ends when page 1
		// has come back.
		assertEquals(DDPullToRefreshView.REFRESH_STATE_REFRESHING, services.getRefreshState());
		waitFor("page 1 again", () -> services.getRefreshState() != DDPullToRefreshView.REFRESH_STATE_REFRESHING);
		loadAll(list);
		assertEquals(all, rowTexts(list));
		// Row 0's right half holds the second item (id 2002), and row 1's left half holds the
		// third (id 2003).
		rows(list).get(0).findViewById(R.id.rightLayout).performClick();
		opens(act, "op=cate&action=render&type=public&id=2002", "轮椅借用");
		rows(list).get(1).findViewById(R.id.leftLayout).performClick();
		opens(act, "op=cate&action=render&type=public&id=2003", "语音导览");

		menu.getChildAt(1).performClick();
		assertEquals(1, pager.getCurrentItem());
		// The second tab holds a single row of two items.
		assertEquals(List.of(List.of("地铁", "公交")), rowTexts(list(pager, 1)));
	}

	@Test
	public void aFailedTabOrPageLoadsLater() throws Exception {
		backend();
		loadsPastFailures(GgfwHomeActivity.class, List.of(List.of("寄存服务", "轮椅借用"), List.of("语音导览")));
	}
}
