package com.lorbelix.museum.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.minebex.utils.DDResult;
import com.minebex.utils.MyUtils;
import com.minebex.utils.RetError;
import com.minebex.utils.SharedUtils;
import com.lorbelix.museum.R;
import com.lorbelix.museum.data.MyProfile;
import com.lorbelix.museum.wapi.HttpRequestCallback;
import com.lorbelix.museum.wapi.WAPI;
import com.lorbelix.museum.wapi.bean.PictureBean;
import com.lorbelix.utils.ToastUtil;

import java.util.ArrayList;

public class WebViewActivity extends BaseActivity {
	private WebView _webView;
	private String _title;
	private String _url;
	private ArrayList<PictureBean> _pictureList = new ArrayList<PictureBean>();
	private String _photoTitle;
	private class PageInfo
	{
		public String url;
		public String title;
		public String image;
	}
	/**
	 * The last element is always the current page; it is empty until the first in-page navigation
	 * or loadHtmlContent pushes an entry.
	 */
	private ArrayList<PageInfo> _urlList = new ArrayList<PageInfo>();
	/**
	 * False only when the intent extra adjust_font is exactly "no"; then onPageFinished leaves the
	 * WebView text size untouched.
	 */
	private boolean _adjustFont = true;
	/**
	 * Set only when back is pressed with no WebView history left, so onStop destroys the WebView
	 * only when the screen is being left.
	 */
	private boolean _bExitFlag = false;
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_webview);
		showGeneralBackground();
		enableReturnButton();
		
		if (this.getIntent()==null) {
			finish();
			return;
		}
		else {
			ShareSDK.initSDK(this);
			
			initUI();
			
			//获取内容
			String content = this.getIntent().getStringExtra("content");
			String title = this.getIntent().getStringExtra("title");
			_title = title;
			
			// Null extras become empty strings before use, but _title keeps the raw value, so it
			// can still be null when used as the photo title fallback.
			if (content==null) {
				content = "";
			}
			if (title==null) {
				title = "";
			}
			setTitle(title);
			
			_photoTitle = this.getIntent().getStringExtra("photo_title");
			if (_photoTitle==null || _photoTitle.length()==0) 
				_photoTitle = _title;
			
			// The options button appears only for the exact value "yes"; any other value, or no
			// extra at all, hides it.
			String f = this.getIntent().getStringExtra("show_options_button");
			if (f!=null && f.equals("yes")) {
				showRightButtonWithResId(R.drawable.page_options);
			}
			
			f = this.getIntent().getStringExtra("adjust_font");
			if (f!=null && f.equals("no")) _adjustFont = false;
			
			_url = content;
			
			_webView.loadUrl(content);
		}
	}

	/**
	 * Fetches the page through WAPI instead of the WebView, parses picture blocks before rendering
	 * so viewpic links resolve at once, then pushes the page onto _urlList with the default title.
	 */
	private void loadHtmlContent(String url) {
		this.showLoading("加载中...");
		WAPI.executeGetHtmlContentHttpRequest(url, new HttpRequestCallback() {
			@Override
			public void onFinished(DDResult result, Object tag) {
				//请求返回
				if (result.getError() == RetError.NONE) {
					String html = result.getResponseString();
					
					parseHtmlContent(html);
					
					// The charset is given in the MIME type as well as the encoding argument so
					// non-ASCII text in the fetched HTML renders correctly.
					_webView.loadData(html, "text/html;charset=UTF-8", "UTF-8");  
					PageInfo pi = new PageInfo();
					pi.url = _url;
					pi.title = "南宁博物馆";
					_urlList.add(pi);
					
					stopLoading();
				}
				else {
					stopLoading();
					ToastUtil.showToast("加载失败，请稍后再试！");
				}
			}
		});
	}

	private void initUI() {
		setTitle("");
		enableReturnButton();

		_webView = (WebView)findViewById(R.id.webView);
		
		initWebView();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		// The default agent is wrapped, e.g. "Mozilla/5.0 ..." becomes "lorbelix/Mozilla/5.0 ...
		// 2.1" for version name 2.1.
		String ua = _webView.getSettings().getUserAgentString();
		ua = String.format("lorbelix/%s %s", ua, MyUtils.getVersionName(this));
		_webView.getSettings().setUserAgentString(ua);
		
		_webView.getSettings().setJavaScriptEnabled(true);
		// LOAD_NO_CACHE makes every load go to the network, so edited pages are never shown stale.
		_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	    //为WebView设置Chrome浏览器代理类。  
		_webView.setWebChromeClient(new WebChromeClient() {  
		        @Override  
		        public void onReceivedTitle(WebView view, String title) {  
		            super.onReceivedTitle(view, title);  
		            MyUtils.showLog("*******onReceivedTitle: " + title);  
		            // The title is written to the newest stack entry, which replaces the default
		            // title set when the entry was pushed; with an empty stack the title is
		            // dropped.
		            int cnt = _urlList.size();
		            if (cnt>0) {
		            	PageInfo pi = _urlList.get(cnt-1);
		            	pi.title = title;
		            }
		        }  
		    });
		// The name local_obj must match the javascript: URL injected in onPageFinished.
		_webView.addJavascriptInterface(new InJavascriptLocalObj(), "local_obj");  
		
		_webView.setBackgroundColor(Color.TRANSPARENT);  
		
		_webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("viewpic://")) {
					String s = url.substring("viewpic://".length());
					int idx = Integer.parseInt(s);
					if (idx>=0 && idx<_pictureList.size()) {
						Intent intent = new Intent(WebViewActivity.this, PhotoBrowserActivity1.class);
						intent.putExtra("data", _pictureList);
						intent.putExtra("title", _photoTitle);
						intent.putExtra("index", idx);
						startActivity(intent);
					}
				}
				else {
					// Any other URL is pushed onto the stack and loaded in this same WebView;
					// returning true below stops the WebView from handling the link itself.
					PageInfo pi = new PageInfo();
					pi.url = url;
					pi.title = "南宁博物馆";
					_urlList.add(pi);
					
                    view.loadUrl(url);  
				}
                return true;
            }

			@Override
			public void onPageFinished(WebView view, String url) {
				_webView.setVisibility(View.VISIBLE);
				
				// Reapplies the saved font mode on every page, defaulting to "small" (normal size)
				// when nothing is stored.
				if (_adjustFont) {
					String fontMode = SharedUtils.getString(MyProfile.KEY_FONTMODE, "small");
					on_btn_font(fontMode);		//字体大小
				}
				
				// Sends the rendered document's HTML to InJavascriptLocalObj.showSource, which
				// reparses picture blocks for the page just shown.
				view.loadUrl("javascript:window.local_obj.showSource(document.getElementsByTagName('html')[0].innerHTML);");
			}
        });
	}
	
	public void showOptionsMenu() {
		View view = View.inflate(this, R.layout.webpage_options_menu, null);
		// Measuring with 0 (UNSPECIFIED) gives the menu's natural width; offsetX right-aligns it,
		// e.g. screen 1080 and popup 400 give an offset of 680.
		view.measure(0, 0);
		int popupWidth = view.getMeasuredWidth();
		int offsetX = MyUtils.getScreenWidth(this)-popupWidth;

		final PopupWindow popupWindow = new PopupWindow(view, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A non-null background lets the popup close on outside touches.
		popupWindow.setBackgroundDrawable(new PaintDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.update();
		
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					popupWindow.dismiss();
					return true;
				}
				return false;
			}
		});
		
		//分享网页
		TextView shareTextView = (TextView)view.findViewById(R.id.shareTextView);
		//网页字体
		TextView fontTextView = (TextView)view.findViewById(R.id.fontTextView);
		//扫一扫
		TextView scanTextView = (TextView)view.findViewById(R.id.scanTextView);

		shareTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				on_menu_share();
				popupWindow.dismiss();
			}
		});
		fontTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				on_menu_font();
				popupWindow.dismiss();
			}
		});
		scanTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				on_menu_scan();
				popupWindow.dismiss();
			}
		});
		
		popupWindow.showAsDropDown(findViewById(R.id.titleBar), offsetX, 0);
	}

	private void on_menu_share() {
		showShareDialog();
	}
	
	private void on_menu_font() {
		showFontModeDialog();
	}
	
	private void on_menu_scan() {
		showScanActivity();
	}

	/**
	 * Removes the top page entry; does nothing on an empty stack.
	 */
	private void url_pop() {
		int cnt = _urlList.size();
		if (cnt>0) {
			_urlList.remove(cnt-1);
		}
	}
	
	@Override
	public void onClick(View v) {
		// The title bar's left button walks back through the WebView history first; only when
		// there is none does it set the exit flag and fall through to BaseActivity's handling.
		if (v==getLeftButton()) {
			if (_webView.canGoBack()) {
				_webView.goBack();
				url_pop();
				return;
			}
			else
			{
				_bExitFlag = true;
			}
		}
		
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_right:
			showOptionsMenu();
			break;
		default:
			break;
		}
	}
	
	public void showFontModeDialog() {
		View view = View.inflate(this, R.layout.layout_popwin_fontmode, null);
		view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom));
		view.setFocusable(true);  
		view.setFocusableInTouchMode(true);  
		view.measure(0, 0);
		// Measuring first gives the content height, so the popup spans the full width at exactly
		// that height.
		int popupHeight = view.getMeasuredHeight();
		
		final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, popupHeight);
		popupWindow.setBackgroundDrawable(new ColorDrawable(0x00ffffff));
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.update();

		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					popupWindow.dismiss();
					return true;
				}
				return false;
			}
		});
		
		TextView tv = (TextView)view.findViewById(R.id.bigTextView);
		tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				on_btn_font("big");
				popupWindow.dismiss();
			}
		});
		
		tv = (TextView)view.findViewById(R.id.middleTextView);
		tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				on_btn_font("middle");
				popupWindow.dismiss();
			}
		});
		
		tv = (TextView)view.findViewById(R.id.smallTextView);
		tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				on_btn_font("small");
				popupWindow.dismiss();
			}
		});

		tv = (TextView)view.findViewById(R.id.btn_cancel);
		tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		// Dims the activity window to 0.7 alpha while the font popup is open; the dismiss listener
		// restores 1.0 however the popup closes.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = 0.7f;
		getWindow().setAttributes(lp);
		
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp =getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
			}
		});
		popupWindow.showAtLocation((View) findViewById(R.id.rootLayout), Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * Maps big to LARGEST, middle to LARGER and small to NORMAL, and saves the choice; any other
	 * string changes and stores nothing.
	 */
	private void on_btn_font(String fontMode)
	{
		if (fontMode.equals("big")) {
			_webView.getSettings().setTextSize(WebSettings.TextSize.LARGEST);
			SharedUtils.setString(MyProfile.KEY_FONTMODE, "big");
		}
		else if (fontMode.equals("middle")) {
			_webView.getSettings().setTextSize(WebSettings.TextSize.LARGER);
			SharedUtils.setString(MyProfile.KEY_FONTMODE, "middle");
		}
		else if (fontMode.equals("small")) {
			_webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
			SharedUtils.setString(MyProfile.KEY_FONTMODE, "small");
		}
	}
	
	/**
	 * Scans for blocks between the picture begin/end comment markers and takes the src of the
	 * first img tag in each block, plus any text between the desc markers. For example, a block
	 * holding <img src="a.jpg"> and desc text Vase yields image a.jpg, text Vase. A malformed
	 * block ends the whole scan, keeping the pictures found before it.
	 */
	private void parseHtmlContent(String htmlContent)
	{
		_pictureList.clear();
		
		String pic_btag = "<!-- picture begin -->";
		String pic_etag = "<!-- picture end -->";
		String desc_btag = "<!-- desc begin -->";
		String desc_etag = "<!-- desc end -->";
		
		int start = htmlContent.indexOf(pic_btag, 0);
		while (start>=0) {
			String img;
			String desc;
			int end;
			int p1, p2;

			start += pic_btag.length();
			end = htmlContent.indexOf(pic_etag, start);
			if (end<0) {
				break;
			}
			
			String tag = "<img ";
			p1 = htmlContent.indexOf(tag, start);
			if (p1<0) break;
			p1 += tag.length();
			p2 = htmlContent.indexOf(">", p1);
			// The img tag must close before the block's end marker.
			if (p2<0 || p2>=end) break;
			
			int p_imgend = p2;
			
			tag = "src=\"";
			p1 = htmlContent.indexOf(tag, p1);
			// The src attribute must lie inside this img tag, not in a later one.
			if (p1<0 || p1>=p_imgend) break;
			p1 += tag.length();
			
			p2 = htmlContent.indexOf("\"", p1);
			if (p2<0 || p2>=p_imgend) break;
			img = htmlContent.substring(p1, p2);
			desc = "";
			// The description counts only if its begin marker falls inside the block; its end
			// marker is searched without that bound.
			p1 = htmlContent.indexOf(desc_btag, start);
			if (p1>=0 && p1<end) {
				p1 += desc_btag.length();
				p2 = htmlContent.indexOf(desc_etag, p1);
				if (p2>=0) {
					desc = htmlContent.substring(p1, p2);
				}
			}
			
			PictureBean bean = new PictureBean();
			bean.image = img;
			bean.text = desc;
			
			_pictureList.add(bean);
			
			// The next search starts after this block's end marker, so blocks are read in document
			// order.
			start = htmlContent.indexOf(pic_btag, end);
		};
	}
	
	/**
	 * Exposed to page scripts as local_obj; only methods annotated with JavascriptInterface, here
	 * showSource, can be called from the page.
	 */
	final class InJavascriptLocalObj {  
	    @JavascriptInterface  
	    public void showSource(final String html) {//传递过来的就是 html 字符  
	    	MyUtils.showLog("html**********************" + html);  
	    	// the bridge calls in on a background thread; the list is read on the UI thread
	    	runOnUiThread(new Runnable() {
	    		@Override
	    		public void run() {
	    			parseHtmlContent(html);
	    		}
	    	});
	    }  
	}  

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyUtils.showLog("onDestroy()...");
		// Pairs with ShareSDK.initSDK in onCreate.
		ShareSDK.stopSDK();
	}

	private void showShareDialog()
	{
        // 显示分享菜单
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();

		// title标题，微信、QQ和QQ空间等平台使用
		PageInfo pi = null;
		int cnt = _urlList.size();
		if (cnt>0) {
			pi = _urlList.get(cnt-1);
		}
		
		String shareTitle = "南宁博物馆";
		String shareUrl = _url;

		if (pi!=null) {
			shareTitle = pi.title;
			shareUrl = pi.url;
		}
		
		oks.setTitle(shareTitle);
		// titleUrl QQ和QQ空间跳转链接
		oks.setTitleUrl(shareUrl);
		// text是分享文本，所有平台都需要这个字段
		oks.setText(shareTitle);
		oks.setImageUrl("http://img.example/uploadfile/share.jpg");
		// url在微信、微博，Facebook等平台中使用
		oks.setUrl(shareUrl);
		oks.setSiteUrl("http://www.site.example");
		// 启动分享GUI
		oks.show(this);
	}
	
	@Override
	protected void onStop() {
		// The WebView is destroyed before super.onStop, and only when the exit flag shows the user
		// is leaving.
		if (_bExitFlag) _webView.destroy();
		
		super.onStop();
		MyUtils.showLog("onStop...");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With history, the top entry is popped and the WebView goes back; super is not
			// called, so the activity stays open.
			if (_webView.canGoBack()) {
				url_pop();
				_webView.goBack();
				return false;
			}
			else
			{
				_bExitFlag = true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
