/*
 * Shows a paged list of reviews for the logged-in member, switchable between seller and buyer
 * reviews. Each page comes from a DownloadTask, which posts the credentials and page number off
 * the main thread, flattens each JSON row into a map and reads the good, middle and bad totals.
 * onPostExecute appends the rows to the shared lists, advances pageNo and rebuilds the totals
 * line. The scroll listener asks for the next page when the list settles with its last row
 * visible, and ProductListAdapter renders each map through a ViewHolder.
 */
package com.milevel.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.milevel.skill.BaseActivity;
import com.milevel.skill.CircleImageView;
import com.milevel.skill.R;
import com.milevel.utils.AsyncCircleImageTask;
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

public class MyAssessActivity extends BaseActivity {
	private TextView head_title;
	private TextView text_assess_tips;
	private ListView listView;
	private ProductListAdapter adapter;
	
	private LinearLayout btn_assess_seller;
	private LinearLayout btn_assess_buyer;
	private TextView text_assess_seller;
	private TextView text_assess_buyer;
	
	/**
	 * Next page to request. It starts at 1, is reset to 1 on a tab switch, and advances only after
	 * a page returns rows.
	 */
	private int pageNo = 1;
	/**
	 * onScroll sets this when the last row is visible, and onScrollStateChanged reads it when
	 * scrolling stops. onPostExecute clears it when a page comes back empty or page 1 is short.
	 */
	boolean isScroll = false;
	/**
	 * Backing rows for the adapter, which holds this same list, so clearing or appending here and
	 * then calling notifyDataSetChanged updates the view.
	 */
	List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
	
	/**
	 * Written in doInBackground and read in onPostExecute for the totals line; they keep the
	 * values from the last successful reply.
	 */
	private String goodcount;
	private String middlecount;
	private String badcount;
	
	private Dialog dialog;
	private String listurl = "https://api.example/index.php?m=android&c=member&a=assess_seller";
	private String order_type = "seller";
	private DownloadTask downloadTask; // the last page asked for; an earlier one's rows are dropped
	
