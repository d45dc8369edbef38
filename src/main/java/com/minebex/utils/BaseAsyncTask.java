package com.minebex.utils;

import android.os.AsyncTask;

/**
 * Base of the app's background tasks; a caller takes the result by overriding onPostExecute.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
