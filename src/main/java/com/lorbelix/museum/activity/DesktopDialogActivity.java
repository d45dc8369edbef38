/*
 * Shows a received push message as a confirm dialog over an otherwise empty, transparent, untitled
 * activity. onCreate reads title, link and msg from the launching intent's extras and builds the
 * dialog through DialogUtil. Confirming opens WebViewActivity with the link when one is present.
 * Either button clears the static instance and finishes the activity. The static field exposes the
 * live activity while its dialog is up, and onDestroy dismisses the dialog.
 */
package com.lorbelix.museum.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;

import com.lorbelix.utils.DialogUtil;

import java.util.HashMap;

/**
 * 接收推送通知消息, 用dialog直接显示在桌面上
 */
public class DesktopDialogActivity extends Activity
{
	public static DesktopDialogActivity _dialogInstance = null;
	public static DesktopDialogActivity getInstance()
	{
		return _dialogInstance;
	}
	private Dialog _dialog = null;

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The no-title window feature has to be requested before any content is set, so this call
		// comes ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		_dialogInstance = this;

        LinearLayout ll = new LinearLayout(this);
        ll.setBackgroundColor(Color.TRANSPARENT);
        setContentView(ll);
		Bundle b = this.getIntent().getExtras();
		String title = b.getString("title");
		final String link = b.getString("link");
		final String msg = b.getString("msg");
		final String viewTitle = title;

		_dialog = DialogUtil.confirmDialog(this, "示例展馆", msg, "确定", "", new DialogUtil.ConfirmDialog()
		{
			@Override
			public void onOKClick(Bundle data)
			{
				// 有链接时在WebView中打开
				if (link != null && link.length() > 0) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("source", "remote");
					map.put("title", viewTitle);
					map.put("content", link);
					
					Intent intent = new Intent(DesktopDialogActivity.this, WebViewActivity.class);
					// Each map entry becomes a string extra: source set to remote, the title, and
					// content holding the link.
					for (String key : map.keySet()) {
						intent.putExtra(key, map.get(key));
					}
					
					startActivity(intent);
				}

				_dialogInstance = null;
				DesktopDialogActivity.this.finish();
				
			}
			@Override
			public void onCancleClick()
			{
				_dialogInstance = null;
				DesktopDialogActivity.this.finish();
			}
		}).setTitle("示例展馆").show();
	}
	@Override
	protected void onDestroy()
	{
		// Dismissing here keeps the dialog from outliving the activity window it was attached to.
		if (_dialog != null)
			_dialog.dismiss();
		super.onDestroy();
	}
}
