/*
 * Checks the introduction pager: once its adapter is set it holds three pages. Moving to each page
 * lights that page's dot while the others stay grey, and shows the page's name and picture. A tap
 * on a page starts its renderBycid page.
 */
package com.lorbelix.museum.activity.content;

import static com.lorbelix.museum.AppTestSupport.backend;
import static com.lorbelix.museum.AppTestSupport.dots;
import static com.lorbelix.museum.AppTestSupport.texts;
import static com.lorbelix.museum.AppTestSupport.waitFor;
import static com.lorbelix.museum.activity.content.Sections.opens;
import static com.lorbelix.museum.activity.content.Sections.showsImage;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.lorbelix.museum.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The pages of 3010 with their dots; a tap opens the page's renderBycid page (3011). */
@RunWith(RobolectricTestRunner.class)
public class ZjnbHomeActivityTest {

	@Test
	public void pagesShowTheStubsItemsWithDotsAndOpenTheirPage() {
		backend();
		ZjnbHomeActivity act = Robolectric.buildActivity(ZjnbHomeActivity.class).setup().get();
		ViewPager pager = (ViewPager) act.findViewById(R.id.viewPager);
		View indicator = act.findViewById(R.id.pageIndicatorView);
		// The test treats a non-null adapter as the sign that the pages have loaded.
		waitFor("the pages", () -> pager.getAdapter() != null);
		assertEquals(3, pager.getAdapter().getCount());
		String[] names = { "南博概况", "历史沿革", "参观须知" };
		for (int i = 0; i < 3; i++) {
			pager.setCurrentItem(i, false);
			// Idling the main looper lets the page change reach the indicator before its dot
			// colours are read.
			shadowOf(Looper.getMainLooper()).idle();
			List<Integer> expected = new ArrayList<Integer>(List.of(0xffb8b5b0, 0xffb8b5b0, 0xffb8b5b0));
			expected.set(i, 0xffa47f55);
			assertEquals(expected, dots(indicator));
			// Each page's tagged frame sits inside the page view, so its parent gives the whole
			// page for the text and image checks.
			View frame = pager.findViewWithTag(i);
			View page = (View) frame.getParent();
			assertEquals(List.of(names[i]), texts(page));
			showsImage(page.findViewById(R.id.imgView), "z10" + (i + 1) + ".png");
		}
		pager.findViewWithTag(1).performClick();
		opens(act, "op=cate&action=renderBycid&id=102", "历史沿革");
	}
}
