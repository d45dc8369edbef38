/*
 * Tests the message board. The list pages until its footer reads the all-loaded text, shows each
 * contact's mobile masked in the row header, and shows any reply after the message. The add screen
 * checks its fields one by one and posts the message, after which a pull to refresh puts it on
 * top. The second test fails a page and then a refresh through apiDown, and still expects the same
 * total.
 */
package com.lorbelix.museum.activity.content;

import static com.lorbelix.museum.AppTestSupport.apiDown;
import static com.lorbelix.museum.AppTestSupport.backend;
import static com.lorbelix.museum.AppTestSupport.follow;
import static com.lorbelix.museum.AppTestSupport.texts;
import static com.lorbelix.museum.AppTestSupport.waitFor;
import static com.lorbelix.museum.activity.content.Sections.failsToLoadMore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbelix.museum.R;
import com.lorbelix.museum.component.DDPullToRefreshView;
import com.lorbelix.museum.wapi.WAPI;
import com.minebex.utils.HttpHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The message list (paged, pull to refresh, masked mobiles, replies) and adding a message. */
@RunWith(RobolectricTestRunner.class)
public class HdjlTest {

	@Before
	public void setUp() {
		backend();
	}

	/** The texts of every row the list's adapter holds, row by row. */
	private static List<List<String>> rows(ListView list) {
		// The list wraps its adapter for header and footer views, so counting on the wrapped
		// adapter yields message rows only, without the load-more footer.
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		List<List<String>> rows = new ArrayList<List<String>>();
		for (int i = 0; i < adapter.getWrappedAdapter().getCount(); i++) {
			rows.add(texts(adapter.getWrappedAdapter().getView(i, null, list)));
		}
		return rows;
	}

	private static void set(AddMessageActivity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static String more(ListView list) {
		return ((TextView) list.findViewById(R.id.pull_to_load_text)).getText().toString();
	}

	/** Scrolls to the list end until the last page came back empty. */
	private static List<List<String>> loadAll(ListView list) {
		waitFor("the last page", () -> {
			// Selecting the last position brings the footer into view; each poll repeats this
			// until the footer text shows that everything is loaded.
			list.setSelection(list.getCount() - 1);
			return more(list).equals("已全部加载");
		});
		return rows(list);
	}

	@Test
	public void listsPagesRefreshesAndAdds() {
		// the host adds one message, so that with the seeds page 1 is full and the app's message goes to page 2
		HttpHelper.http_post(WAPI.WAPI_URL, "op=usercomment&action=addUserComment&c=几点闭馆？&u=王五&m=13869000000");
		HdjlListActivity act = Robolectric.buildActivity(HdjlListActivity.class).setup().get();
		ListView list = (ListView) act.findViewById(R.id.listView);
		List<List<String>> before = loadAll(list);
		assertTrue(before.size() >= 4); // a full first page: the message added below goes past it
		assertTrue(before.contains(Arrays.asList("用户137****3333留言：", "2024-05-09 20:45", "希望增加夜场。")));
		// The last row is the oldest seeded message, and its reply date and text follow the
		// message, giving five texts instead of three.
		assertEquals(Arrays.asList("用户138****1111留言：", "2024-05-02 10:00", "周一开放吗？", "2024-05-02 15:30", "周一闭馆，节假日除外。"),
				before.get(before.size() - 1));

		act.findViewById(R.id.btn_right).performClick();
		AddMessageActivity add = follow(act, AddMessageActivity.class);
		// The random number keeps the content unique between runs, and the &, = and % characters
		// must come back unchanged in the refreshed row.
		String content = "留言&" + new Random().nextInt(1000000) + "=100%";
		// Each case fixes one field at a time: content, then a contact of 1 or 21 characters, then
		// an empty mobile, then a ten-digit one. The last case is valid and must leave the tip
		// empty.
		String[][] cases = { // content, contact, mobile -> tip
				{ " ", "李四", "13869000001", "请输入留言内容！" },
				{ content, "李", "13869000001", "请输入2~20个字符的联系人名称！" },
				{ content, "李四李四李四李四李四李四李四李四李四李四李", "13869000001", "请输入2~20个字符的联系人名称！" },
				{ content, "李四", "", "请输入联系手机号！" },
				{ content, "李四", "1386900000", "手机号格式不正确！" },
				{ content, "李四", "13869000001", "" } };
		for (String[] c : cases) {
			set(add, R.id.et_content, c[0]);
			set(add, R.id.et_contact, c[1]);
			set(add, R.id.et_mobile, c[2]);
			add.findViewById(R.id.btn_right).performClick();
			assertEquals(c[1] + "/" + c[2], c[3], ((TextView) add.findViewById(R.id.tipsTextView)).getText().toString());
		}
		// The valid case posts the message, and the wait ends when the add screen finishes.
		waitFor("the message sent", add::isFinishing);
		assertEquals("留言成功", ShadowToast.getTextOfLatestToast());

		DDPullToRefreshView pull = (DDPullToRefreshView) act.findViewById(R.id.refreshViewContainer);
		pull.headerRefreshing();
		assertTrue(pull.isLoading());
		waitFor("the refresh", () -> !pull.isLoading());
		List<String> first = rows(list).get(0);
		// As the newest message it heads page 1 after the refresh, with its mobile masked as
		// 138****0001.
		assertEquals("用户138****0001留言：", first.get(0));
		assertEquals(content, first.get(2));
		assertEquals(before.size() + 1, loadAll(list).size());
	}

	@Test
	public void aFailedPageOrRefreshLoadsLater() throws Exception {
		// With apiDown(1, 2) open, the test expects the first page to load and the next page to
		// fail with the network toast.
		AutoCloseable down = apiDown(1, 2);
		HdjlListActivity act = Robolectric.buildActivity(HdjlListActivity.class).setup().get();
		ListView list = (ListView) act.findViewById(R.id.listView);
		failsToLoadMore(list);
		down.close();
		int all = loadAll(list).size();
		DDPullToRefreshView pull = (DDPullToRefreshView) act.findViewById(R.id.refreshViewContainer);
		// Here the refresh itself is expected to fail, and the wait only needs loading to stop.
		down = apiDown(0, 1);
		pull.headerRefreshing();
		waitFor("the failed refresh", () -> !pull.isLoading());
		down.close();
		pull.headerRefreshing();
		waitFor("the refresh", () -> !pull.isLoading());
		// After a failed refresh and then a good one, the list must page back to the same total as
		// before.
		assertEquals(all, loadAll(list).size());
	}
}
