package com.lorbelix.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.minebex.utils.MyUtils;

/**
 * The app's dialogs, built in code: a loading dialog and an OK / cancel question.
 */
public class DialogUtil {

	public interface ConfirmDialog {
		public void onOKClick(Bundle data);

		/**
		 * The cancel button, or the dialog closed by Back.
		 */
		public void onCancleClick();
	}

	/**
	 * A spinning wheel above the message; it stays until it is dismissed.
	 */
	public static Dialog createLoadingDialog(Context context, String message) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		int padding = MyUtils.dip2px(context, 20);
		layout.setPadding(padding, padding, padding, padding);
		layout.addView(new ProgressBar(context));
		TextView textView = new TextView(context);
		textView.setText(message);
		layout.addView(textView);

		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		dialog.setCancelable(false);
		return dialog;
	}

	public static AlertDialog.Builder confirmDialog(Context context, String message, String okTitle,
			String cancelTitle, ConfirmDialog callback) {
		return confirmDialog(context, null, message, okTitle, cancelTitle, callback);
	}

	/**
	 * A null or empty cancelTitle leaves out the cancel button, and the dialog then can't be
	 * closed without OK.
	 */
	public static AlertDialog.Builder confirmDialog(Context context, String title, String message, String okTitle,
			String cancelTitle, final ConfirmDialog callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(okTitle, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.onOKClick(null);
			}
		});
		boolean hasCancel = (cancelTitle != null && cancelTitle.length() > 0);
		if (hasCancel) {
			builder.setNegativeButton(cancelTitle, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.onCancleClick();
				}
			});
		}
		builder.setCancelable(hasCancel);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				callback.onCancleClick();
			}
		});
		return builder;
	}
}
