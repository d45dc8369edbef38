/*
 * Tests the news section, with one menu entry and one pager page per category. The first page is
 * paged to its end and then refreshed by a pull without gaining or losing rows, and a row of the
 * second tab starts its news page. The second test passes the same NEWS rows to
 * Sections.loadsPastFailures.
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

/** A tab per news category (3020), lists of 3001 paged at the footer and refreshed by a pull, rows open 3021. */
@RunWith(RobolectricTestRunner.class)
public class ZxggHomeActivityTest {
	/**
	 * The first tab's five rows in list order, each a title with its date; both tests compare
	 * against this list.
	 */
	private static final List<List<String>> NEWS = List.of(List.of("南博新馆开放", "2024-05-01"), List.of("青铜器特展开幕", "2024-05-08"),
			List.of("国际博物馆日活动", "2024-05-18"), List.of("暑期研学招募", "2024-06-20"), List.of("志愿者表彰大会", "2024-07-02"));

	@Test
	public void tabsListPagesRefreshAndOpenTheNews() {
		backend();
		ZxggHomeActivity act = Robolectric.buildActivity(ZxggHomeActivity.class).setup().get();
		ViewPager pager = (ViewPager) act.findViewById(R.id.viewPager);
		waitFor("the tabs", () -> pager.getVisibility() == View.VISIBLE);
		ViewGroup menu = (ViewGroup) act.findViewById(R.id.layout_menu);
		assertEquals(List.of("新闻动态", "通知公告"), texts(menu));

		DDPullToRefreshView news = page(pager, 0);
		ListView list = list(pager, 0);
		// loadAll selects the footer until every page has loaded, so all five rows are present
		// before the comparison.
		loadAll(list);
		List<List<String>> all = NEWS;
		assertEquals(all, rowTexts(list));

		pull(news);
		// The pull must put the view straight into the refreshing state, and the wait then ends
		// when page 1 is back.
		assertEquals(DDPullToRefreshView.REFRESH_STATE_REFRESHING, news.getRefreshState());
		waitFor("page 1 again", () -> news.getRefreshState() != DDPullToRefreshView.REFRESH_STATE_REFRESHING);
		loadAll(list);
		// After the refresh and a new full load the rows equal NEWS again, so page 1 was replaced
		// rather than appended.
		assertEquals(all, rowTexts(list));

		menu.getChildAt(1).performClick();
		assertEquals(1, pager.getCurrentItem());
		ListView notices = list(pager, 1);
		assertEquals(List.of(List.of("国庆开放时间调整", "2024-09-25"), List.of("三号展厅闭馆维护", "2024-10-10")), rowTexts(notices));
		// Position 1 is the second notice, id 1007.
		notices.performItemClick(rows(notices).get(1), 1, 0);
		opens(act, "op=cate&action=render&type=news&id=1007", "三号展厅闭馆维护");
	}

	@Test
	public void aFailedTabOrPageLoadsLater() throws Exception {
		backend();
		loadsPastFailures(ZxggHomeActivity.class, NEWS);
	}
}
