/*
 * Tests the account screens against backend(). The first test registers a fresh mobile, resets its
 * password, logs in with the new password, logs out and opens the about page. The second feeds bad
 * input to login, reset and register, checking each tip or toast, then registers and logs in with
 * a password full of form characters. Each test starts logged out.
 */
package com.lorbelix.museum.activity.mine;

import static com.lorbelix.museum.AppTestSupport.backend;
import static com.lorbelix.museum.AppTestSupport.follow;
import static com.lorbelix.museum.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.lorbelix.museum.R;
import com.lorbelix.museum.activity.WebViewActivity;
import com.lorbelix.museum.data.DataModule;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Personal centre, login, register and reset password through the stub. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * A random mobile per test instance keeps runs apart; 100000 + nextInt(900000) always has six
	 * digits, so 13868 followed by 123456 gives 13868123456.
	 */
	private final String _mobile = "13868" + (100000 + new Random().nextInt(900000));

	@Before
	public void setUp() {
		backend();
		// Logging out here makes every test start on the logged-out personal centre.
		DataModule.getInstance().logout();
	}

	private static void set(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Resetting the toasts first means the wait sees the toast from this click, not an older one.
	 */
	private static String toastAfter(Activity a, int id) {
		ShadowToast.reset();
		a.findViewById(id).performClick();
		waitFor("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Asks for an SMS code; the button counts down; returns the code the SMS stand-in put in the message. */
	private static String requestCode(Activity a) {
		String sent = toastAfter(a, R.id.btn_verify);
		assertTrue(sent, sent.startsWith("验证码已发送："));
		assertFalse(a.findViewById(R.id.btn_verify).isEnabled());
		// The button's text is a number counting down; a value above 50 right after the request
		// shows the countdown has just started.
		assertTrue(Integer.parseInt(text(a, R.id.btn_verify)) > 50);
		// The code follows the full-width colon of the toast, so the substring after it is the
		// code alone.
		return sent.substring(sent.indexOf('：') + 1);
	}

	/**
	 * Builds and sets up the screen from the intent the other screen started, so its extras reach
	 * the new screen.
	 */
	private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	private static void login(LoginActivity login, String mobile, String pwd) {
		set(login, R.id.et_mobile, mobile);
		set(login, R.id.et_pwd, pwd);
		assertEquals("登录成功！", toastAfter(login, R.id.btn_login));
		assertTrue(login.isFinishing());
	}

	@Test
	public void registerResetLoginLogout() {
		ActivityController<MineActivity> mineScreen = Robolectric.buildActivity(MineActivity.class).setup();
		MineActivity mine = mineScreen.get();
		assertEquals("未登录", text(mine, R.id.tv_user));
		assertEquals("登录", text(mine, R.id.btn_login));
		mine.findViewById(R.id.btn_login).performClick();
		LoginActivity login = follow(mine, LoginActivity.class);

		login.findViewById(R.id.btn_register).performClick();
		ActivityController<RegisterActivity> registerScreen = open(login, RegisterActivity.class);
		RegisterActivity register = registerScreen.get();
		set(register, R.id.et_mobile, _mobile);
		set(register, R.id.et_verify, requestCode(register));
		set(register, R.id.et_pwd, "secret1");
		set(register, R.id.et_pwd1, "secret1");
		assertEquals("注册成功！", toastAfter(register, R.id.btn_register));
		assertTrue(register.isFinishing());
		// Pausing and stopping the finished register screen leaves login in front for the next
		// step.
		registerScreen.pause().stop();

		login.findViewById(R.id.btn_forget).performClick();
		ActivityController<ResetPwdActivity> resetScreen = open(login, ResetPwdActivity.class);
		ResetPwdActivity reset = resetScreen.get();
		set(reset, R.id.et_mobile, _mobile);
		set(reset, R.id.et_verify, requestCode(reset));
		String done = toastAfter(reset, R.id.btn_right);
		assertTrue(done, done.startsWith("密码已重置，新密码："));
		assertTrue(reset.isFinishing());
		resetScreen.pause().stop();

		// The reset toast carries the new password after its colon, and logging in with it shows
		// that the reset took effect.
		login(login, _mobile, done.substring(done.indexOf('：') + 1));
		assertEquals(_mobile, DataModule.getInstance().getLoginedUserInfo().getMobile());
		// Pausing and resuming the personal centre is expected to show the logged-in mobile and
		// the logout text.
		mineScreen.pause().resume();
		assertEquals(_mobile, text(mine, R.id.tv_user));
		assertEquals("退出登录", text(mine, R.id.btn_login));
		// While logged in, the same button logs out and returns the screen to its logged-out
		// texts.
		mine.findViewById(R.id.btn_login).performClick();
		assertEquals("未登录", text(mine, R.id.tv_user));
		assertFalse(DataModule.getInstance().isLogined());

		mine.findViewById(R.id.btn_about).performClick();
		WebViewActivity about = follow(mine, WebViewActivity.class);
		assertEquals("http://backend.example/api.php?op=cate&action=render&type=about", about.getIntent().getStringExtra("content"));
	}

	@Test
	public void refusesBadInput() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Each case breaks one rule: an empty mobile, a ten-digit number starting with 2, then an
		// empty password.
		String[][] logins = { { "", "x", "请输入手机号！" }, { "2386800000", "x", "请输入正确的手机号！" }, { _mobile, "", "请输入密码！" } };
		for (String[] c : logins) {
			set(login, R.id.et_mobile, c[0]);
			set(login, R.id.et_pwd, c[1]);
			login.findViewById(R.id.btn_login).performClick();
			assertEquals(c[2], text(login, R.id.tipsTextView));
		}
		set(login, R.id.et_pwd, "secret1");
		// With valid fields the request reaches the backend, which answers that the fresh mobile
		// is not registered.
		assertEquals("该手机号未注册", toastAfter(login, R.id.btn_login));

		ActivityController<ResetPwdActivity> resetScreen = Robolectric.buildActivity(ResetPwdActivity.class).setup();
		set(resetScreen.get(), R.id.et_mobile, _mobile);
		assertEquals("该手机号未注册", toastAfter(resetScreen.get(), R.id.btn_verify));
		// A refused code request leaves the verify button enabled, unlike the countdown after a
		// sent code.
		assertTrue(resetScreen.get().findViewById(R.id.btn_verify).isEnabled());

		ActivityController<RegisterActivity> registerScreen = Robolectric.buildActivity(RegisterActivity.class).setup();
		RegisterActivity register = registerScreen.get();
		set(register, R.id.et_mobile, _mobile);
		String code = requestCode(register);
		String[][] registers = { { "12345", "12345", "请输入6~20位密码！" }, { "secret1", "secret2", "两次输入的密码不一致！" } };
		for (String[] c : registers) {
			set(register, R.id.et_verify, code);
			set(register, R.id.et_pwd, c[0]);
			set(register, R.id.et_pwd1, c[1]);
			register.findViewById(R.id.btn_register).performClick();
			assertEquals(c[2], text(register, R.id.tipsTextView));
		}
		set(register, R.id.et_pwd, "secret&1=%");
		set(register, R.id.et_pwd1, "secret&1=%");
		set(register, R.id.et_verify, "abcdef");
		// A wrong code is refused by the backend, and the real code then registers the mobile.
		assertEquals("验证码错误", toastAfter(register, R.id.btn_register));
		set(register, R.id.et_verify, code);
		assertEquals("注册成功！", toastAfter(register, R.id.btn_register));
		registerScreen.pause().stop();
		// the password goes to the server whole, form characters and all
		set(login, R.id.et_pwd, "secret");
		// A prefix of the real password fails and the whole one logs in, so every character
		// reached the backend.
		assertEquals("密码错误", toastAfter(login, R.id.btn_login));
		login(login, _mobile, "secret&1=%");

		registerScreen = Robolectric.buildActivity(RegisterActivity.class).setup();
		set(registerScreen.get(), R.id.et_mobile, _mobile);
		// Asking for a code for a mobile that is already registered is refused with a toast.
		assertEquals("该手机号已注册", toastAfter(registerScreen.get(), R.id.btn_verify));
	}
}
