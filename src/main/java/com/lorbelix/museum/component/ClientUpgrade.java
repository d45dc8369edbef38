/*
 * Downloads an APK from a URL into a fixed file under the data module's download path, shows a
 * modal progress dialog meanwhile, and then opens the package installer on the file. downloadApk
 * records the URL and callback, builds the dialog and starts a background thread. That thread
 * reports progress, completion or error by posting message codes to a Handler, leaving the
 * percentage in a shared field. The Handler updates the dialog widgets and calls the install step
 * or the callback on its own thread. The worker and the dialog share the progress value and the
 * cancel flag.
 */
package com.lorbelix.museum.component;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.minebex.utils.MyUtils;
import com.lorbelix.museum.R;
import com.lorbelix.museum.data.DataModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ClientUpgrade {

	/**
	 * onSuccess fires after the install intent is started, onCancel when the user presses cancel,
	 * and onFailed when the worker hits an exception.
	 */
	public interface ClientUpgradeCallback {
		public void onSuccess();
		public void onCancel();
		public void onFailed();
	}

	/**
	 * Message codes the worker thread posts to mHandler.
	 */
	private static final int DOWN_ERROR = 10;
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	
	private ClientUpgradeCallback _callback;
	private String _downloadApkUrl = null;
	private Context _context;
	private String _savePath = null;
	private String _saveFilename = null;
	private Thread _download_thread;
	/**
	 * Set by the cancel button on the UI thread and read by the worker loop; volatile makes the
	 * change visible to the worker.
	 */
	private volatile boolean _interceptFlag = false;
	/**
	 * Last computed percentage, written by the worker and read by the handler when a DOWN_UPDATE
	 * message arrives.
	 */
	private int _progress = 0;
	private ProgressBar _progressBar;
	private Dialog _downloadDialog;
	private TextView tv_title;

	public ClientUpgrade(Context context) {
		_context = context;
	}

	/**
	 * Each call overwrites the fields, and the file is always named user-upgrade.apk in the
	 * download directory. The dialog is built before the thread starts because the handler
	 * dereferences its views on the first progress message.
	 */
	public void downloadApk(String downloadUrl, ClientUpgradeCallback callback) {
		_downloadApkUrl = downloadUrl;
		_callback = callback;
		
		_savePath = String.format("%s", DataModule.getDownloadPath());
		_saveFilename = String.format("%s/%s", _savePath, "user-upgrade.apk");
		MyUtils.showLog("path=" + _savePath);
		MyUtils.showLog("filename=" + _saveFilename);

		showDownloadDialog();
		_download_thread = new Thread(mDownloadRunnable);
		_download_thread.start();
	}


	private Runnable mDownloadRunnable = new Runnable() {
		@Override
		public void run() {
			HttpURLConnection conn = null;
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				URL url = new URL(_downloadApkUrl);
				conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(30000);
				conn.connect();
				// getContentLength returns -1 when the server sends no length, and progress then
				// stays 0 until completion.
				int length = conn.getContentLength();

				is = conn.getInputStream();

				// The result of mkdirs is not checked, so a directory that could not be created
				// shows up as an exception from FileOutputStream and becomes DOWN_ERROR.
				if (_savePath.length() > 0) {
					File file = new File(_savePath);
					if (!file.exists()) {
						file.mkdirs();
					}
				}

				String apkFilename = _saveFilename;
				File apkFile = new File(apkFilename);
				fos = new FileOutputStream(apkFile);

				int count = 0;
				byte buf[] = new byte[1024];

				// read until end of stream or until the user cancels
				do {
					int numread = is.read(buf);
					count += numread;
					// Example: 512 bytes read of a 2048-byte length gives (512 / 2048) * 100 = 25;
					// the float cast keeps the division from truncating to 0.
					_progress = (length > 0) ? (int) (((float) count / length) * 100) : 0;

					mHandler.sendEmptyMessage(DOWN_UPDATE);
					// read returns -1 at end of stream, so one last update is posted before
					// DOWN_OVER triggers the install.
					if (numread <= 0) {
						mHandler.sendEmptyMessage(DOWN_OVER);
						break;
					}
					fos.write(buf, 0, numread);
				} while (!_interceptFlag);

				fos.flush();
				fos.close();
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(DOWN_ERROR);
			} finally {
				try {
					if (fos != null) fos.close();
					if (is != null) is.close();
				} catch (Exception e) {
				}
				if (conn != null) conn.disconnect();
			}
		}
	};

	/**
	 * The Handler is created without a Looper argument, so it binds to the thread that constructs
	 * ClientUpgrade, which must therefore have a Looper.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				_progressBar.setProgress(_progress);
				tv_title.setText(String.format("正在下载：%d%%", _progress));
				break;
			case DOWN_OVER:
				// Forces 100 because the computed value stays 0 when the length was unknown.
				_progress = 100;
				_progressBar.setProgress(_progress);
				tv_title.setText(String.format("正在下载：%d%%", _progress));

				_downloadDialog.dismiss();
				installApk();
				break;
			case DOWN_ERROR:
				_downloadDialog.dismiss();
				if (_callback != null)
					_callback.onFailed();
				break;
			}
		};
	};

	/**
	 * Returns 1 when the file is missing and 0 once the installer intent is sent; the handler
	 * ignores the result.
	 */
	private int installApk() {
		File apkfile = new File(_saveFilename);
		if (!apkfile.exists()) {
			return 1;
		}

		// chmod 644 makes the file readable by other users so the installer can open it; exec
		// failures are only printed.
		String command = "chmod 644 " + _saveFilename;
		try {
			Runtime.getRuntime().exec(command);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
		// NEW_TASK is needed to start an activity from a Context that may not be an Activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		_context.startActivity(i);

		// onSuccess means the installer was launched, not that installation finished.
		if (_callback != null)
			_callback.onSuccess();
		return 0;
	}

	private void showDownloadDialog() {
		_downloadDialog = new Dialog(_context, R.style.NoTitleDialog);
		View ll = LayoutInflater.from(_context).inflate(R.layout.client_upgrade, null);
		tv_title = (TextView) ll.findViewById(R.id.update_tv_title);
		tv_title.setText("正在下载");
		_progressBar = (ProgressBar) ll.findViewById(R.id.progressBar1);
		Button btn_cancel = (Button) ll.findViewById(R.id.update_btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_downloadDialog.dismiss();

				// The worker stops at its next loop check, after finishing the read already in
				// progress.
				_interceptFlag = true;
				if (_callback != null)
					_callback.onCancel();
			}
		});

		_downloadDialog.setContentView(ll);
		// Both settings block closing by outside touch or the back key, so the cancel button is
		// the only way to close the dialog before the download ends.
		_downloadDialog.setCanceledOnTouchOutside(false);
		_downloadDialog.setCancelable(false);
		_downloadDialog.show();
	}
}
