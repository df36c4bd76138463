/*
 * Shows the home screen: a list of nearby offerings fetched page by page from the server, topped
 * by an auto-scrolling banner with category shortcuts and an in-list search/filter bar.
 * onActivityCreated calls initialize to bind views and the scroll listener. run reads location
 * fields inherited from BaseFragment and, when both coordinates are positive, starts DownloadTask
 * for page 1. Each DownloadTask appends rows to lists, which ProductListAdapter reads by
 * reference, and advances pageNo; stopping at the bottom of the list requests the next page. Rows
 * fetch thumbnails with AsyncImageTask, and mHandler turns the banner every five seconds until the
 * view is destroyed.
 */
package com.milevel.skill;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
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

/**
 * 首页界面
 */
public class HomeFragment extends BaseFragment{
        	
	public TextView text_city;
	public ImageView btn_city;
	public ImageView btn_search;
	public ImageView btn_more;
	private LinearLayout app_loading;
	/**
	 * Shown instead of the list when run finds no usable location.
	 */
	private LinearLayout app_nofixe;
	
	private ListView listView;
	private ProductListAdapter adapter;
	private LinearLayout product_search_filter;
	private LinearLayout product_category_import;
	private LinearLayout btn_node_all;
	private LinearLayout btn_node_call;
	private LinearLayout btn_node_gym;
	private LinearLayout btn_node_street;
	private LinearLayout btn_node_dog;	
	private LinearLayout btn_node_bars;	
	private LinearLayout btn_node_errands;	
	private LinearLayout btn_node_sports;	

	/**
	 * Next page to request; it starts at 1 and grows only after a page returns at least one row.
	 */
	private int pageNo=1;
	/**
	 * True while the last list item, which may be the loading footer, is on screen; onScroll
	 * recomputes it on every scroll event, and an idle scroll state with it set triggers the next
	 * page.
	 */
	boolean isScroll = false;
	/**
	 * Pages already requested or in flight, so the same page is not fetched twice; a page is
	 * removed again only when its request throws.
	 */
	List<Integer> requestpage = new ArrayList<Integer>();
	/**
	 * Every row loaded so far across all pages; the adapter holds this same list, so appending
	 * here is what the adapter shows after notifyDataSetChanged.
	 */
	List<Map<String, Object>> lists = new ArrayList<Map<String,Object>>();
	
	private final static int MSG_CHANGE_PHOTO = 1;
    private final static int PHOTO_CHANGE_TIME = 5000;
    private  ViewPager viewPager;
    private  ImageView[] tips;
    private  ImageView[][] mImageViews;
    private  int[] imgIdArray ;
    /**
     * Drives the banner auto-scroll. Each MSG_CHANGE_PHOTO moves the pager one page forward and
     * schedules the next one, so one message keeps the cycle going until onDestroyView removes it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {

                case MSG_CHANGE_PHOTO:
                    int index = viewPager.getCurrentItem();
                    viewPager.setCurrentItem(index + 1);
                    mHandler.sendEmptyMessageDelayed(MSG_CHANGE_PHOTO, PHOTO_CHANGE_TIME);
                    break;
            }
            super.dispatchMessage(msg);
        }
    };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home,container,false);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initialize();
		// Sends the user's mobile, password field and the id from Utils.getJPushId to the server
		// on a plain thread so the network call stays off the main thread; any failure is only
		// printed.
		new Thread(){
			public void run() {
				try {
					Map<String, String> queryDic = new HashMap<String,String>();	
					queryDic.put("mobile",userentity.getMobile());
					queryDic.put("userpwd",userentity.getPassword());
					queryDic.put("jpushid", Utils.getJPushId(getActivity().getApplication()));
					HttpUtils.post("https://skill.example/index.php?m=android&c=member&a=jpushid", queryDic);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}	
		}.start();
	}
	
	/**
	 * Footer shown while a page downloads; DownloadTask adds it before and removes it after each
	 * request.
	 */
	private LinearLayout loadingView = null;
	
