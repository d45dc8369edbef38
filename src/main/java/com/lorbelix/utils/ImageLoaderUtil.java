package com.lorbelix.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

/**
 * Image loading through Universal Image Loader, cached in memory and on disk.
 */
public class ImageLoaderUtil {

	public static void initImageLoader(Context context, String cachePath) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.diskCache(new UnlimitedDiskCache(new File(cachePath)))
				.build();
		ImageLoader.getInstance().init(config);
	}

	public static ImageLoader getImageLoader() {
		return ImageLoader.getInstance();
	}

	/**
	 * defaultResId (0 for none) shows while loading, for an empty url and on failure.
	 */
	public static void display(String url, ImageView imageView, int defaultResId) {
		display(url, imageView, defaultResId, null);
	}

	public static void display(String url, ImageView imageView, int defaultResId, ImageLoadingListener listener) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(defaultResId)
				.showImageForEmptyUri(defaultResId)
				.showImageOnFail(defaultResId)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		ImageLoader.getInstance().displayImage(url, imageView, options, listener);
	}

	/**
	 * The image with its corners rounded by cornerRadius pixels; defaultDrawable shows while
	 * loading, for an empty url and on failure.
	 */
	public static void displayRoundedCorner(String url, ImageView imageView, int cornerRadius, Drawable defaultDrawable) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(defaultDrawable)
				.showImageForEmptyUri(defaultDrawable)
				.showImageOnFail(defaultDrawable)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.displayer(new RoundedBitmapDisplayer(cornerRadius))
				.build();
		ImageLoader.getInstance().displayImage(url, imageView, options);
	}
}
