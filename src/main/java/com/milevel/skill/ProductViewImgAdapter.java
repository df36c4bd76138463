/*
 * Grid adapter over a skill's image URLs. Each cell's ImageView is tagged with its URL and filled
 * by AsyncImageTask, which reuses files cached in a folder named after the package at the external
 * storage root. The list is kept by reference, so changes to it appear after notifyDataSetChanged.
 */
package com.milevel.skill;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.milevel.utils.AsyncImageTask;

import java.io.File;
import java.util.ArrayList;

/**
 * 技能详情的图片格子：每张图下载到缓存目录后显示
 */
public class ProductViewImgAdapter extends BaseAdapter {
	private ArrayList<String> urls;
	private LayoutInflater inflater;
	/**
	 * Every instance uses this same cache folder.
	 */
	private File appfilecache = new File(Environment.getExternalStorageDirectory(), "com.milevel.skill");

	public ProductViewImgAdapter(Context context, ArrayList<String> urls) {
		this.urls = urls;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public Object getItem(int position) {
		return urls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_productview_gridview, parent, false);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.iv_image);
		String url = urls.get(position);
		// Only a new URL clears the cell and starts a download, so a rebound cell keeps its image.
		// The tag lets AsyncImageTask drop a late result for an older URL.
		if (!url.equals(image.getTag())) {
			image.setTag(url);
			image.setImageDrawable(null);
			new AsyncImageTask(image, appfilecache, true).execute(url);
		}
		return convertView;
	}
}