	@Override
	public void onDestroyView() {
		// Stops the self-rescheduling banner message, otherwise the handler would keep touching
		// viewPager after its view is gone.
		mHandler.removeMessages(MSG_CHANGE_PHOTO);
		super.onDestroyView();
	}
	
	@Override
	public void run() {
		super.run();	
		//设置城市 
		if(Utils.isEmpty(cityname)){
			text_city.setText(R.string.base_unknown);
		}else{
			text_city.setText(cityname);
		}
		LogUtils.d("home",cityname);
		// Only strictly positive latitude and longitude count as a fix; zero or negative values
		// fall through to the no-location view.
		if(geoLat > 0 && geoLng > 0){
			// isload makes the first-page download start only once, however often run is invoked.
			if(isload){
				new DownloadTask().execute(listurl, Integer.toString(pageNo));
				isload = false;
			}
		}else{
			app_loading.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			app_nofixe.setVisibility(View.VISIBLE);
			text_city.setText(R.string.base_unknown);
		}
	}

	 private String listurl = "https://skill.example/index.php?m=android&c=product";
	 
   @Override
   @SuppressLint("InflateParams")
public void initialize(){
    	super.initialize();   	
    	app_loading = (LinearLayout)this.getView().findViewById(R.id.app_loading);
    	// Inflated with no parent because it is attached later as a list footer, not to a layout
    	// here.
    	loadingView = (LinearLayout) LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.data_loading, null); 
    	app_nofixe = (LinearLayout)this.getView().findViewById(R.id.app_nofixe); 
    	    	
    	text_city = (TextView)this.getView().findViewById(R.id.text_city);
    	btn_city = (ImageView)this.getView().findViewById(R.id.btn_city);
    	btn_city.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
    	