	public void initialize() {
		super.initialize();
		checklogin();
		
		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText(R.string.member_assess);

		btn_assess_seller = (LinearLayout) findViewById(R.id.btn_assess_seller);
		btn_assess_buyer = (LinearLayout) findViewById(R.id.btn_assess_buyer);
		text_assess_seller = (TextView) findViewById(R.id.text_assess_seller);
		text_assess_buyer = (TextView) findViewById(R.id.text_assess_buyer);
		text_assess_tips = (TextView) findViewById(R.id.text_assess_tips);
		
		//卖家评价
		btn_assess_seller.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				text_assess_seller.setTextColor(getResources().getColor(R.color.head_title));
				text_assess_buyer.setTextColor(getResources().getColor(R.color.product_select_title));
				// Switching tabs resets paging and empties the list before page 1 is requested.
				// Reassigning downloadTask makes any task still running for the other tab stale.
				order_type = "seller";
				listurl = "https://api.example/index.php?m=android&c=member&a=assess_seller";
				pageNo = 1;
				lists.clear();
				adapter.setData(lists);
				adapter.notifyDataSetChanged();
				(downloadTask = new DownloadTask()).execute(listurl, Integer.toString(pageNo));
			}
		});
		
		//买家评价
		btn_assess_buyer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				text_assess_seller.setTextColor(getResources().getColor(R.color.product_select_title));
				text_assess_buyer.setTextColor(getResources().getColor(R.color.head_title));
				order_type = "buyer";
				listurl = "https://api.example/index.php?m=android&c=member&a=assess_buyer";
				pageNo = 1;
				lists.clear();
				adapter.setData(lists);
				adapter.notifyDataSetChanged();
				(downloadTask = new DownloadTask()).execute(listurl, Integer.toString(pageNo));
			}
		});
		
		adapter = new ProductListAdapter(getApplication());
		listView = (ListView) findViewById(R.id.list_assess);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loads pageNo when the list comes to rest at the bottom; a fling that stops short
				// of the end leaves isScroll false and loads nothing.
				if (isScroll && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// 滚动到了最底端
					(downloadTask = new DownloadTask()).execute(listurl, Integer.toString(pageNo));

				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: first visible 12 plus 8 visible equals 20 total, so the last row is in
				// view.
				if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
					isScroll = true;
				} else {
					isScroll = false;
				}
				System.out.println("---count---->" + totalItemCount + ",firstVisibleItem-->" + firstVisibleItem + ",visibleItemCount-->" + visibleItemCount);
			}
		});

		(downloadTask = new DownloadTask()).execute(listurl, Integer.toString(pageNo));
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_myassess);
		initialize();
		
	}
	
	
	
	
	
	/**
	 * Fetches one page; params are the endpoint and the page number as a string.
	 */
	class DownloadTask extends AsyncTask<String, Void, List<Map<String, Object>>> {

		@SuppressWarnings("unchecked")
		@Override
		protected List<Map<String, Object>> doInBackground(String... params) {
			
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			String url = params[0];
			String page = params[1];
			LogUtils.d("product", url);
			LogUtils.d("product", "page=" + page);
			try {
					Map<String, String> queryDic = new HashMap<String, String>();
					queryDic.put("mobile", userentity.getMobile());
					queryDic.put("userpwd", userentity.getPassword());
					queryDic.put("page", page);
					
					JSONObject json = HttpUtils.post(url, queryDic);
					
					// Rows and totals are read only when type is success. Any other type, a null
					// reply or a parse error yields an empty list, which onPostExecute treats as
					// no more records.
					String type = json.getString("type");
					if(type.equals("success")){
						goodcount = json.getString("goodcount");
						middlecount = json.getString("middlecount");
						badcount = json.getString("badcount");
						
						JSONArray jsonArray = json.getJSONArray("list");
						// isNull(0) is true both for an empty array and for a null first entry, so
						// either case adds no rows. Otherwise every key of each row object is
						// copied into that row's map.
						if(!jsonArray.isNull(0)){
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								Map<String, Object> item = new HashMap<String, Object>();
								Iterator iterator = jsonObject.keys();
								while (iterator.hasNext()) {
									String key = (String) iterator.next();
									Object value = jsonObject.get(key);
									item.put(key, value);
								}
								list.add(item);
							}
							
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
			// For example, page 2 of seller reviews arriving after the buyer tab was picked is
			// dropped here, since downloadTask now points at the buyer request.
			if (this != downloadTask) {
				return;
			}
			if (result.size() > 0) {
				lists.addAll(result);
				adapter.setData(lists);
				// For page 1 the adapter is set on the list again. A first page of fewer than
				// eight rows clears isScroll until the next onScroll recomputes it.
				if (pageNo == 1) {
					listView.setAdapter(adapter);
					if (result.size() < 8) {
						isScroll = false;
					}
				}
				adapter.notifyDataSetChanged();
				pageNo++;
			} else {
				// 如果没有更多记录了
				isScroll = false;
			}
			// The totals line is rebuilt after every reply that is not stale, even an empty one,
			// using whatever counts the fields hold at that point.
			text_assess_tips.setText(Html.fromHtml("好评:<font color=\"red\">" + goodcount 
					+ "</font>，中评:<font color=\"red\">" + middlecount 
					+ "</font>，差评:<font color=\"red\">" + badcount + "</font>"));
			
			if (dialog != null) {
				dialog.dismiss();
			}
		}

		@Override
		protected void onPreExecute() {

			if (dialog != null) {
				dialog.show();
			}
			super.onPreExecute();
		}

	}


	
	/**
	 * Adapter over the row maps passed to setData; getCount treats a null list as empty.
	 */
	public  class ProductListAdapter extends BaseAdapter {
		List<Map<String, Object>> list;

		public void setData(List<Map<String, Object>> list) {
			this.list = list;
		}

		LayoutInflater inflater = null;

		public ProductListAdapter(Context context) {
			inflater = LayoutInflater.from(context);

		}

		@Override
		public int getCount() {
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

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// General ListView optimization code.
			ViewHolder vhHolder;
			// A row layout is inflated only when there is no view to reuse, and its children are
			// cached in a ViewHolder tag, so reused views skip findViewById.
			if (convertView == null) {

				vhHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.list_memberassess, null);
				vhHolder.assess_buyerlogo = (CircleImageView) convertView.findViewById(R.id.assess_buyerlogo);
				vhHolder.assess_type = (ImageView) convertView.findViewById(R.id.assess_type);
				vhHolder.assess_buyernick = (TextView) convertView.findViewById(R.id.assess_buyernick);
				vhHolder.assess_time = (TextView) convertView.findViewById(R.id.assess_time);
				vhHolder.assess_product = (TextView) convertView.findViewById(R.id.assess_product);
				vhHolder.assess_content = (TextView) convertView.findViewById(R.id.assess_content);
				convertView.setTag(vhHolder);
			} else {
				vhHolder = (ViewHolder) convertView.getTag();
			}

			String buyerthumb = list.get(position).get("userthumb").toString();
			// The thumb URL goes on the image view's tag and the default picture is set first, so
			// a reused row drops its previous image before the async load starts. An empty URL
			// keeps the default picture.
			vhHolder.assess_buyerlogo.setTag(buyerthumb);
			vhHolder.assess_buyerlogo.setImageResource(R.drawable.member_defaultthumb);
			if (!Utils.isEmpty(buyerthumb)) {
				AsyncCircleImageTask task = new AsyncCircleImageTask(vhHolder.assess_buyerlogo, appfilecache, buyerthumb);
				task.execute(buyerthumb);
			}
			
			String order_assess_type = list.get(position).get("assesstype").toString();
			// Values 1, 2 and 3 pick the good, middle and bad icons; any other value leaves the
			// icon the reused view already had.
			if(order_assess_type.equals("1")){
				vhHolder.assess_type.setImageDrawable(getResources().getDrawable(R.drawable.icon_assess_good));
			}else if(order_assess_type.equals("2")){
				vhHolder.assess_type.setImageDrawable(getResources().getDrawable(R.drawable.icon_assess_middle));
			}else if(order_assess_type.equals("3")){
				vhHolder.assess_type.setImageDrawable(getResources().getDrawable(R.drawable.icon_assess_bad));
			}
			
			// usernick and assesstime must be present because toString is called on them; product
			// and content are joined by concatenation, which accepts a missing value.
			vhHolder.assess_buyernick.setText(list.get(position).get("usernick").toString());
			vhHolder.assess_time.setText(list.get(position).get("assesstime").toString());
			vhHolder.assess_product.setText("技能："+list.get(position).get("product"));
			vhHolder.assess_content.setText("评价："+list.get(position).get("content"));
			
			return convertView;
		}
	}
	
    /**
     * Cached child views of one row, stored as that row view's tag.
     */
    static class ViewHolder {
    	CircleImageView assess_buyerlogo;
    	ImageView assess_type;
    	TextView assess_buyernick;
    	TextView assess_time;
		TextView assess_product;
		TextView assess_content;
    }


}
