/*
 * Tests the booking form of CgyyHomeActivity against the backend stub. Before each test
 * SystemClock is set to real time, because the day list counts from today. One test registers a
 * random mobile through the stub's code and register calls and logs out. The booking button then
 * sends it to LoginActivity; after login it picks a time, requests an SMS code, copies the code
 * from the toast into the form and books. The other test stores a user straight in DataModule and
 * walks a table of bad inputs, reading the tip text after each click.
 */
package com.lorbelix.museum.activity.content;

import static com.lorbelix.museum.AppTestSupport.backend;
import static com.lorbelix.museum.AppTestSupport.follow;
import static com.lorbelix.museum.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lorbelix.museum.R;
import com.lorbelix.museum.activity.mine.LoginActivity;
import com.lorbelix.museum.data.DataModule;
import com.lorbelix.museum.wapi.WAPI;
import com.lorbelix.museum.wapi.bean.UserBean;
import com.minebex.component.wheelview.WheelView;
import com.minebex.utils.HttpHelper;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Booking needs a login, takes day and half day from the wheels, an SMS code and checked fields; the stub books it. */
@RunWith(RobolectricTestRunner.class)
public class CgyyHomeActivityTest {
	/**
	 * A random suffix from 100000 to 999999 gives an 11-digit number starting 13867, so repeated
	 * runs are unlikely to register the same mobile twice.
	 */
	private final String _mobile = "13867" + (100000 + new Random().nextInt(900000));
	private CgyyHomeActivity _act;

	@Before
	public void setUp() throws Exception {
		backend();
		// the day list starts from today's date
		SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
	}

	private void set(int id, String text) {
		((TextView) _act.findViewById(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) _act.findViewById(id)).getText().toString();
	}

	/**
	 * The toast record is reset first, so the wait sees only a toast raised by this click and not
	 * one left from an earlier step.
	 */
	private String toastAfter(int id) {
		ShadowToast.reset();
		_act.findViewById(id).performClick();
		waitFor("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Opens the time popup, turns the wheels (past their ends: they stop at the last item) and presses OK. */
	private void pickTime(int day, int half) {
		_act.findViewById(R.id.layout_subtime).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		View view = popup.getContentView();
		((WheelView) view.findViewById(R.id.leftListView)).setCurrentItem(day);
		((WheelView) view.findViewById(R.id.rightListView)).setCurrentItem(half);
		view.findViewById(R.id.btn_ok).performClick();
		assertFalse(popup.isShowing());
	}

	@Test
	public void loginThenBook() throws Exception {
		DataModule.getInstance().logout();
		JSONObject code = new JSONObject(HttpHelper.http_post(WAPI.WAPI_URL, "op=login&action=getmobilecode&type=1&mobile=" + _mobile));
		// The code request answers with JSON whose d field holds the code. It goes straight into
		// registration, so the account exists before the login screen uses it.
		HttpHelper.http_post(WAPI.WAPI_URL, "op=login&action=register&password=secret1&mobile=" + _mobile + "&code=" + code.getString("d"));

		ActivityController<CgyyHomeActivity> screen = Robolectric.buildActivity(CgyyHomeActivity.class).setup();
		_act = screen.get();
		_act.findViewById(R.id.btn_right).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您还未登录，请登录后预约！", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the dialog button's posted work, so LoginActivity has been started before
		// follow looks for it.
		shadowOf(Looper.getMainLooper()).idle();
		LoginActivity login = follow(_act, LoginActivity.class);
		((TextView) login.findViewById(R.id.et_mobile)).setText(_mobile);
		((TextView) login.findViewById(R.id.et_pwd)).setText("secret1");
		login.findViewById(R.id.btn_login).performClick();
		// Login completes asynchronously; booking continues on the original screen only after the
		// login screen has finished.
		waitFor("the login", login::isFinishing);

		// The far end gives day 30 from today in the afternoon, and positions 0 and 0 give
		// tomorrow morning. The day wheel therefore covers today+1 through today+30.
		pickTime(99, 9);
		assertEquals(LocalDate.now().plusDays(30) + " 下午", text(R.id.subTimeTextView));
		pickTime(0, 0);
		assertEquals(LocalDate.now().plusDays(1) + " 上午", text(R.id.subTimeTextView));

		set(R.id.et_num, "5");
		set(R.id.et_contact, "张三");
		set(R.id.et_mobile, _mobile);
		String sent = toastAfter(R.id.btn_verify);
		assertTrue(sent, sent.startsWith("验证码已发送："));
		// After a send the button is disabled and shows a countdown number, which must still be
		// above 50 when read.
		assertFalse(_act.findViewById(R.id.btn_verify).isEnabled());
		assertTrue(Integer.parseInt(text(R.id.btn_verify)) > 50);
		set(R.id.et_verify, sent.substring(sent.indexOf('：') + 1));
		assertTrue(toastAfter(R.id.btn_right).startsWith("预约成功"));
		assertTrue(_act.isFinishing());
		// Pausing and stopping the screen halts the running countdown so it does not outlive the
		// test.
		screen.pause().stop(); // ends the countdown
	}

	@Test
	public void checksEveryFieldAndTheCode() {
		// The user is stored directly, so the booking button goes to field checks instead of the
		// login dialog.
		DataModule.getInstance().saveLoginedUserInfo(new Gson().fromJson("{\"uid\":1,\"mobile\":\"" + _mobile + "\"}", UserBean.class));
		_act = Robolectric.buildActivity(CgyyHomeActivity.class).setup().get();
		_act.findViewById(R.id.btn_right).performClick();
		assertEquals("请选择预约时间！", text(R.id.tipsTextView));
		pickTime(3, 1);

		// Each row sets all four fields, so only one field is wrong per row. 4 and 51 fall outside
		// 5 to 50, and 99999999999, too large for an int, still gets the range tip rather than the
		// number tip.
		String[][] cases = { // count, contact, mobile, code -> tip
				{ "abc", "张三", _mobile, "1", "请输入正确的预约人数！" },
				{ "4", "张三", _mobile, "1", "预约人数限制在5~50人！" },
				{ "51", "张三", _mobile, "1", "预约人数限制在5~50人！" },
				{ "99999999999", "张三", _mobile, "1", "预约人数限制在5~50人！" },
				{ "50", " ", _mobile, "1", "请输入联系人姓名！" },
				{ "50", "张三", "", "1", "请输入联系手机号！" },
				{ "50", "张三", "2386700000", "1", "手机号码格式不正确！" },
				{ "50", "张三", _mobile, "", "请输入短信验证码！" } };
		for (String[] c : cases) {
			set(R.id.et_num, c[0]);
			set(R.id.et_contact, c[1]);
			set(R.id.et_mobile, c[2]);
			set(R.id.et_verify, c[3]);
			_act.findViewById(R.id.btn_right).performClick();
			assertEquals(c[0] + "/" + c[1] + "/" + c[2], c[4], text(R.id.tipsTextView));
		}
		set(R.id.et_verify, "abcdef");
		// With every field valid, a wrong code reaches the stub, comes back as a toast, and the
		// screen stays open.
		assertEquals("验证码错误", toastAfter(R.id.btn_right));
		assertFalse(_act.isFinishing());

		set(R.id.et_mobile, "");
		_act.findViewById(R.id.btn_verify).performClick();
		assertEquals("请输入手机号！", text(R.id.tipsTextView));
		set(R.id.et_mobile, "1386700000");
		_act.findViewById(R.id.btn_verify).performClick();
		assertEquals("请输入正确的手机号！", text(R.id.tipsTextView));
	}
}
