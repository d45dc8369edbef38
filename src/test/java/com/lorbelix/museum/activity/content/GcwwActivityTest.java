/*
 * Drives the relic section. The home screen fills a top image and two columns of type cells, and
 * each cell click starts the list with that cell's title and categoryId. The list then pages to
 * its end, shows stars by grade and opens a relic page. The second test fails a page through
 * apiDown and expects the list to catch up once it is closed.
 */
package com.lorbelix.museum.activity.content;

import static com.lorbelix.museum.AppTestSupport.apiDown;
import static com.lorbelix.museum.AppTestSupport.backend;
import static com.lorbelix.museum.AppTestSupport.follow;
import static com.lorbelix.museum.AppTestSupport.texts;
import static com.lorbelix.museum.AppTestSupport.waitFor;
import static com.lorbelix.museum.activity.content.Sections.failsToLoadMore;
import static com.lorbelix.museum.activity.content.Sections.loadAll;
import static com.lorbelix.museum.activity.content.Sections.opens;
import static com.lorbelix.museum.activity.content.Sections.rowTexts;
import static com.lorbelix.museum.activity.content.Sections.rows;
import static com.lorbelix.museum.activity.content.Sections.showsImage;
import static com.lorbelix.museum.activity.content.Sections.stars;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbelix.museum.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The relic types (3070) as a top image and columns, each opening its list (3071: paged, stars); a row opens 3072. */
@RunWith(RobolectricTestRunner.class)
public class GcwwActivityTest {

	@Test
	public void typesOpenTheirListWhichPagesShowsStarsAndOpensRelics() {
		backend();
		GcwwHomeActivity home = Robolectric.buildActivity(GcwwHomeActivity.class).setup().get();
		ImageView top = (ImageView) home.findViewById(R.id.topImageView);
		ViewGroup left = (ViewGroup) home.findViewById(R.id.leftLinearLayout);
		showsImage(top, "t31.png");
		ViewGroup right = (ViewGroup) home.findViewById(R.id.rightLinearLayout);
		// The cells arrive after the top image, so the test waits for the exact counts (two on the
		// left, one on the right) before reading the columns.
		waitFor("the other types", () -> left.getChildCount() == 2 && right.getChildCount() == 1);
		assertEquals(List.of("玉石器"), texts(right.getChildAt(0)));
		assertEquals(List.of("书画"), texts(left.getChildAt(1)));
		View cell = left.getChildAt(0);
		assertEquals(List.of("陶瓷器"), texts(cell));
		showsImage((ImageView) cell.findViewById(R.id.imgView), "t32.png");
		cell.performClick();
		// The click's intent is read back from the home screen's shadow, and its extras must carry
		// the cell's title and id 32.
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(GcwwListActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("陶瓷器", intent.getStringExtra("title"));
		assertEquals(32, intent.getIntExtra("categoryId", 0));

		// The top image starts the list for its own type, and follow yields that list screen,
		// whose title bar shows the type's name.
		top.performClick();
		GcwwListActivity list = follow(home, GcwwListActivity.class);
		assertEquals("青铜器", ((TextView) list.findViewById(R.id.title_center_txt)).getText().toString());
		ListView listView = (ListView) list.findViewById(R.id.listView);
		loadAll(listView);
		assertEquals(List.of(List.of("翔鹭纹铜鼓", "一级文物"), List.of("铜凤灯", "一级文物"), List.of("铜提梁壶", "二级文物"),
				List.of("铜釜", "三级文物"), List.of("铜镜", "一般文物")), rowTexts(listView));
		// Star counts are collected in row order; the five grades give 5, 4, 3, 2 and 0, so the
		// lowest grade shows no star on.
		List<Integer> stars = new ArrayList<Integer>();
		for (View row : rows(listView)) {
			stars.add(stars(row));
		}
		assertEquals(List.of(5, 4, 3, 2, 0), stars);
		View row = rows(listView).get(0);
		showsImage((ImageView) row.findViewById(R.id.imgView), "r3001.png");
		// Position 0 is the first relic, which must start the render page for relic id 3001.
		listView.performItemClick(row, 0, 0);
		opens(list, "op=cate&action=render&type=relic&id=3001", "翔鹭纹铜鼓");
	}

	@Test
	public void aFailedPageLoadsLater() throws Exception {
		backend();
		// With apiDown(1, 2) open, the test expects the first page to load and a later page
		// request to fail with the network toast.
		AutoCloseable down = apiDown(1, 2);
		GcwwListActivity list = Robolectric.buildActivity(GcwwListActivity.class, new Intent().putExtra("categoryId", 31)).setup().get();
		ListView listView = (ListView) list.findViewById(R.id.listView);
		failsToLoadMore(listView);
		// Once apiDown is closed, scrolling to the footer again must fetch the failed page and the
		// rest, ending with all five rows.
		down.close();
		loadAll(listView);
		assertEquals(5, rows(listView).size());
	}
}
