/*
 * Drives AlexBannerView under Robolectric through the delegate made by banners, its pager and its
 * indicator. Each test builds a banner and puts it in an activity window, then idles the main
 * looper so that queued attach and layout work runs. The tests check the dot colours, the banner
 * index, click reporting and a delegate set after layout. They also check how a touch cancel and
 * leaving the window start or stop the timed page turn. Every test ends with a finger down or a
 * removal from the window, which stops the turn.
 */
package com.minebex.component;

import static com.lorbelix.museum.AppTestSupport.dots;
import static com.lorbelix.museum.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.minebex.component.AlexBannerView.AlexBannerView;
import com.minebex.component.AlexBannerView.AlexBannerViewDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The banner's dots, page selection and click (AlexPageIndicatorView is tested as ZJNB uses it). */
@RunWith(RobolectricTestRunner.class)
public class AlexBannerViewTest {

	@Test
	public void bannerDotsFollowThePageAndClickReportsIt() {
		Context ctx = RuntimeEnvironment.getApplication();
		// Filled by the delegate's didBannerClicked, in click order.
		final List<Integer> clicked = new ArrayList<Integer>();
		AlexBannerView banner = new AlexBannerView(ctx);
		// The delegate is set before the banner is shown; the second test checks the opposite
		// order.
		banner.setDelegate(banners(3, clicked));
		// shown in a window, where the pager makes its pages
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(banner);
		// Runs the work that the attach posted, so the pager has made its pages before its
		// children are read.
		shadowOf(Looper.getMainLooper()).idle();
		// a finger down stops the auto turn (a timer thread) for the rest of the test
		banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Reads the banner's layout by position: child 0 is the pager, and child 1 holds the
		// indicator as its second child. A different child order makes these casts fail.
		ViewPager pager = (ViewPager) banner.getChildAt(0);
		View indicator = ((ViewGroup) banner.getChildAt(1)).getChildAt(1);
		// The list holds one ARGB int per dot, so three banners give three entries.
		List<Integer> before = dots(indicator);
		assertEquals(3, before.size());
		// On page 0 the first dot has the selected colour 0xffbd0000 and the others 0xffffffff.
		assertEquals(0xffbd0000, (int) before.get(0));
		assertEquals(0xffffffff, (int) before.get(1));

		// Steps one page without animation, so the selection lands in the next idle rather than
		// over a scroll.
		pager.setCurrentItem(pager.getCurrentItem() + 1, false);
		shadowOf(Looper.getMainLooper()).idle();
		List<Integer> after = dots(indicator);
		assertEquals(0xffffffff, (int) after.get(0));
		assertEquals(0xffbd0000, (int) after.get(1));
		// Banner index 1 after one step from banner 0; the pager item itself is 301, since the
		// other tests show it starts at 300.
		assertEquals(1, banner.getCurrentBannerIndex());
		// Clicks only the child whose tag equals the current item, because the pager also keeps
		// neighbouring pages as children. A child with no tag would throw here.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getTag().equals(pager.getCurrentItem())) {
				pager.getChildAt(i).performClick();
			}
		}
		// The delegate gets the banner index 1, not the pager item.
		assertEquals(List.of(1), clicked);
	}

	/** A delegate with the given number of banners, which records the clicked ones. */
	private static AlexBannerViewDelegate banners(final int count, final List<Integer> clicked) {
		return new AlexBannerViewDelegate() {
			public int getBannerCount() {
				return count;
			}

			public Map<String, String> getBannerInfo(int i) {
				Map<String, String> m = new HashMap<String, String>();
				// Urls count from 1 (index 0 gives z101.png), while titles use the raw index
				// ("banner 0").
				m.put(AlexBannerView.BANNERINFO_IMAGE, "http://img.example/uploadfile/z10" + (i + 1) + ".png");
				m.put(AlexBannerView.BANNERINFO_TITLE, "banner " + i);
				return m;
			}

			// No image is loaded; the tests look only at tags, dots and the pager item.
			public void doLoadImage(String url, ImageView view) {
			}

			public void didBannerClicked(int i) {
				clicked.add(i);
			}
		};
	}

	@Test
	public void bannerLaidOutBeforeItsDelegateMakesNoPagesUntilItHasBanners() {
		AlexBannerView banner = new AlexBannerView(RuntimeEnvironment.getApplication());
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(banner);
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) banner.getChildAt(0);
		// With no delegate yet, the laid-out pager has no page children.
		assertEquals(0, pager.getChildCount());

		// Setting the delegate after attach has to build the pages, and the idle runs that work.
		banner.setDelegate(banners(3, new ArrayList<Integer>()));
		shadowOf(Looper.getMainLooper()).idle();
		// Stops the timed turn so that the item can't leave 300 while the asserts run.
		banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// With 3 banners, item 300 shows banner 0.
		assertEquals(300, pager.getCurrentItem());
		assertEquals(0, banner.getCurrentBannerIndex());
		assertTrue(pager.getChildCount() > 0);
	}

	@Test
	public void cancelledGestureResumesTheAutoTurn() {
		AlexBannerView banner = new AlexBannerView(RuntimeEnvironment.getApplication());
		banner.setDelegate(banners(3, new ArrayList<Integer>()));
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(banner);
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) banner.getChildAt(0);
		// a scrolling parent takes the gesture over, so the banner gets a cancel, not a lift
		banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// A cancel, unlike the down before it, must restart the turn; otherwise the item stays at
		// 300 and the wait below fails.
		banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
		waitFor("the next banner", () -> pager.getCurrentItem() == 301);
		// A finger down again stops the turn before the test ends.
		banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	@Test
	public void detachedBannerStopsTurningAndResumesWhenAttachedAgain() throws InterruptedException {
		AlexBannerView banner = new AlexBannerView(RuntimeEnvironment.getApplication());
		banner.setDelegate(banners(3, new ArrayList<Integer>()));
		FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(root);
		root.addView(banner);
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) banner.getChildAt(0);
		// the screen closes: the banner leaves its window, and past the 3 s turn nothing moves
		root.removeView(banner);
		// Sleeps 3.5 s, past one 3 s turn, then idles the looper so that any posted turn would
		// run; the item still at 300 shows that detaching stopped the turn.
		Thread.sleep(3500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(300, pager.getCurrentItem());

		root.addView(banner);
		// Attaching again restarts the turn, which moves the pager from 300 to 301.
		waitFor("the next banner", () -> pager.getCurrentItem() == 301);
		// Removing the banner stops the turn again before the test ends.
		root.removeView(banner);
	}
}