    	btn_search = (ImageView)this.getView().findViewById(R.id.btn_search);
    	btn_search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent =new Intent();
				intent.setClass(getActivity().getApplicationContext(), ProductSearchActivity.class);
				startActivity(intent);
			}
		});
    	
    	btn_more = (ImageView)this.getView().findViewById(R.id.btn_more);
    	btn_more.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(getActivity().getApplication(), "暂未开通", Toast.LENGTH_SHORT).show();
			}
		});

    	// Looked up before the headers are added, so this resolves to the bar in the fragment
    	// layout, which onScroll pins when the headers scroll away.
    	product_search_filter = (LinearLayout)this.getView().findViewById(R.id.product_search_filter);
    	
		listView = (ListView)this.getView().findViewById(R.id.list_product);
		adapter = new ProductListAdapter(getActivity().getApplication());
		// Two headers are added before any adapter is set; the adapter is attached only when page
		// 1 arrives. These two headers are why row clicks subtract 2 from the position.
		listView.addHeaderView(new CategoryHeadView(getActivity().getApplication()));	
		listView.addHeaderView(new FilterHeadView(getActivity().getApplication()));	
		AbsListView.OnScrollListener listener = new AbsListView.OnScrollListener() {


			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// Loads the next page only when scrolling stops with the last item visible;
					// DownloadTask then ignores the call if that page is already in requestpage.
					if(isScroll && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
						new DownloadTask().execute(listurl, Integer.toString(pageNo));
					}
					break;

				default:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// totalItemCount includes both headers and any footer. Example: first 5, visible
				// 6, total 11 gives 5 + 6 == 11, so isScroll becomes true.
				isScroll = ((firstVisibleItem + visibleItemCount) == totalItemCount) ? true : false;
				// Once the first header has scrolled off (first visible item 1 or more), the
				// pinned filter bar is shown; otherwise it is hidden and its negative top padding
				// equal to its height shifts it out of view.
				if(firstVisibleItem>=1){
					product_search_filter.setVisibility(View.VISIBLE);
					product_search_filter.setPadding(0, 0, 0, 0);
				}else{
					product_search_filter.setVisibility(View.GONE);
					product_search_filter.setPadding(0, -product_search_filter.getHeight(), 0, 0);
				}
				product_search_filter.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent =new Intent();
						intent.setClass(getActivity().getApplicationContext(), ProductSearchActivity.class);
						startActivity(intent);
					}
				});
			}
		};
		listView.setOnScrollListener(listener);
    	
    }

    /**
     * 首页商品列表的Adapter
     */
    public class ProductListAdapter extends BaseAdapter{
    	List<Map<String, Object>> list;
    	LayoutInflater inflater;
        
    	/**
    	 * Keeps a reference, not a copy, so later additions to the passed list show up after
    	 * notifyDataSetChanged.
    	 */
    	public void setData(List<Map<String, Object>> data){
    		this.list = data;
    	}
    	
    	public ProductListAdapter(Context context){
    		this.inflater=LayoutInflater.from(context);
    	}
    	
		@Override
		public int getCount() {
			// Returns 0 until setData has been called, so the list can render before any data
			// exists.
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
			ViewHolder vhHolder = null;
			// Standard view recycling: a new row is inflated and its child views cached in a
			// ViewHolder tag only when no recycled view is offered.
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
			
			// Every row map must contain each key read below; toString on a missing key throws, so
			// the server rows are expected to carry all of them.
			String product_thumb = list.get(position).get("thumb").toString();
			String member_thumb = list.get(position).get("userthumb").toString();
			
			// Uses the offering's own image and falls back to the member's avatar when the
			// offering has none.
			String productshowthumb = product_thumb;
			if(Utils.isEmpty(productshowthumb)){
				productshowthumb = member_thumb;
			}
			// The tag records which URL this recycled image view currently wants; AsyncImageTask
			// compares it before setting its result, so a late download for an earlier row is not
			// shown here.
			vhHolder.product_logo.setTag(productshowthumb);	
			// Shows the default avatar at once, so a recycled row does not keep the previous row's
			// picture while loading.
			vhHolder.product_logo.setImageResource(R.drawable.member_defaultthumb);
			if(!Utils.isEmpty(productshowthumb)){
				AsyncImageTask task = new AsyncImageTask(vhHolder.product_logo,productshowthumb);
				task.execute(productshowthumb);			
			}
			
			// Only the two exact values 男 and 女 show an icon; any other value hides it.
			String usersex = list.get(position).get("sex").toString();
			if(usersex.equals("男")){
				vhHolder.user_sex.setVisibility(View.VISIBLE);
				vhHolder.user_sex.setImageDrawable(getResources().getDrawable(R.drawable.sex_icon_man));
			}else if(usersex.equals("女")){
				vhHolder.user_sex.setVisibility(View.VISIBLE);
				vhHolder.user_sex.setImageDrawable(getResources().getDrawable(R.drawable.sex_icon_woman));
			}else{
				vhHolder.user_sex.setVisibility(View.GONE);
			}
			
			String userage = list.get(position).get("birthday").toString();
			// A value of "0" hides the age; any other value is shown followed by 岁.
			if(!userage.equals("0")){
				vhHolder.user_age.setVisibility(View.VISIBLE);
				vhHolder.user_age.setText(userage + "岁");
			}else{
				vhHolder.user_age.setVisibility(View.GONE);
			}
			
			vhHolder.product_title.setText(list.get(position).get("title").toString());
			// Price and unit are built as HTML, so the price is shown larger in one color and "/
			// unit" follows in grey.
			vhHolder.product_money.setText(Html.fromHtml("<big><font color=\"#ff5700\">" + list.get(position).get("price") + "</font></big>"
					+ "<font color=\"#c0c0c0\"> / " + list.get(position).get("unit") + "</font>"));
			
			String province = list.get(position).get("province").toString();
			String city = list.get(position).get("city").toString();
			String address = list.get(position).get("address").toString();
			if(!Utils.isEmpty(province)){
				address = address.replace(province, "");
			}
			if(!Utils.isEmpty(city)){
				address = address.replace(city, "");
			}
			if(!Utils.isEmpty(address)){
				address = address.trim();
			}

			String nodename = list.get(position).get("nodename").toString();
			vhHolder.product_nodename.setText(nodename);			
			
			
			String idcard_status = list.get(position).get("idcard_status").toString();
			// Any value other than "0" shows the badge, including empty strings.
			if(idcard_status.equals("0")){
				vhHolder.product_idcard.setVisibility(View.GONE);
			}else{
				vhHolder.product_idcard.setVisibility(View.VISIBLE);
			}
			
			String cash_money = list.get(position).get("cash_money").toString();
			if(cash_money.equals("0")){
				vhHolder.product_cash.setVisibility(View.GONE);
			}else{
				vhHolder.product_cash.setVisibility(View.VISIBLE);
			}			
			
			String tradecount = list.get(position).get("tradecount").toString();
			
			String assessrate = list.get(position).get("assessrate").toString();
			
			vhHolder.product_trade.setText(Html.fromHtml("成交（<font color=\"#f25a0e\">" + tradecount + "</font>）"
					+ " 好评（<font color=\"#f25a0e\">" + assessrate + "%</font>）"));
			// Parsed as doubles, so a row whose xnum or ynum is not numeric throws here while the
			// row is drawn.
			Double xnum = Double.parseDouble(list.get(position).get("xnum").toString());
			Double ynum = Double.parseDouble(list.get(position).get("ynum").toString());
			LatLng startLatlng = new LatLng(geoLat, geoLng);
			LatLng endLatlng = new LatLng(xnum, ynum);
		    if (startLatlng != null && endLatlng != null) {
		    	// calculateLineDistance gives meters; dividing by 1000 gives kilometers. Example:
		    	// 1234.5 m becomes 1.2345 and prints as "1.23km".
		    	float distance = AMapUtils.calculateLineDistance(startLatlng,endLatlng)/1000;
		    	vhHolder.product_range.setText(String.format("%.2f", distance) + "km");
		    }else{
		    	vhHolder.product_range.setText("0m");
		    }
		    
		    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {				
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					//减去列表的两个头部，点头部不打开
					if(position < 2){
						return;
					}
					position-=2;
					LogUtils.d("list", position + "-index");
					Intent intent =new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("infoid",list.get(position).get("id").toString());
					intent.putExtras(bundle);
					intent.setClass(getActivity().getApplication(), ProductViewActivity.class);
					startActivity(intent);
					
				}
			});
		    
			return convertView;
		}
    }
    
	private class OnClickLishtenerImpl implements View.OnClickListener{
		@Override
		public void onClick(View view) {
		}
	}

    
	/**
	 * viewholder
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
	
    /**
     * Cleared by run after the first-page download starts, so later calls do not start it again.
     */
    private Boolean isload = true;
	
	 /**
	  * Fetches one page of rows in the background and appends them on the main thread. Call with
	  * (url, page number as text); the page string must parse as an integer.
	  */
	 class DownloadTask extends AsyncTask<String, Void, List<Map<String,Object>>> {

		 
			@Override
			protected List<Map<String, Object>> doInBackground(String... params) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				String url = params[0];
				String page = params[1];
				Integer intpage = Integer.parseInt(page);
				// A page already in requestpage returns an empty list without any request. Since a
				// page that came back empty is never removed, later requests for that page also
				// stay empty.
				if(!requestpage.contains(intpage)){
					requestpage.add(intpage);
					try {
						Map<String, String> queryDic = new HashMap<String,String>();	
						queryDic.put("mobile",userentity.getMobile());
						queryDic.put("userpwd",userentity.getPassword());
						queryDic.put("province",provincename);
						queryDic.put("city",cityname);
						queryDic.put("district",districtname);
						queryDic.put("xnum",String.valueOf(geoLat));
						queryDic.put("ynum",String.valueOf(geoLng));
						queryDic.put("page",page);
						JSONObject json  = HttpUtils.post(url, queryDic);
						JSONArray productlist = json.getJSONArray("list");
						// On an empty JSON array isNull(0) is true, so no rows are read and an
						// empty list is returned.
						if(!productlist.isNull(0)){
							for (int i = 0; i < productlist.length(); i++) {
								JSONObject jsonObject = productlist.getJSONObject(i);
								Map<String, Object> map = new HashMap<String, Object>();
								// Copies every JSON field into the map as is, so the adapter sees
								// the server's own keys and value types.
								Iterator<?> iterator = jsonObject.keys();
								while (iterator.hasNext()) {
									String key = (String) iterator.next();
									Object value = jsonObject.get(key);
									map.put(key, value);
								}
								list.add(map);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Removing the page on failure lets a later scroll to the bottom request
						// it again.
						requestpage.remove(intpage);
					}
				}
				return list;
			}

			@Override
			protected void onPostExecute(List<Map<String, Object>> result) {
				super.onPostExecute(result);
				// Only a non-empty result moves pageNo forward, so an empty page leaves the same
				// page number for the next call.
				if(result.size() > 0){
					lists.addAll(result);
					adapter.setData(lists);
					// The adapter is attached only when the first page arrives, after the headers
					// were added in initialize.
					if(pageNo == 1){
						listView.setAdapter(adapter);
					}
					// A page with fewer than 10 rows clears isScroll; onScroll sets it again on
					// the next scroll event.
					if(result.size()<10){
						isScroll = false;
					}
					adapter.notifyDataSetChanged();
					pageNo++;
				}else{
					isScroll = false;
				}
				// Removes the loading footer whether or not rows arrived, and hides the
				// full-screen loading view after the first result.
				if(listView.getFooterViewsCount()!=0){
					listView.removeFooterView(loadingView);
				}
				app_loading.setVisibility(View.GONE);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Adds the footer only if none is present, as not selectable, then moves the
				// selection to lists.size(), a position that also counts the two headers.
				if(listView.getFooterViewsCount()==0){
					listView.addFooterView(loadingView, null, false);
					listView.setSelection(lists.size());
				}
			}	
	 }
	 
    //下载图片的异步线程AsyncTask
    private final class AsyncImageTask extends AsyncTask<String, Integer, Uri>{
    	private String imageUrl;
    	private ImageView iv_header;
    	
		public AsyncImageTask(ImageView iv_header,String imageUrl) {
			this.iv_header = iv_header;
			this.imageUrl = imageUrl;
		}

		@Override
		protected Uri doInBackground(String... params) {
			// Stays null when the download throws, and onPostExecute then leaves the default image
			// in place.
			Uri imageURI = null;
			try {
				imageURI = HttpUtils.getImageURI(params[0],appfilecache);				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return imageURI;
		}
		
		
		@Override
		protected void onPostExecute(Uri result) {
			super.onPostExecute(result);
			// Checks the tag so a recycled view that now belongs to another row keeps its new
			// image.
			if(result!=null && iv_header.getTag()!=null && iv_header.getTag().equals(imageUrl)){
				iv_header.setImageURI(result);
			}
		}

    }
    
    /**
	 * 广告滑动适配器
	 *
	 */
	public class SlideAdapter extends PagerAdapter{ 
	    
	    @Override  
	    public int getCount() {  
	    	// A practically unbounded count so the banner can keep moving forward; positions are
	    	// wrapped onto the images by the modulo math.
	    	return Integer.MAX_VALUE; 
	    }  
	    
	    @Override  
	    public boolean isViewFromObject(View arg0, Object arg1) {  
	        return arg0 == arg1;  
	    }  
	    
	    @Override  
	    public void destroyItem(View view, int position, Object object) {  
	    	// With one image, column 0 is used for every position. Example with 3 images: position
	    	// 151 gives row 151/3 = 50, 50 % 2 = 0, and column 151 % 3 = 1.
	    	if(imgIdArray.length==1){
	    		((ViewPager)view).removeView(mImageViews[position/imgIdArray.length%2][0]);
	    	}else{
	    		((ViewPager)view).removeView(mImageViews[position/imgIdArray.length%2][position%imgIdArray.length]);
	    	}
	    }  
	    
	    
	    @Override  
	    public Object instantiateItem(View view, int position) { 
	    	// With a single image the view is returned without being added here, and swiping is
	    	// blocked by the touch listener.
	    	if(imgIdArray.length==1){
	    		return mImageViews[position/imgIdArray.length%2][0];
	    	}else{
	    		((ViewPager)view).addView(mImageViews[position/imgIdArray.length%2][position%imgIdArray.length], 0);
	    		return mImageViews[position/imgIdArray.length%2][position%imgIdArray.length];
	    	}
	    }  
	}
	
	/**
	 * 设置选中的tip的背景 
	 * @param selectItems 
	 */ 
	private void setImageBackground(int selectItems){ 
	    
	    // Marks exactly one dot, the one whose index equals selectItems, as focused and all others
	    // as normal.
	    for(int i=0; i<tips.length; i++){
        	if(i == selectItems){ 
	            tips[i].setBackgroundResource(R.drawable.slide_point_focused); 
	        }else{ 
	            tips[i].setBackgroundResource(R.drawable.slide_point); 
	        } 
	    } 
	} 
	
	/**
	 * 广告滚动头部
	 *
	 */
	private class CategoryHeadView extends RelativeLayout {
		private Context mContext;

		public CategoryHeadView(Context context) {
			super(context);
			mContext = context;
			inflate(mContext, R.layout.header_home, this);
			
			product_category_import = (LinearLayout)findViewById(R.id.product_category_import);
			
			ViewGroup group=(ViewGroup)findViewById(R.id.viewGroup);
			viewPager=(ViewPager)findViewById(R.id.viewPager);
			 
	        // The number of entries here sets both the number of dots and the columns in
	        // mImageViews.
	        imgIdArray = new int[]{R.drawable.slide_banner3, R.drawable.slide_banner2,R.drawable.slide_banner1};

	        //将点点加入到ViewGroup中
			tips=new ImageView[imgIdArray.length];
			// With one image or none, the dot row is hidden.
			if(imgIdArray.length <=1 ){
				group.setVisibility(View.GONE);
			}
	        for(int i=0; i<tips.length; i++){
	            ImageView imageView=new ImageView(getActivity().getApplication());  
	            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(20,20);
	            layoutParams.setMargins(10, 0, 10, 0);
	            imageView.setLayoutParams(layoutParams);
	            imageView.setAdjustViewBounds(true);
	            tips[i]=imageView;
	            if(i == 0){ 
	                tips[i].setBackgroundResource(R.drawable.slide_point_focused); 
	            }else{ 
	                tips[i].setBackgroundResource(R.drawable.slide_point); 
	            } 
	            group.addView(imageView);  
	        }

	        //将图片装载到数组中
	        mImageViews =new ImageView[2][];  
	        mImageViews[0]=new ImageView[imgIdArray.length];
	        mImageViews[1]=new ImageView[imgIdArray.length];
	        //循环加入滑动的图
	        for(int i=0; i< mImageViews.length;i++){
	        	for(int j=0;j<mImageViews[i].length;j++){
	        		ImageView imageView=new ImageView(getActivity().getApplication());
	        		 imageView.setBackgroundResource(imgIdArray[j]);
	        		 mImageViews[i][j]=imageView;
	        	}
	        }
	        //设置Adapter
	        viewPager.setAdapter(new SlideAdapter());
	        //设置监听，主要是设置点点的背景
	        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
				@Override
				public void onPageScrollStateChanged(int arg0) {
	            }
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				@Override
				public void onPageSelected(int arg0) {	
					// Reduces the endless page index to an image index, e.g. page 151 with 3
					// images highlights dot 1.
					setImageBackground(arg0%imgIdArray.length);
				}
			});
	        viewPager.setOnTouchListener(new View.OnTouchListener() {				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning true consumes the touch, so with no image or a single image the
					// user cannot swipe.
					return imgIdArray.length==0 || imgIdArray.length==1;
				}
			});
	        //设置当前的页面
	        viewPager.setCurrentItem(imgIdArray.length *50);

	        // Starts the auto-scroll cycle that mHandler keeps going.
	        mHandler.sendEmptyMessageDelayed(MSG_CHANGE_PHOTO, PHOTO_CHANGE_TIME);
	        
	        btn_node_all = (LinearLayout)findViewById(R.id.btn_node_all);
	        // Opens the full category list with no extras.
	        btn_node_all.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent =new Intent();
					intent.setClass(getActivity().getApplicationContext(), CategoryActivity.class);
					startActivity(intent);
				}
			});
	        btn_node_call = (LinearLayout)findViewById(R.id.btn_node_call);
	        btn_node_call.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent =new Intent();
					Bundle bundle = new Bundle();
					// Each shortcut below opens ProductListActivity with its own fixed nodeid
					// string.
					bundle.putString("nodeid", "31");
					intent.putExtras(bundle);
					intent.setClass(getActivity().getApplicationContext(), ProductListActivity.class);
					startActivity(intent);
				}
			});
	        
	        btn_node_gym = (LinearLayout)findViewById(R.id.btn_node_gym);
	        btn_node_gym.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent =new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("nodeid", "17");
					intent.putExtras(bundle);
					intent.setClass(getActivity().getApplicationContext(), ProductListActivity.class);
					startActivity(intent);
				}
			});
	        
	        btn_node_street = (LinearLayout)findViewById(R.id.btn_node_street);
	        btn_node_street.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent =new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("nodeid", "51");
					intent.putExtras(bundle);
					intent.setClass(getActivity().getApplicationContext(), ProductListActivity.class);
					startActivity(intent);
				}
			});
	        
	        btn_node_dog = (LinearLayout)findViewById(R.id.btn_node_dog);
	        btn_node_dog.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent =new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("nodeid", "13");
					intent.putExtras(bundle);
					intent.setClass(getActivity().getApplicationContext(), ProductListActivity.class);
					startActivity(intent);
				}
			});
	        
	        btn_node_bars = (LinearLayout)findViewById(R.id.btn_node_bars);
	        btn_node_bars.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent =new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("nodeid", "43");
					intent.putExtras(bundle);
					intent.setClass(getActivity().getApplicationContext(), ProductListActivity.class);
					startActivity(intent);
				}
			});
	        
	        btn_node_errands = (LinearLayout)findViewById(R.id.btn_node_errands);
	        btn_node_errands.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent =new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("nodeid", "86");
					intent.putExtras(bundle);
					intent.setClass(getActivity().getApplicationContext(), ProductListActivity.class);
					startActivity(intent);
				}
			});
	        
	        btn_node_sports = (LinearLayout)findViewById(R.id.btn_node_sports);
	        btn_node_sports.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent =new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("nodeid", "25");
					intent.putExtras(bundle);
					intent.setClass(getActivity().getApplicationContext(), ProductListActivity.class);
					startActivity(intent);
				}
			});
		}

	}
	
	
	/**
	 * 过滤头部
	 *
	 */
	private class FilterHeadView extends RelativeLayout {
		private Context mContext;
		
		LinearLayout search_filter;
		
		public FilterHeadView(Context context) {
			super(context);
			mContext = context;
			inflate(mContext, R.layout.header_filter, this);
			
			// This lookup runs inside the header, so it finds the header's own bar and not the
			// fragment's pinned one.
			search_filter = (LinearLayout)findViewById(R.id.product_search_filter);
			search_filter.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent =new Intent();
					intent.setClass(getActivity().getApplicationContext(), ProductSearchActivity.class);
					startActivity(intent);
				}
			});
		}

	}
}
