/*
 * Full-screen pager over the URLs passed in image_urls, opening at image_index. Each page is a new
 * ImageView tagged with its URL and filled by AsyncImageTask from appfilecache, reusing cached
 * files. Pages are removed from the container when the pager drops them. The indicator shows
 * position plus one over the count, set for the start page and again on every page change.
 */
package com.milevel.skill;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.milevel.utils.AsyncImageTask;

import java.util.ArrayList;

/**
 * 技能图片浏览：左右翻页，底部显示 当前/总数
 */
public class ProductImgBrowerActivity extends BaseActivity {
	private ViewPager viewPager;
	private TextView indicator;
	private ArrayList<String> urls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_browser);
		initialize();
	}

	@Override
	public void initialize() {
		super.initialize();
		urls = getIntent().getStringArrayListExtra("image_urls");
		// A missing extra becomes an empty list, so the pager shows zero pages.
		if (urls == null)
			urls = new ArrayList<String>();
		indicator = (TextView) findViewById(R.id.indicator);
		viewPager = (ViewPager) findViewById(R.id.img_browser_viewpager);
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return urls.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = new ImageView(ProductImgBrowerActivity.this);
				image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// AsyncImageTask only shows its result while the view's tag still equals the URL
				// it loaded.
				image.setTag(urls.get(position));
				container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				// keep is true, so a file already in the cache is used without downloading again.
				new AsyncImageTask(image, appfilecache, true).execute(urls.get(position));
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				indicator.setText(getString(R.string.viewpager_indicator, position + 1, urls.size()));
			}
		});
		int index = getIntent().getIntExtra("image_index", 0);
		viewPager.setCurrentItem(index);
		// Set directly for the starting page: index 2 with 5 URLs reads as page 3 of 5.
		indicator.setText(getString(R.string.viewpager_indicator, index + 1, urls.size()));
	}
}
