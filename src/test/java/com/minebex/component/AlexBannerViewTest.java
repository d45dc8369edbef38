package com.minebex.component;

import static com.lorbelix.museum.AppTestSupport.dots;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

/** J15: the banner's dots, page selection and click (AlexPageIndicatorView is tested as ZJNB uses it). */
@RunWith(RobolectricTestRunner.class)
public class AlexBannerViewTest {

	@Test
	public void bannerDotsFollowThePageAndClickReportsIt() {
		Context ctx = RuntimeEnvironment.getApplication();
		final List<Integer> clicked = new ArrayList<Integer>();
		AlexBannerView banner = new AlexBannerView(ctx);
		banner.setDelegate(new AlexBannerViewDelegate() {
			public int getBannerCount() {
				return 3;
			}

			public Map<String, String> getBannerInfo(int i) {
				Map<String, String> m = new HashMap<String, String>();
				m.put(AlexBannerView.BANNERINFO_IMAGE, "http://img.example/uploadfile/z10" + (i + 1) + ".png");
				m.put(AlexBannerView.BANNERINFO_TITLE, "banner " + i);
				return m;
			}

			public void doLoadImage(String url, ImageView view) {
			}

			public void didBannerClicked(int i) {
				clicked.add(i);
			}
		});
		// a finger down stops the auto turn (a timer thread) for the rest of the test
		banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// shown in a window, where the pager makes its pages
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(banner);
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) banner.getChildAt(0);
		View indicator = ((ViewGroup) banner.getChildAt(1)).getChildAt(1);
		List<Integer> before = dots(indicator);
		assertEquals(3, before.size());
		assertEquals(0xffbd0000, (int) before.get(0));
		assertEquals(0xffffffff, (int) before.get(1));

		pager.setCurrentItem(pager.getCurrentItem() + 1, false);
		shadowOf(Looper.getMainLooper()).idle();
		List<Integer> after = dots(indicator);
		assertEquals(0xffffffff, (int) after.get(0));
		assertEquals(0xffbd0000, (int) after.get(1));
		assertEquals(1, banner.getCurrentBannerIndex());
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getTag().equals(pager.getCurrentItem())) {
				pager.getChildAt(i).performClick();
			}
		}
		assertEquals(List.of(1), clicked);
	}
}
