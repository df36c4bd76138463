/*
 * Resolves a URL to a local file URI in the background with HttpUtils.getImageURI. The view's
 * setImageURI is called on the main thread only if its tag still allows it. imageUrl is taken from
 * the first execute argument, so the tag check compares against what was actually loaded.
 */
package com.milevel.utils;

import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;

/**
 * 异步加载图片：execute(url) 经 HttpUtils.getImageURI 下载到缓存目录后显示。
 * 视图设置了 tag 时，只有 tag 仍是该地址才显示（列表复用）。
 */
public class AsyncImageTask extends AsyncTask<String, Integer, Uri> {

	private final ImageView imageView;
	private final File cacheDir;
	private final boolean keep;
	private String imageUrl;

	/**
	 * @param keep true 使用已缓存的文件；false 删除缓存重新下载
	 */
	public AsyncImageTask(ImageView imageView, File cacheDir, boolean keep) {
		this.imageView = imageView;
		this.cacheDir = cacheDir;
		this.keep = keep;
	}

	@Override
	protected Uri doInBackground(String... params) {
		// Only the first argument is used; it is kept for the tag check in onPostExecute.
		imageUrl = params[0];
		try {
			if (!keep) {
				// Deleting the cached file first makes getImageURI fetch the image again.
				HttpUtils.cacheFile(imageUrl, cacheDir).delete();
			}
			return HttpUtils.getImageURI(imageUrl, cacheDir);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Uri uri) {
		super.onPostExecute(uri);
		if (uri != null && imageView != null
				&& (imageView.getTag() == null || imageView.getTag().equals(imageUrl))) {
			imageView.setImageURI(uri);
		}
	}
}
