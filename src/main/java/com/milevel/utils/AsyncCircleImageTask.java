/*
 * Background task that fetches an image into a cache folder via HttpUtils.getImageURI and decodes
 * it downsampled. It crops the centre square into a circle before showing it. clip and decode are
 * static package-level helpers; crop is protected so a subclass can change the shape. The bitmap
 * is applied only when the view's tag is null or equals imageUrl.
 */
package com.milevel.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;

/**
 * 异步加载圆形图片（头像）：下载到缓存目录，裁成圆形后显示；视图 tag 不是该地址时不显示。
 */
public class AsyncCircleImageTask extends AsyncTask<String, Integer, Bitmap> {

	/** 解码图片的最大边长 */
	static final int MAX_SIZE = 480;

	protected final ImageView imageView;
	protected final File cacheDir;
	protected final String imageUrl;

	public AsyncCircleImageTask(ImageView imageView, File cacheDir, String imageUrl) {
		this.imageView = imageView;
		this.cacheDir = cacheDir;
		this.imageUrl = imageUrl;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		// A URL passed to execute takes precedence over the constructor's, but the tag check in
		// onPostExecute still compares with imageUrl.
		String url = params.length > 0 && params[0] != null ? params[0] : imageUrl;
		try {
			Bitmap bitmap = decode(HttpUtils.getImageURI(url, cacheDir));
			// Any failure gives null, and onPostExecute then leaves the view unchanged.
			return bitmap == null ? null : crop(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		super.onPostExecute(bitmap);
		if (bitmap != null && imageView != null
				&& (imageView.getTag() == null || imageView.getTag().equals(imageUrl))) {
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * 裁成圆形（取中间的正方形）
	 */
	protected Bitmap crop(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		// A radius of half the side turns the rounded square into a circle: a 300x200 bitmap
		// becomes 200x200 with radius 100.
		return clip(bitmap, size, size, size / 2f);
	}

	/**
	 * 居中裁成 width x height，圆角半径 radius
	 */
	static Bitmap clip(Bitmap bitmap, int width, int height, float radius) {
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix matrix = new Matrix();
		// The translation centres the source; 300 wide into 200 shifts it by -50, cutting 50px
		// from each side.
		matrix.setTranslate((width - bitmap.getWidth()) / 2f, (height - bitmap.getHeight()) / 2f);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
		canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
		return output;
	}

	/**
	 * 按最大边长抽样解码
	 */
	static Bitmap decode(Uri uri) {
		if (uri == null) {
			return null;
		}
		String path = uri.getPath();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// Doubles while halving again would keep either side at 480 or more. For 2000x1500: 1000
		// then 500 still qualify, 250 and 187 do not, so the sample is 4 and the result is
		// 500x375. An unreadable file reports -1 and keeps 1.
		while (opts.outWidth / (sample * 2) >= MAX_SIZE || opts.outHeight / (sample * 2) >= MAX_SIZE) {
			sample *= 2;
		}
		// Fresh options clear inJustDecodeBounds so this pass returns real pixels.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}
}
