/*
 * Home screen: it marks the first run as done, wires the grid buttons, the title-bar buttons and a
 * slide-out drawer menu to the section screens, then starts two server requests whose results come
 * back through callbacks. The first gets the splash picture address. When that address has
 * changed, a worker thread downloads the picture to a local file, and the address is stored in
 * shared preferences only once the file is in place; a missing address clears both. The second
 * gets version info. A newer server version code opens a dialog, and confirming it downloads the
 * package through ClientUpgrade; for a forced upgrade, success, cancel or a declined retry ends
 * the process.
 */
package com.lorbelix.museum.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.minebex.utils.DDResult;
import com.minebex.utils.MyUtils;
import com.minebex.utils.RetError;
import com.minebex.utils.SharedUtils;
import com.google.gson.Gson;
import com.lorbelix.museum.R;
import com.lorbelix.museum.activity.content.CgyyHomeActivity;
import com.lorbelix.museum.activity.content.GcwwHomeActivity;
import com.lorbelix.museum.activity.content.GgfwHomeActivity;
import com.lorbelix.museum.activity.content.HdjlListActivity;
import com.lorbelix.museum.activity.content.ZjnbHomeActivity;
import com.lorbelix.museum.activity.content.ZtfbHomeActivity;
import com.lorbelix.museum.activity.content.ZxggHomeActivity;
import com.lorbelix.museum.activity.mine.MineActivity;
import com.lorbelix.museum.component.ClientUpgrade;
import com.lorbelix.museum.data.DataModule;
import com.lorbelix.museum.data.MyProfile;
import com.lorbelix.museum.wapi.HttpRequestCallback;
import com.lorbelix.museum.wapi.WAPI;
import com.lorbelix.museum.wapi.bean.ClientUpdateBean;
import com.lorbelix.museum.wapi.bean.PictureBean;
import com.lorbelix.museum.wapi.constant.Action;
import com.lorbelix.utils.DialogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private DrawerLayout _menuLayout = null;
	private ListView _menuListView = null;

	/**
	 * Drawer entries in display order; onItemClick switches on the row position, so reordering or
	 * inserting entries here needs the same change to its cases.
	 */
	private List<String> _menuList = Arrays.asList("走进南博", "资讯公告", "展厅导览", "馆藏文物",
			"参观预约", "互动交流", "公共服务");
	
	/**
	 * Set by checkVersionWithBean only when a newer version is found; doUpgrade and all of its
	 * callbacks read it, so doUpgrade can only run after that has happened.
	 */
	private ClientUpdateBean _clientUpdateBean = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// the app is no longer on its first run
		DataModule.setAppFirstRunning(false);

		_menuLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		_menuListView = (ListView) findViewById(R.id.menuListView);
		_menuListView.setOnItemClickListener(this);
		// The adapter draws one row per _menuList entry, and this activity receives the row taps.
		_menuListView.setAdapter(new MenuAdapter());

		// register button click event handler for this view
		getRightButton().setOnClickListener(this);
		getLeftButton().setOnClickListener(this);
		// onClick tells the buttons apart by view id, so each of these ids needs a case there to
		// do anything.
		findViewById(R.id.button_zjnb).setOnClickListener(this);
		findViewById(R.id.button_cgyy).setOnClickListener(this);
		findViewById(R.id.button_gcww).setOnClickListener(this);
		findViewById(R.id.button_ztdl).setOnClickListener(this);
		findViewById(R.id.button_hdjl).setOnClickListener(this);

		// Both requests return at once and report later through their callbacks; neither waits for
		// the other.
		startDownloadImage();
		startCheckVersion();
	}

	/**
	 * Builds five PictureBean entries with numbered image addresses and titles 1 to 5 and hands
	 * them over as the serializable "data" list. No "index" extra is put, so the browser starts at
	 * its first picture.
	 */
	public void photobrowser_test() {
		ArrayList<PictureBean> dataList = new ArrayList<PictureBean>();

		for (int i = 0; i < 5; i++) {
			PictureBean bean = new PictureBean();
			String s1 = "http://192.168.1.109:8080/apps/images/gc%d.jpg";
			bean.image = String.format(s1, i + 1);
			bean.text = String.format("标题%d", i + 1);

			dataList.add(bean);
		}

		Intent intent = new Intent(MainActivity.this, PhotoBrowserActivity.class);
		intent.putExtra("data", dataList);
		intent.putExtra("title", "南宁博物馆");
		startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = null;

		// Ids without a case fall through and do nothing; the left title button only opens the
		// drawer.
		switch (v.getId()) {
		case R.id.button_zjnb: // 走进南博
			intent = new Intent(this, ZjnbHomeActivity.class);
			startActivity(intent);
			break;
		case R.id.button_cgyy: // 参观预约
			intent = new Intent(this, CgyyHomeActivity.class);
			startActivity(intent);
			break;
		case R.id.button_gcww: // 馆藏文物
			intent = new Intent(this, GcwwHomeActivity.class);
			startActivity(intent);
			break;
		case R.id.button_ztdl: // 展厅导览
			intent = new Intent(this, ZtfbHomeActivity.class);
			startActivity(intent);
			break;
		case R.id.button_hdjl: // 互动交流
			intent = new Intent(this, HdjlListActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_left: // 左边菜单
			_menuLayout.openDrawer(Gravity.START);
			break;
		case R.id.btn_right: // 个人中心
			intent = new Intent(this, MineActivity.class);
			startActivity(intent);
			break;
		}
	}

	/**
	 * Row views for the drawer list; getItem and getItemId carry no data, so taps are resolved by
	 * position alone in onItemClick.
	 */
	public class MenuAdapter extends BaseAdapter {

		private Context _ctx = MainActivity.this;

		@Override
		public int getCount() {

			return _menuList.size();
		}

		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LinearLayout ll_root = null;

			if (convertView == null) {
				// Inflating with the parent but without attaching gives the row its layout params;
				// the ListView attaches the returned view itself.
				ll_root = (LinearLayout) LayoutInflater.from(_ctx).inflate(R.layout.layout_home_menu, parent, false);
			} else {
				ll_root = (LinearLayout) convertView;
			}

			TextView tv = (TextView) ll_root.findViewById(R.id.textView);
			tv.setText(_menuList.get(position));

			return ll_root;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Closing the drawer first leaves it shut when the user comes back from the launched
		// screen.
		_menuLayout.closeDrawers();

		Intent intent = null;

		// Positions follow _menuList, e.g. the third row (position 2) opens ZtfbHomeActivity, the
		// same screen as button_ztdl.
		switch (position) {
		case 0: // 走进南博
			intent = new Intent(this, ZjnbHomeActivity.class);
			startActivity(intent);
			break;
		case 1: // 资讯公告
			intent = new Intent(this, ZxggHomeActivity.class);
			startActivity(intent);
			break;
		case 2: // 展厅导览
			intent = new Intent(this, ZtfbHomeActivity.class);
			startActivity(intent);
			break;
		case 3: // 馆藏文物
			intent = new Intent(this, GcwwHomeActivity.class);
			startActivity(intent);
			break;
		case 4: // 参观预约
			intent = new Intent(this, CgyyHomeActivity.class);
			startActivity(intent);
			break;
		case 5: // 互动交流
			intent = new Intent(this, HdjlListActivity.class);
			startActivity(intent);
			break;
		case 6: // 公共服务
			intent = new Intent(this, GgfwHomeActivity.class);
			startActivity(intent);
			break;
		}
	}

	// 检查版本
	private void startCheckVersion() {

		WAPI.makeHttpRequest(Action.UPGRADE, "", new HttpRequestCallback() {
			@Override
			public void onFinished(DDResult result, Object tag) {
				// A failed request is ignored, and a reply without "d" skips the check entirely;
				// parse errors are caught and only printed.
				if (result.getError() == RetError.NONE) {
					try {
						String respString = result.getResponseString();
						JSONObject root = new JSONObject(respString);
						if(root.has("d")){
							Gson gson = new Gson();
							JSONObject jsonData = root.getJSONObject("d");
							// Gson maps the fields of the "d" object onto ClientUpdateBean.
							ClientUpdateBean bean = gson.fromJson(jsonData.toString(), ClientUpdateBean.class);
							checkVersionWithBean(bean);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	private void checkVersionWithBean(ClientUpdateBean bean){
		
		// Compares the installed version code with the server's verno: local 12 and server 13
		// shows the dialog, while an equal or higher local code does nothing.
		int localVersion = MyUtils.getVersionCode(this);
		
		if (localVersion < bean.getVerno()) {
			// 有新版本更新
			_clientUpdateBean = bean;
			String message = bean.getWarn();
			// An empty warn text falls back to a generated message that includes the version name.
			if (message.length() < 1) {
				message = String.format("有新版本了(%s)，快来升级吧！", bean.getVername());
			}
			String login_title = "立即升级";
			String cancel_title = "以后再说";
			// A positive force value passes null as the cancel caption, marking the upgrade as
			// required.
			if (bean.getForce() > 0) {
				cancel_title = null; // 必须升级
			}
			
			// Only the confirm choice starts a download; cancelling does nothing, and the check
			// runs again only the next time this activity is created.
			DialogUtil.confirmDialog(MainActivity.this, message, login_title, cancel_title, new DialogUtil.ConfirmDialog() {

				@Override
				public void onOKClick(Bundle data) {
					// 1 确定
					doUpgrade();
				}

				@Override
				public void onCancleClick() {
					// 2 取消或关闭
				}

			}).show();
		}
	}
	
	/**
	 * Downloads the package from the stored bean's link. The callbacks test force to decide
	 * whether the app may keep running; a non-forced upgrade only logs each outcome.
	 */
	private void doUpgrade(){
		
		ClientUpgrade cu = new ClientUpgrade(MainActivity.this);
		cu.downloadApk(_clientUpdateBean.getLink(), new ClientUpgrade.ClientUpgradeCallback() {
			
			@Override
			public void onSuccess() {
				MyUtils.showLog("onSuccess");
				if(_clientUpdateBean.getForce() != 0){ // 强制升级，要退出程序
					// finish followed by System.exit(0) ends the whole process, so the old version
					// cannot be used after a forced upgrade.
					MainActivity.this.finish();
					System.exit(0);
				}
			}

			@Override
			public void onFailed() {
				MyUtils.showLog("onFailed");
				if(_clientUpdateBean.getForce() != 0){ // 强制升级，要退出程序
					// Retry calls doUpgrade again, which builds a fresh ClientUpgrade; cancel
					// exits the process.
					DialogUtil.confirmDialog(MainActivity.this, "下载失败，请重试！", "重试", "取消", new DialogUtil.ConfirmDialog() {
						@Override
						public void onOKClick(Bundle data) {
							// 重新下载
							doUpgrade();
						}

						@Override
						public void onCancleClick() {
							// 退出程序
							System.exit(0);
						}
						
					}).show();
				}
			}

			@Override
			public void onCancel() {
				MyUtils.showLog("onCancel");
				if(_clientUpdateBean.getForce() != 0){ // 强制升级，要退出程序
					MainActivity.this.finish();
					System.exit(0);
				}
			}
		});
	}

	/**
	 * Fetches the splash picture address and passes it to doDownloadAdImage; a failed request
	 * leaves the cached picture and stored address untouched.
	 */
	private void startDownloadImage() {

		WAPI.makeHttpRequest(Action.GET_START_PIC, "", new HttpRequestCallback() {

			@Override
			public void onFinished(DDResult result, Object tag) {
				if (result.getError() == RetError.NONE) {
					try {
						String respString = result.getResponseString();
						JSONObject root = new JSONObject(respString);
						// Stays null when "d" or "big" is absent, which doDownloadAdImage takes to
						// mean no splash picture.
						String adUrl = null;
						if(root.has("d")){
							JSONObject jsonData = root.getJSONObject("d");
							if(jsonData.has("big")){
								adUrl = jsonData.getString("big");
							}
						}
						MainActivity.this.doDownloadAdImage(adUrl);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	private void doDownloadAdImage(String adUrl) {

		if(adUrl == null){
			// Dropping both the stored address and the file keeps them consistent, so a later
			// address is treated as new.
			SharedUtils.remove(MyProfile.KEY_AD_URL);
			MyUtils.deleteFile(DataModule.getStartPictureFilename());
		}else{
			// Strings that are not http addresses are skipped, keeping the current file and key.
			if(MyUtils.isHttpUrl(adUrl)){
				String old_adUrl = SharedUtils.getString(MyProfile.KEY_AD_URL, null);
				// Downloads only when nothing is stored yet or the address differs. The key is
				// written only after a successful rename, so a failed download is retried on the
				// next launch.
				if(old_adUrl == null || adUrl != null && !adUrl.equals(old_adUrl)){
					// url有更新，重新下载图片
					DownloadThread downloadThread = new DownloadThread(adUrl, DataModule.getStartPictureFilename());
					downloadThread.start();
				}
			}
		}
	}
	
	/**
	 * One thread per changed address. It copies the response into a temporary file and then
	 * renames it over the local picture.
	 */
	private class DownloadThread extends Thread {
		
		private String _remoteUrl;
		private String _localFile;
		
		public DownloadThread(String remote_url, String local_filename) {
			_remoteUrl = remote_url;
			_localFile = local_filename;
		}

		@Override
		public void run() {
			HttpURLConnection conn = null;
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				URL url = new URL(_remoteUrl);
				conn = (HttpURLConnection) url.openConnection();
				conn.setDoInput(true);
				// Only the connect phase has a 3-second limit; a slow transfer just keeps this
				// worker thread busy.
				conn.setConnectTimeout(3000);
				conn.setRequestMethod("GET");
				conn.connect();
				
				// Any status other than 200 writes nothing and leaves the stored address as it
				// was.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					is = conn.getInputStream();
					// the picture is written beside the old one and takes its place once whole
					File tmpFile = new File(_localFile + ".tmp");
					fos = new FileOutputStream(tmpFile);
					byte[] buffer = new byte[1024];
					int len;
					
					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}
					// Closed before the rename so every byte is flushed into the temporary file.
					fos.close();
					// The address is recorded only when the rename succeeds; otherwise the key
					// keeps its old value and the next launch downloads again.
					if (tmpFile.renameTo(new File(_localFile))) {
						SharedUtils.setString(MyProfile.KEY_AD_URL, _remoteUrl);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closing fos a second time after the explicit close is harmless, and close errors
				// are swallowed so that disconnect still runs.
				try {
					if (fos != null) fos.close();
					if (is != null) is.close();
				} catch (Exception e) {
				}
				if (conn != null) conn.disconnect();
			}
		}
	}
}
