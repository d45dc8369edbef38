/*
 * POSTs a form body on a background thread and reduces the reply to a DDResult. That result goes
 * to the callback on the UI thread, together with the caller's data object.
 */
package com.lorbelix.museum.wapi;

import android.os.AsyncTask;

import com.minebex.utils.DDResult;
import com.minebex.utils.HttpHelper;
import com.minebex.utils.MyUtils;
import com.minebex.utils.RetError;

import org.json.JSONObject;

public class HttpRequestTask extends AsyncTask<String, Integer, DDResult> {

	private HttpRequestCallback _requestCallback = null;
	private String _requestUrl = null;
	private String _postBody = null;
	private Object _data = null;

	public HttpRequestTask(String requestUrl, String params, HttpRequestCallback listener) {
		this._requestUrl = requestUrl;
		this._postBody = params;
		this._requestCallback = listener;
	}

	/**
	 * The data object is only carried along and handed back unchanged in onPostExecute; the
	 * three-argument constructor leaves it null.
	 */
	public HttpRequestTask(String requestUrl, String params, HttpRequestCallback listener, Object data) {
		this._requestUrl = requestUrl;
		this._postBody = params;
		this._requestCallback = listener;
		this._data = data;
	}

	@Override
	protected DDResult doInBackground(String... params) {
		DDResult retCode;
		MyUtils.showLog("post=" + this._postBody);
		String respString = HttpHelper.http_post(this._requestUrl, this._postBody);
		if (respString == null) {
			retCode = DDResult.makeResult(RetError.NETWORK_ERROR);
		}
		else {
			MyUtils.showLog(respString);
			try {
				RespBean respBean = new RespBean();
				JSONObject json = new JSONObject(respString);
				// A reply counts only when its JSON has both "c" and "m". RespBean.isSuccess on
				// the code then decides between API_INTERFACE carrying the message and NONE, and
				// only a success keeps the raw reply string. Missing keys or unparsable JSON also
				// give API_INTERFACE.
				if (json.has("c") && json.has("m")) {
					respBean.setCode(json.getInt("c"));
					respBean.setErrMsg(json.getString("m"));

					if (!respBean.isSuccess()) {
						retCode = DDResult.makeResult(RetError.API_INTERFACE, respBean.getErrMsg());
					}
					else {
						retCode = DDResult.makeResult(RetError.NONE, respBean.getErrMsg());
						retCode.setResponseString(respString);
					}
				}
				else {
					retCode = DDResult.makeResult(RetError.API_INTERFACE);
				}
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
			_requestCallback.onFinished(result, this._data);
		}
	}
}
