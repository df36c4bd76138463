/*
 * Fetches an image into the cache through the inherited task and rounds its corners before
 * display; only the crop step differs from the circular version.
 */
package com.milevel.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.File;

/**
 * 异步加载圆角图片：下载到缓存目录，裁成圆角后显示；视图 tag 不是该地址时不显示。
 */
public class AsyncRoundImageTask extends AsyncCircleImageTask {

	public AsyncRoundImageTask(ImageView imageView, File cacheDir, String imageUrl) {
		super(imageView, cacheDir, imageUrl);
	}

	/**
	 * 圆角半径为短边的 1/10
	 */
	@Override
	protected Bitmap crop(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// Passes the full size and a radius of one tenth of the shorter side to the inherited
		// clip; for a 200×150 bitmap the radius is 15.
		return clip(bitmap, w, h, Math.min(w, h) / 10f);
	}
}
