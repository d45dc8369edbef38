/*
 * Starts the image loader with the download path from DataModule once the base application has set
 * up.
 */
package com.lorbelix.application;

import com.minebex.application.AlexApplication;
import com.lorbelix.museum.data.DataModule;
import com.lorbelix.utils.ImageLoaderUtil;

public class MyApplication extends AlexApplication {
	
	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoaderUtil.initImageLoader(this, DataModule.getDownloadPath());
	}
}
