/*
 * Checks where the launcher leads, with the backend stub started before each test and settled
 * after it. On a first run the launcher must finish and open IntroduceActivity. Its four-page
 * pager is moved to the last page, and clicking the pager children that have click listeners must
 * finish the intro, open MainActivity and clear the first-run flag. The later-run test clears the
 * flag itself and expects the launcher to go straight to MainActivity.
 */
package com.lorbelix.museum.activity;

import static com.lorbelix.museum.AppTestSupport.backend;
import static com.lorbelix.museum.AppTestSupport.settle;
import static com.lorbelix.museum.AppTestSupport.follow;
import static com.lorbelix.museum.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;

import com.lorbelix.museum.R;
import com.lorbelix.museum.data.DataModule;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher opens the intro on the first run, whose last page opens the home screen; later runs go home. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@After
	public void tearDown() {
		settle();
	}

	@Before
	public void setUp() {
		backend();
	}

	@Test
	public void firstRunShowsIntroThenHome() {
		assertTrue(DataModule.isAppFirstRunning());
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// The launcher finishes only after its initialization completes asynchronously, so the
		// test polls isFinishing before reading what it started.
		waitFor("the initialize task", start::isFinishing);
		IntroduceActivity intro = follow(start, IntroduceActivity.class);

		ViewPager pager = (ViewPager) intro.findViewById(R.id.viewPager);
		assertEquals(4, pager.getAdapter().getCount());
		// false jumps without a scroll animation. Idling lets the pager lay out the children for
		// page index 3 before their listeners are inspected.
		pager.setCurrentItem(3, false);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// only the last page listens for taps
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).hasOnClickListeners()) {
				pager.getChildAt(i).performClick();
			}
		}
		assertTrue(intro.isFinishing());
		follow(intro, MainActivity.class);
		assertFalse(DataModule.isAppFirstRunning());
	}

	@Test
	public void laterRunGoesHome() {
		DataModule.setAppFirstRunning(false);
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		waitFor("the initialize task", start::isFinishing);
		follow(start, MainActivity.class);
	}
}
