/*
 * Fetches a URL with GET on a background thread and hands the raw body to the callback without
 * parsing it.
 */
package com.lorbelix.museum.wapi;

import android.os.AsyncTask;

import com.minebex.utils.DDResult;
import com.minebex.utils.HttpHelper;
import com.minebex.utils.RetError;

public class GetHtmlContentRequestTask extends AsyncTask<String, Integer, DDResult> {

	private HttpRequestCallback _requestCallback = null;
	private String _requestUrl = null;

	public GetHtmlContentRequestTask(String requestUrl, HttpRequestCallback listener) {
		this._requestUrl = requestUrl;
		this._requestCallback = listener;
	}

	@Override
	protected DDResult doInBackground(String... params) {
		DDResult retCode;
		String respString = HttpHelper.http_get(this._requestUrl);
		// Any non-null body counts as success, with the text kept in the result; API_INTERFACE is
		// reached only if building that result throws.
		if (respString == null) {
			retCode = DDResult.makeResult(RetError.NETWORK_ERROR);
		}
		else {
			try {
				retCode = DDResult.makeResult(RetError.NONE, "");
				retCode.setResponseString(respString);
			}
			catch (Exception e) {
				e.printStackTrace();
				retCode = DDResult.makeResult(RetError.API_INTERFACE);
			}
		}

		return (retCode);
	}

	@Override
	protected void onPostExecute(DDResult result) {
		if (this._requestCallback != null) {
			// No extra data travels with this task, so the second argument is always null.
			_requestCallback.onFinished(result, null);
		}
	}
}
