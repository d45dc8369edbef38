/*
 * Stand-in for ShareSDK's one-key share dialog (cn.sharesdk.onekeyshare.OnekeyShare). It is not the
 * real library: the setters keep their values, and show() hands the title, text and url to the
 * system share sheet.
 */
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class OnekeyShare {
	private String _title;
	private String _titleUrl;
	private String _text;
	private String _imageUrl;
	private String _url;
	private String _siteUrl;

	public void disableSSOWhenAuthorize() {
	}

	public void setTitle(String title) {
		_title = title;
	}

	public void setTitleUrl(String titleUrl) {
		_titleUrl = titleUrl;
	}

	public void setText(String text) {
		_text = text;
	}

	public void setImageUrl(String imageUrl) {
		_imageUrl = imageUrl;
	}

	public void setUrl(String url) {
		_url = url;
	}

	public void setSiteUrl(String siteUrl) {
		_siteUrl = siteUrl;
	}

	/** Opens the system share sheet with the title as subject and the text followed by the url. */
	public void show(Context context) {
		String text = _text == null ? "" : _text;
		if (_url != null && _url.length() > 0) {
			text = text.length() > 0 ? text + "\n" + _url : _url;
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, _title);
		send.putExtra(Intent.EXTRA_TEXT, text);
		Intent chooser = Intent.createChooser(send, _title);
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}
}
