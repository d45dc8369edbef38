/*
 * Base class for the app's activities, which share a title bar, a back transition, a loading
 * dialog and a QR-scan flow that opens results in WebViewActivity. onCreate drops the window title
 * and passes each activity to MyApplication.addActivity. The left button, the back key and
 * finishThisActivity all close the screen with the same slide animation. showScanActivity and
 * onActivityResult form a pair tied by request code 100. The scan result becomes a URL that goes
 * through the showWebViewActivity overloads, which all end in the five-argument one.
 */
package com.lorbelix.museum.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minebex.utils.MyUtils;
import com.lorbelix.application.MyApplication;
import com.lorbelix.museum.R;
import com.lorbelix.museum.wapi.WAPI;
import com.lorbelix.museum.wapi.constant.Action;
import com.lorbelix.utils.DialogUtil;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;

public class BaseActivity extends Activity implements OnClickListener {
	/**
	 * Lets inner classes and callers reach this activity as a BaseActivity.
	 */
	protected BaseActivity	CTX	= this;
	private View	_getMoreView;

	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	public void showGeneralBackground() {
		getWindow().setBackgroundDrawableResource(R.drawable.general_view_bg);
	}

	protected void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before the content view is set, so it comes ahead
		// of super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		MyApplication.addActivity(this);
	}

	protected void enableReturnButton() {
		Button btn = getLeftButton();
		if (btn != null) {
			btn.setOnClickListener(this);
		}
	}

	protected void setTitle(String title) {
		TextView titleTextView = (TextView) findViewById(R.id.title_center_txt);
		if (titleTextView != null) {
			titleTextView.setText(title);
		}
	}

	protected TextView getTopTitle() {
		TextView titleTextView = (TextView) findViewById(R.id.title_center_txt);
		return titleTextView;
	}

	protected View getTitleBar() {
		View titleBarView = findViewById(R.id.titlebar);
		return titleBarView;
	}

	/**
	 * Every lookup also makes the button visible and sets this activity as its listener, so merely
	 * fetching it shows it.
	 */
	protected Button getLeftButton() {
		Button button = (Button) findViewById(R.id.btn_left);
		if (null != button) {
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(this);
		}
		return button;
	}

	protected Button getRightButton() {
		Button button = (Button) findViewById(R.id.btn_right);
		if (null != button) {
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(this);
		}
		return button;
	}

	/**
	 * Casts to RelativeLayout.LayoutParams, so the right button's parent must be a RelativeLayout.
	 * The size is then set to wrap the new background.
	 */
	protected void showRightButtonWithResId(int resId) {
		Button button = getRightButton();
		if (button != null) {
			button.setOnClickListener(this);
			button.setBackgroundResource(resId);
			RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) button.getLayoutParams();
			llp.width = LayoutParams.WRAP_CONTENT;
			llp.height = LayoutParams.WRAP_CONTENT;
		}
	}

	/**
	 * The back key finishes with the slide animation before super handles the event.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishThisActivity();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The context has to be an Activity, or the cast throws ClassCastException.
	 */
	public static void leftOutRightIn(Context context) {
		((Activity) context).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	public static void rightOut(Context context) {
		((Activity) context).overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}

	protected void finishThisActivity() {
		finish();
		BaseActivity.rightOut(this);
	}

	@Override
	public void onClick(View v) {
		// Compares by identity against the current left button, so only that button closes the
		// screen.
		if (v == getLeftButton()) {
			finishThisActivity();
		}
	}

	// Resets the configuration so the system font scale does not affect the layout
	@Override
	public Resources getResources() {
		// This runs on every call, so each resource lookup resets the configuration again.
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}

	/**
	 * Null while no loading dialog is shown.
	 */
	protected Dialog	_loadingDialog	= null;

	public void showLoading(String message) {
		// At most one dialog at a time: a call while one is showing is ignored, along with its
		// message.
		if (_loadingDialog == null) {
			_loadingDialog = DialogUtil.createLoadingDialog(this, message);
			_loadingDialog.show();
		}
	}

	public void stopLoading() {
		if (_loadingDialog != null) {
			_loadingDialog.dismiss();
			// Clearing the field lets the next showLoading build a new dialog.
			_loadingDialog = null;
		}
	}

	public void showWebViewActivity(String title, String url) {
		showWebViewActivity(title, url, true);
	}

	public void showWebViewActivity(String title, String url, boolean showOptions) {
		showWebViewActivity(title, title, url, showOptions, true);
	}

	public void showWebViewActivity(String title, String photoTitle, String url, boolean showOptions, boolean adjustFont) {
		MyUtils.showLog("url=" + url);
		Intent intent = new Intent(this, WebViewActivity.class);
		// A null title is replaced by a fixed default name. The flags travel as the strings "yes"
		// and "no", and adjust_font is added only when it is false.
		title = title == null ? "南宁博物馆" : title;
		intent.putExtra("title", title);
		intent.putExtra("photo_title", photoTitle);
		intent.putExtra("content", url);
		if (showOptions) {
			intent.putExtra("show_options_button", "yes");
		}
		if (adjustFont == false)
			intent.putExtra("adjust_font", "no");
		intent.putExtra("load_html_first", "yes");
		startActivity(intent);
	}

	public void hideKeyboard() {
		// peekDecorView returns null before the decor view exists, and then there is nothing to
		// hide.
		View view = getWindow().peekDecorView();
		if (view != null) {
			InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	public void showScanActivity(){
		Intent it = new Intent(this, QRScanActivity.class);
		// Request code 100 has to match the check in onActivityResult.
		startActivityForResult(it, 100);
	}

	// Handles the scan result: either a museum code or a plain URL
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 100 with result code 0 and a result is handled; a cancel comes with none.
		if (requestCode == 100 && resultCode == 0 && data != null) {
			// isCode becomes true only when there is no url extra and the code extra is non-empty.
			boolean isCode = false;
			String url = data.getStringExtra("url");
			if (url == null) {
				url = data.getStringExtra("code");
				if (url != null && url.length() > 0)
					isCode = true;
			}

			if (isCode) {
				// A code is sent through WAPI as a code= query for the detail-by-code action.
				url = WAPI.makeWebPageRequest(Action.SHOW_DETAIL_BY_CODE, "code=" + url);
				showWebViewActivity(null, url, true);
			} else {
				// Any other result is URL-encoded and passed as the url parameter of a getDetail
				// request.
				url = String.format("http://content.example/api.php?op=cate&action=getDetail&url=%s", URLEncoder.encode(url));
				showWebViewActivity(null, url, true);
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Every resume is reported to MobclickAgent and paired with the onPause call below.
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
