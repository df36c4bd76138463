/*
 * Shows a paged, sortable list of products fetched from a search endpoint. Filter values come from
 * the launching Intent's extras, and the search button passes them on to ProductSearchActivity.
 * DownloadTask posts the filters, the user's credentials and location, the sort and the page
 * number, then turns each returned JSON row into a map that is appended to the shared lists and
 * drawn by ProductListAdapter. The first page is requested once from run(), later pages when
 * scrolling stops at the bottom, and a sort button clears the list and starts again from page 1.
 * While a request is pending, a loading footer sits under the rows.
 */
package com.milevel.skill;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.milevel.utils.HttpUtils;
import com.milevel.utils.LogUtils;
import com.milevel.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductListActivity extends BaseActivity {
	/**
	 * Filter values sent with every request; the "0" defaults stay unless the launching Intent
	 * supplies a non-empty extra, and keyword and nodetitle stay null in that case.
	 */
	private String keyword, age = "0", sex = "0", online = "0", range = "0", nodeid = "0", nodetitle;
	private TextView edit_keyword;
	private LinearLayout btn_search;
	private ListView listView;
	private ProductListAdapter adapter;
	private LinearLayout btn_sort_range, btn_sort_sell, btn_sort_rate;
	private String sort = "range";
	/**
	 * Guards run() so that the first page is requested only once per activity instance.
	 */
	private Boolean isload = true;
	/**
	 * Next page to request: starts at 1, goes back to 1 on a sort change, and is incremented only
	 * after a non-empty response.
	 */
	private int pageNo = 1;
	private DownloadTask downloadTask; // the last page asked for; an earlier one's rows are dropped

	/**
	 * True while the last item is visible. A short or empty page clears it, and the next onScroll
	 * callback sets it again.
	 */
	boolean isScroll = false;
	/**
	 * All rows loaded so far, in page order; the adapter is handed this same list, so appending
	 * here and notifying is enough to redraw.
	 */
	List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
	private String listurl = "https://api.example/index.php?m=android&c=product&a=search";
	private LinearLayout loadingView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_list);

		initialize();
	}

	@Override
	public void initialize() {
		super.initialize();
		// Inflated once and reused as the loading footer that onPreExecute adds and onPostExecute
		// removes.
		loadingView = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.data_loading, null);

		Bundle bundle = this.getIntent().getExtras();
		// Each extra replaces its default only when Utils.isEmpty reports it non-empty, so an
		// empty string keeps "0".
		if (bundle != null) {
			if (!Utils.isEmpty(bundle.getString("age")))
				age = bundle.getString("age");
			if (!Utils.isEmpty(bundle.getString("sex")))
				sex = bundle.getString("sex");
			if (!Utils.isEmpty(bundle.getString("online")))
				online = bundle.getString("online");
			if (!Utils.isEmpty(bundle.getString("range")))
				range = bundle.getString("range");
			if (!Utils.isEmpty(bundle.getString("nodeid")))
				nodeid = bundle.getString("nodeid");
			if (!Utils.isEmpty(bundle.getString("nodetitle")))
				nodetitle = bundle.getString("nodetitle");
			if (!Utils.isEmpty(bundle.getString("keyword")))
				keyword = bundle.getString("keyword");
		}

		edit_keyword = (TextView) findViewById(R.id.edit_keyword);
		if (!Utils.isEmpty(keyword))
			edit_keyword.setText(keyword);

		btn_search = (LinearLayout) findViewById(R.id.btn_search);
		btn_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Forwards the current filters, including the keyword, so the search screen can
				// start from them.
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("keyword", keyword);
				bundle.putString("age", age);
				bundle.putString("sex", sex);
				bundle.putString("online", online);
				bundle.putString("range", range);
				bundle.putString("nodeid", nodeid);
				bundle.putString("nodetitle", nodetitle);
				intent.putExtras(bundle);
				intent.setClass(getApplicationContext(), ProductSearchActivity.class);
				startActivity(intent);
			}
		});

		btn_sort_range = (LinearLayout) findViewById(R.id.btn_sort_range);
		btn_sort_range.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The sort is stored before the fetch because DownloadTask reads the field when it
				// builds the query.
				sort = "range";
				btn_sort_range.setBackgroundResource(R.layout.border_sort_selected);
				btn_sort_sell.setBackgroundResource(R.layout.border_sort_default);
				btn_sort_rate.setBackgroundResource(R.layout.border_sort_default);
				// The page and the list are reset before fetching so that rows in the new order
				// are not appended to rows in the old one. Assigning downloadTask also makes any
				// earlier pending response be ignored.
				pageNo = 1;
				lists.clear();
				adapter.setData(lists);
				adapter.notifyDataSetChanged();
				(downloadTask = new DownloadTask()).execute(listurl, Integer.toString(pageNo));
			}
		});

		btn_sort_sell = (LinearLayout) findViewById(R.id.btn_sort_sell);
		btn_sort_sell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same steps as the range button, with sort "sell" and this button highlighted.
				sort = "sell";
				btn_sort_range.setBackgroundResource(R.layout.border_sort_default);
				btn_sort_sell.setBackgroundResource(R.layout.border_sort_selected);
				btn_sort_rate.setBackgroundResource(R.layout.border_sort_default);
				pageNo = 1;
				lists.clear();
				adapter.setData(lists);
				adapter.notifyDataSetChanged();
				(downloadTask = new DownloadTask()).execute(listurl, Integer.toString(pageNo));
			}
		});

		btn_sort_rate = (LinearLayout) findViewById(R.id.btn_sort_rate);
		btn_sort_rate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same steps as the range button, with sort "rate" and this button highlighted.
				sort = "rate";
				btn_sort_range.setBackgroundResource(R.layout.border_sort_default);
				btn_sort_sell.setBackgroundResource(R.layout.border_sort_default);
				btn_sort_rate.setBackgroundResource(R.layout.border_sort_selected);
				pageNo = 1;
				lists.clear();
				adapter.setData(lists);
				adapter.notifyDataSetChanged();
				(downloadTask = new DownloadTask()).execute(listurl, Integer.toString(pageNo));
			}
		});

		listView = (ListView) findViewById(R.id.list_product);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// load the next page once scrolling stops at the bottom of the list
					if (isScroll && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						// pageNo is advanced only when a response arrives. A request started while
						// another is still pending asks for the same page, and only the last one's
						// rows are added.
						(downloadTask = new DownloadTask()).execute(listurl, Integer.toString(pageNo));
					}
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Example: with firstVisibleItem 3, visibleItemCount 7 and totalItemCount 10, the
				// last item is on screen, so this is true. The count includes the footer while it
				// is attached.
				isScroll = (firstVisibleItem + visibleItemCount == totalItemCount);
			}
		});
		// The click listeners above read adapter only when they fire, so creating it here, after
		// they are set, is enough.
		adapter = new ProductListAdapter(ProductListActivity.this);
		listView.setAdapter(adapter);
	}

	@Override
	public void run() {
		super.run();
		if (isload) {
			(downloadTask = new DownloadTask()).execute(listurl, Integer.toString(pageNo));
			isload = false;
		}
	}

	/**
	 * Loads one row image off the main thread and caches it in appfilecache. Its result is applied
	 * only if the view still belongs to the same URL.
	 */
	private final class AsyncImageTask extends AsyncTask<String, Integer, Uri> {
		private ImageView iv_header;
		private String imageUrl;

		public AsyncImageTask(ImageView iv_header, String imageUrl) {
			this.iv_header = iv_header;
			this.imageUrl = imageUrl;
		}

		@Override
		protected Uri doInBackground(String... params) {
			Uri temp = null;
			try {
				// Any failure gives a null Uri, which leaves the default drawable that getView set
				// in place.
				temp = HttpUtils.getImageURI(params[0], appfilecache);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return temp;
		}

		@Override
		protected void onPostExecute(Uri result) {
			super.onPostExecute(result);
			// Row views are recycled, so the tag may now hold another row's URL; checking it stops
			// a slow download from overwriting a newer image.
			if (iv_header != null && result != null && iv_header.getTag() != null && iv_header.getTag().equals(imageUrl)) {
				iv_header.setImageURI(result);
			}
		}
	}

	/**
	 * Fetches one page. params[0] is the endpoint URL and params[1] is the page number as a
	 * string.
	 */
	class DownloadTask extends AsyncTask<String, Void, List<Map<String, Object>>> {
		@Override
		protected List<Map<String, Object>> doInBackground(String... params) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			String url = params[0];
			String page = params[1];
			try {
				LogUtils.d("nodeid", nodeid);
				Map<String, String> queryDic = new HashMap<String, String>();
				// Credentials and location come from BaseActivity fields; geoLat is sent as xnum
				// and geoLng as ynum.
				queryDic.put("mobile", userentity.getMobile());
				queryDic.put("userpwd", userentity.getPassword());
				queryDic.put("age", age);
				queryDic.put("sex", sex);
				queryDic.put("online", online);
				queryDic.put("range", range);
				queryDic.put("nodeid", nodeid);
				queryDic.put("keyword", keyword);
				queryDic.put("province", provincename);
				queryDic.put("city", cityname);
				queryDic.put("district", districtname);
				queryDic.put("xnum", String.valueOf(geoLat));
				queryDic.put("ynum", String.valueOf(geoLng));
				queryDic.put("sort", sort);
				queryDic.put("page", page);

				JSONObject jsonObject = HttpUtils.post(url, queryDic);
				// If the response has no "list" array this throws; the catch below then returns an
				// empty list, which onPostExecute treats as the end of the data.
				JSONArray productlist = jsonObject.getJSONArray("list");

				// isNull(0) is true for an empty array, so an empty page yields no rows.
				if (!productlist.isNull(0)) {
					for (int i = 0; i < productlist.length(); i++) {
						JSONObject jsonData = productlist.getJSONObject(i);

						Map<String, Object> map = new HashMap<String, Object>();
						// Every key is copied with its value as parsed, so getView sees the JSON
						// types (numbers, strings, JSONObject.NULL) and calls toString on them.
						Iterator<String> iter = jsonData.keys();
						while (iter.hasNext()) {
							String key = iter.next();
							Object value = jsonData.get(key);
							map.put(key, value);
						}
						list.add(map);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<Map<String, Object>> result) {
			super.onPostExecute(result);
			// Only the most recently started task may change the list, so responses from
			// superseded requests are dropped here.
			if (this != downloadTask) {
				return;
			}
			// Example: a page of 10 rows is appended and pageNo goes from 1 to 2, while isScroll
			// keeps its value; a page of 7 rows is appended too, but isScroll is cleared.
			if (result.size() > 0) {
				lists.addAll(result);
				adapter.setData(lists);
				adapter.notifyDataSetChanged();
				pageNo++;
				if (result.size() < 10)
					isScroll = false;
			} else
				isScroll = false;

			// The footer is removed after the last request's response, whether it was empty or not.
			if (listView.getFooterViewsCount() != 0) {
				listView.removeFooterView(loadingView);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The footer is added only if none is attached, so overlapping requests share one
			// footer. Passing false makes it not selectable, and setSelection(lists.size()) moves
			// to it, just past the last row.
			if (listView.getFooterViewsCount() == 0) {
				listView.addFooterView(loadingView, null, false);
				listView.setSelection(lists.size());
			}
		}
	}

	/**
	 * Binds each row map to a list_homeproduct view; its list is the activity's lists, set through
	 * setData.
	 */
	public class ProductListAdapter extends BaseAdapter {
		LayoutInflater inflater;
		List<Map<String, Object>> list;

		public void setData(List<Map<String, Object>> list) {
			this.list = list;
		}

		public ProductListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Before the first setData the list is null, and zero rows are reported.
			return (list == null) ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		@SuppressLint("InflateParams")
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder vhHolder;
			if (convertView == null) {
				vhHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.list_homeproduct, null);
				vhHolder.product_logo = (RoundImageView) convertView.findViewById(R.id.product_logo);
				vhHolder.user_sex = (ImageView) convertView.findViewById(R.id.user_sex);
				vhHolder.user_age = (TextView) convertView.findViewById(R.id.user_age);
				vhHolder.product_title = (TextView) convertView.findViewById(R.id.product_title);
				vhHolder.product_money = (TextView) convertView.findViewById(R.id.product_money);
				vhHolder.product_nodename = (TextView) convertView.findViewById(R.id.product_nodename);
				vhHolder.product_idcard = (ImageView) convertView.findViewById(R.id.product_idcard);
				vhHolder.product_cash = (ImageView) convertView.findViewById(R.id.product_cash);
				vhHolder.product_trade = (TextView) convertView.findViewById(R.id.product_trade);
				vhHolder.product_range = (TextView) convertView.findViewById(R.id.product_range);
				convertView.setTag(vhHolder);
			} else {
				vhHolder = (ViewHolder) convertView.getTag();
			}

			// Every row map must hold each key read below, because a missing key makes toString
			// throw.
			String product_thumb = list.get(position).get("thumb").toString();
			String member_thumb = list.get(position).get("userthumb").toString();
			// The product thumbnail is used, or the member thumbnail when the product has none.
			String productshowthumb = product_thumb;
			if (Utils.isEmpty(productshowthumb)) {
				productshowthumb = member_thumb;
			}
			// The tag is set and the default image reset before any load starts, because a
			// recycled view may still show an earlier row's picture.
			vhHolder.product_logo.setTag(productshowthumb);
			vhHolder.product_logo.setImageResource(R.drawable.member_defaultthumb);
			if (!Utils.isEmpty(productshowthumb)) {
				AsyncImageTask asy_imageTask = new AsyncImageTask(vhHolder.product_logo, productshowthumb);
				asy_imageTask.execute(productshowthumb);
			}

			// Only these two exact values show one of the two icons; any other value hides the
			// icon.
			String usersex = list.get(position).get("sex").toString();
			if (usersex.equals("男")) {
				vhHolder.user_sex.setVisibility(View.VISIBLE);
				vhHolder.user_sex.setImageDrawable(getResources().getDrawable(R.drawable.sex_icon_man));
			} else if (usersex.equals("女")) {
				vhHolder.user_sex.setVisibility(View.VISIBLE);
				vhHolder.user_sex.setImageDrawable(getResources().getDrawable(R.drawable.sex_icon_woman));
			} else {
				vhHolder.user_sex.setVisibility(View.GONE);
			}

			String userage = list.get(position).get("birthday").toString();
			// A birthday value of "0" hides the age text.
			if (!userage.equals("0")) {
				vhHolder.user_age.setVisibility(View.VISIBLE);
				vhHolder.user_age.setText(userage + "岁");
			} else {
				vhHolder.user_age.setVisibility(View.GONE);
			}

			vhHolder.product_title.setText(list.get(position).get("title").toString());

			// Price and unit are joined into HTML so that the " / unit" part renders in grey.
			vhHolder.product_money.setText(Html.fromHtml(list.get(position).get("price") + "<font color=\"#c0c0c0\"> / " + list.get(position).get("unit") + "</font>"));

			String province = list.get(position).get("province").toString();
			String city = list.get(position).get("city").toString();
			String address = list.get(position).get("address").toString();
			if (!Utils.isEmpty(province))
				address = address.replace(province, "");
			if (!Utils.isEmpty(city))
				address = address.replace(city, "");
			if (!Utils.isEmpty(address))
				address.trim();

			String nodename = list.get(position).get("nodename").toString();
			vhHolder.product_nodename.setText(nodename);

			String idcard_status = list.get(position).get("idcard_status").toString();
			// "0" hides the badge; any other value shows it.
			if (idcard_status.equals("0")) {
				vhHolder.product_idcard.setVisibility(View.GONE);
			} else {
				vhHolder.product_idcard.setVisibility(View.VISIBLE);
			}

			String cash_money = list.get(position).get("cash_money").toString();
			// Same rule as the idcard badge: "0" hides the icon, anything else shows it.
			if (cash_money.equals("0")) {
				vhHolder.product_cash.setVisibility(View.GONE);
			} else {
				vhHolder.product_cash.setVisibility(View.VISIBLE);
			}

			String tradecount = list.get(position).get("tradecount").toString();
			String assessrate = list.get(position).get("assessrate").toString();
			vhHolder.product_trade.setText(Html.fromHtml("成交（<font color=\"#f25a0e\">" + tradecount + "</font>） 好评（<font color=\"#f25a0e\">" + assessrate + "%</font>）"));

			// The value is divided by 1000 and shown as km with two decimals, for example 1534
			// becomes "1.53km"; zero or below shows "0m". A non-numeric value makes parseDouble
			// throw.
			Double range = Double.parseDouble(list.get(position).get("range").toString());
			if (range > 0)
				vhHolder.product_range.setText(String.format("%.2f", (range / 1000)) + "km");
			else
				vhHolder.product_range.setText("0m");

			// The listener reads the adapter's list at click time and sends the row's "id" as the
			// infoid extra to ProductViewActivity.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					LogUtils.d("list", position + "-index");
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("infoid", list.get(position).get("id").toString());
					intent.putExtras(bundle);
					intent.setClass(getApplication(), ProductViewActivity.class);
					startActivity(intent);
				}
			});
			return convertView;
		}
	}

	/**
	 * Holds the views of one inflated row; it is kept in the view's tag so that recycled rows skip
	 * findViewById.
	 */
	static class ViewHolder {
		RoundImageView product_logo;
		ImageView user_sex;
		TextView user_age;
		TextView product_title;
		TextView product_money;
		TextView product_nodename;
		ImageView product_idcard;
		ImageView product_cash;
		TextView product_trade;
		TextView product_range;
	}
}
