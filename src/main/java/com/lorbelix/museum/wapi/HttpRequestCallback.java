/*
 * Receives a request's outcome plus the data object the caller supplied.
 */
package com.lorbelix.museum.wapi;

import com.minebex.utils.DDResult;

public interface HttpRequestCallback {
	/*
	 * post request notify
	 */
	public void onFinished(DDResult result, Object data);
}
