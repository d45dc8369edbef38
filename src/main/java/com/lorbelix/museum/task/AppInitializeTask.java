/*
 * Waits three seconds on a background thread, then returns a NONE result, or ERROR if the sleep is
 * interrupted. Any execute parameters are ignored.
 */
package com.lorbelix.museum.task;

import com.minebex.utils.BaseAsyncTask;
import com.minebex.utils.DDResult;
import com.minebex.utils.RetError;

public class AppInitializeTask extends BaseAsyncTask<String, Void, DDResult> {

	@Override
	protected DDResult doInBackground(String... params) {
		DDResult ret_code = null;
		try {
			Thread.sleep(3000);
			ret_code = DDResult.makeResult(RetError.NONE);
		}
		catch (Exception e) {
			e.printStackTrace();
			ret_code = DDResult.makeResult(RetError.ERROR);
		}

		return ret_code;
	}
}
