/*
 * Shows one member's profile header and that member's product list. onCreate inflates the layout,
 * shows a loading dialog and calls initialize, which reads the "memberid" extra and binds the
 * views. When run is invoked, it starts a single background request whose JSON is passed through
 * memberhandler to the main thread. The handler fills the header views, copies "productlist" into
 * lists, attaches ProductListAdapter and closes the dialog. Each row loads its thumbnail with
 * AsyncImageTask, which sets the image only if the view's tag still holds the same URL.
 */
package com.milevel.skill;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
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

/**
 * 会员详情页面
 *
 */
public class MemberViewActivity extends BaseActivity {

	private View productviewview;
	private Dialog progressDialog;

	private TextView head_title;
	private TextView user_nick;
	private ImageView user_sex;
	private TextView user_age;
	private TextView product_idcard; //实名
	private TextView product_cautionmoney; //押金
	private TextView user_sign;
	private CircleImageView product_member_logo;

	private ListView listView;
	private ProductListAdapter adapter;
	
	/**
	 * Stays "0" unless the intent carries a non-null, non-empty "memberid" extra; it is sent as
	 * the request parameter.
	 */
	private String member_id = "0";
	/**
	 * Guards run so the member request starts only once per activity instance.
	 */
	private Boolean isload = true;
	/**
	 * The same list object is handed to the adapter through setData, so clearing and refilling it
	 * here changes what the adapter renders.
	 */
	List<Map<String,Object>> lists = new ArrayList<Map<String,Object>>();

	@Override
	public void initialize() {
		super.initialize();
		// getExtras returns null when the activity was started without a bundle, hence the check
		// below.
		Bundle params = getIntent().getExtras();
		if(params != null){
			if(params.getString("memberid") != null && !params.getString("memberid").equals("")){
				member_id = params.getString("memberid");
			}
		}

		head_title = (TextView) this.findViewById(R.id.head_title);
		head_title.setText(R.string.member_view_title);
		
		user_nick = (TextView) this.findViewById(R.id.user_nick);
		user_sex = (ImageView) this.findViewById(R.id.user_sex);
		user_age = (TextView) this.findViewById(R.id.user_age);
		product_idcard = (TextView) this.findViewById(R.id.product_idcard);
		product_cautionmoney = (TextView) this.findViewById(R.id.product_cautionmoney);
		user_sign = (TextView) this.findViewById(R.id.user_sign);
		product_member_logo = (CircleImageView) this.findViewById(R.id.product_member_logo);
		
		//初始化列表
		listView = (ListView) this.findViewById(R.id.list_product);
		// The adapter is only created here; it is attached to listView in memberhandler once data
		// has arrived.
		adapter = new ProductListAdapter(MemberViewActivity.this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		productviewview = getLayoutInflater().inflate(R.layout.activity_member_view, null);
		setContentView(productviewview);
		// The dialog stays open until memberhandler dismisses it and resets the field to null.
		if (progressDialog == null) {
			progressDialog = Utils.createLoadingDialog(this);
			progressDialog.show();
		}
		
		// Must run after setContentView, because every findViewById in initialize needs the
		// inflated layout.
		initialize();
	}
	
	/**
	 * 发送http请求，获取会员信息
	 */
	public JSONObject getMemnberInfo() {
		// Stays null if the post throws; memberhandler then fails on its first lookup, skips all
		// view updates and still closes the dialog.
		JSONObject result = null;
		try{
			//http参数
			Map<String, String> params = new HashMap<String, String>();
			params.put("memberid", member_id);
			
			result = HttpUtils.post("https://api.example/index.php?m=android&c=member&a=view", params);
		}catch(Exception x){
			x.printStackTrace();
		}

		return result;
	}

	@SuppressLint("HandlerLeak")
	Handler memberhandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try {
				JSONObject json = (JSONObject) msg.obj;
				
				JSONObject userjson = json.getJSONObject("user");
				//头像
				String userthumb = userjson.getString("thumb");
				product_member_logo.setTag(userthumb);
				if(!Utils.isEmpty(userthumb)){
					AsyncCircleImageTask task = new AsyncCircleImageTask(product_member_logo,appfilecache, userthumb);
					task.execute(userthumb);
				}
				//用户昵称
				String usernick = userjson.getString("nick");
				user_nick.setText(usernick);
				//性别
	            String usersex = userjson.getString("sex");
	            // Only "女" swaps the icon; any other value leaves the layout's default image.
	            if(usersex.equals("女")){
	            	user_sex.setImageDrawable(getResources().getDrawable(R.drawable.sex_icon_woman));
	            }
	            //年龄
	            String userage = userjson.getString("birthday");
	            // A birthday of "0" shows "未知"; any other value is treated as an age, e.g. "25"
	            // becomes "25岁".
	            if(userage.equals("0")){
	            	user_age.setText("未知");
	            }else{
	            	user_age.setText(userage + "岁");
	            }
	            //实名状态 99：已认证
	            String idcard_status = userjson.getString("idcard_status");
	            // Only "99" counts as verified; every other status shows "未认证".
	            if(idcard_status.equals("99")){
	            	product_idcard.setText("已认证");
	            }else{
	            	product_idcard.setText("未认证");
	            }
	            //押金
	            String cash_money = userjson.getString("cash_amount");
	            // Only "1" shows "(300元)"; any other value shows "(0元)".
	            if(cash_money.equals("1")){
	            	product_cautionmoney.setText("(300元)");
	            }else{
	            	product_cautionmoney.setText("(0元)");
	            }
	            //签名
	            String usersign = userjson.getString("signature");
	            user_sign.setText(usersign);
				
	            //商品列表
				lists.clear();
				JSONArray productlist = json.getJSONArray("productlist");
				// org.json's isNull is true for an out-of-range index, so an empty array, or one
				// whose first element is null, adds no rows.
				if(!productlist.isNull(0)){
					for (int x = 0; x < productlist.length(); x++) {
						JSONObject sub = productlist.getJSONObject(x);
						
						Map<String, Object> mlist = new HashMap<String, Object>();
						
						// Copies every top-level key of the product object into the row map;
						// nested values are stored as they are.
						Iterator<String> iterator = sub.keys();
						while(iterator.hasNext()){
							String key = iterator.next();
							Object value = sub.get(key);
							mlist.put(key, value);
						}
						lists.add(mlist);
					}
				}
				
				LogUtils.d("product_view", "评论总数："+lists.size());
				
				// The adapter is attached and refreshed on every message, and only after lists is
				// filled.
				listView.setAdapter(adapter);
				adapter.setData(lists);
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}

			//关闭加载框
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	};

	@Override
	public void run() {
		super.run();
		//此加载只执行一次
		if(isload){
			// The network call runs off the main thread; its result, null included, is posted to
			// memberhandler.
			new Thread(){
				@Override
				public void run() {
					Message msg = new Message();
					//读取数据
					JSONObject json = getMemnberInfo();
					msg.obj = json;
					memberhandler.sendMessage(msg); // 发送消息
				};
			}.start();
			// Cleared as soon as the thread starts, not when it finishes, so a failed request is
			// not repeated by later calls to run.
			isload = false;
		}
	}

	/**
	 * 会员商品列表适配器
	 * 
	 */
	public class ProductListAdapter extends BaseAdapter {
		/**
		 * Null until setData is called; getCount then reports 0 so the list stays empty.
		 */
		List<Map<String,Object>> list;
		LayoutInflater inflater;

		public void setData(List<Map<String,Object>> l){
			list = l;
		}

		public ProductListAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size() ;
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A null convertView means a new row: it is inflated and its child views are cached in
			// a ViewHolder stored as the view's tag; recycled rows reuse that holder.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.list_homeproduct, null);
				holder.product_logo = (RoundImageView) convertView.findViewById(R.id.product_logo);
				holder.user_sex = (ImageView) convertView.findViewById(R.id.user_sex);
				holder.user_age = (TextView) convertView.findViewById(R.id.user_age);
				holder.product_title = (TextView) convertView.findViewById(R.id.product_title);
				holder.product_money = (TextView) convertView.findViewById(R.id.product_money);
				holder.product_nodename = (TextView) convertView.findViewById(R.id.product_nodename);
				holder.product_idcard = (ImageView) convertView.findViewById(R.id.product_idcard);
				holder.product_cash = (ImageView) convertView.findViewById(R.id.product_cash);
				holder.product_trade = (TextView) convertView.findViewById(R.id.product_trade);
				holder.product_range = (TextView) convertView.findViewById(R.id.product_range);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Each row map must contain every key read below; a missing key makes toString throw.
			String product_thumb = list.get(position).get("thumb").toString();
			// The tag and the placeholder are reset before loading because a recycled row may
			// still show the previous product's image; AsyncImageTask compares this tag on
			// completion.
			holder.product_logo.setTag(product_thumb);
			holder.product_logo.setImageResource(R.drawable.member_defaultthumb);
			if(!Utils.isEmpty(product_thumb)){
				//异步加载产品缩略图
				AsyncImageTask task = new AsyncImageTask(holder.product_logo, product_thumb);
				task.execute(product_thumb);
			}
			
			//性别
			String usersex = list.get(position).get("sex").toString();
			// "男" and "女" show their icon; any other value hides the icon.
			if(usersex.equals("男")){
				holder.user_sex.setVisibility(View.VISIBLE);
				holder.user_sex.setImageDrawable(getResources().getDrawable(R.drawable.sex_icon_man));
			}else if(usersex.equals("女")){
				holder.user_sex.setVisibility(View.VISIBLE);
				holder.user_sex.setImageDrawable(getResources().getDrawable(R.drawable.sex_icon_woman));
			}else{
				holder.user_sex.setVisibility(View.GONE);
			}
			
			//年龄
			String userage = list.get(position).get("birthday").toString();
			// A birthday of "0" hides the age; otherwise it is shown with the 岁 suffix.
			if (!userage.equals("0")) {
				holder.user_age.setVisibility(View.VISIBLE);
				holder.user_age.setText(userage + "岁");
			} else {
				holder.user_age.setVisibility(View.GONE);
			}
			
			holder.product_title.setText(list.get(position).get("title").toString());
			
			// Renders the price followed by the unit in gray, e.g. price 50 and unit 次 give "50 /
			// 次".
			holder.product_money.setText(Html.fromHtml(list.get(position).get("price") + "<font color=\"#c0c0c0\"> / " + list.get(position).get("unit") + "</font>"));
			
			//截取地址
			String province = list.get(position).get("province").toString();
			String city = list.get(position).get("city").toString();
			String addr = list.get(position).get("address").toString();
			if(!Utils.isEmpty(province)){
				addr = addr.replace(province, "");
			}
			if(!Utils.isEmpty(city)){
				addr = addr.replace(city, "");
			}
			if(!Utils.isEmpty(addr)){
				addr = addr.trim();
			}
			
			//商品分类名称
			String productname = list.get(position).get("nodename").toString();
			
			holder.product_nodename.setText(productname);
			
			String idcard_status = list.get(position).get("idcard_status").toString();
			// Unlike the header, any status other than "0" shows the verification badge here.
			if(idcard_status.equals("0")){
				holder.product_idcard.setVisibility(View.GONE);
			}else{
				holder.product_idcard.setVisibility(View.VISIBLE);
			}
			
			String cash_money = list.get(position).get("cash_amount").toString();
			// The deposit badge is hidden only for "0".
			if(cash_money.equals("0")){
				holder.product_cash.setVisibility(View.GONE);
			}else{
				holder.product_cash.setVisibility(View.VISIBLE);
			}
			
			String tradecount = list.get(position).get("tradecount").toString();
			String assessrate = list.get(position).get("assessrate").toString();
			// E.g. tradecount 12 and assessrate 98 render "成交（12） 好评（98%）", with both numbers in
			// orange.
			holder.product_trade.setText(Html.fromHtml("成交（<font color=\"#f25a0e\">"+tradecount+"</font>） " + "好评（<font color=\"#f25a0e\">"+assessrate+"%</font>）"));
			
			// xnum is used as the latitude and ynum as the longitude of the product; non-numeric
			// text makes parseDouble throw.
			Double xnum = Double.parseDouble(list.get(position).get("xnum").toString());
			Double ynum = Double.parseDouble(list.get(position).get("ynum").toString());
			
			LatLng lat_a = new LatLng(geoLat,geoLng);  
			LatLng lat_b = new LatLng(xnum,ynum);
			float result = 0f;
			if(lat_a != null && lat_b != null){
				//使用AMap工具类计算两点间直线距离
				result = AMapUtils.calculateLineDistance(lat_a, lat_b);
				result = result/1000;
				holder.product_range.setText(String.format("%.2f", result)+"km");
			}else{
				holder.product_range.setText("0m");
			}
			
			// The list has a single item listener, so each getView call replaces it; the clicked
			// position indexes list to pass that product's "id" as "infoid" to
			// ProductViewActivity.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					LogUtils.d("list", position+"-index");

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
	 * Holds one row's child views so a recycled row skips repeated findViewById lookups.
	 */
	static class ViewHolder {
		RoundImageView product_logo;
		TextView product_nodename;
		TextView product_title;
		ImageView user_sex;
		TextView user_age;
		TextView product_money;
		ImageView product_idcard;
		ImageView product_cash;
		TextView product_trade;
		TextView product_range;
	}
	
	/**
	 * 异步加载图片
	 * 
	 */
	private final class AsyncImageTask extends AsyncTask<String, Integer, Uri> {
		/**
		 * The view to update and the URL it was started for; the URL is compared with the view's
		 * tag when loading ends.
		 */
		private ImageView iv_header;
		private String imageUrl;

		public AsyncImageTask(ImageView iv_header, String imageUrl) {
			this.iv_header = iv_header;
			this.imageUrl = imageUrl;
		}

		@Override
		protected Uri doInBackground(String... params) {
			Uri bitmap_uri = null;
			try {
				// Resolves the image URL to a Uri through HttpUtils.getImageURI with appfilecache;
				// any exception leaves the result null.
				bitmap_uri = HttpUtils.getImageURI(params[0], appfilecache);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return bitmap_uri;
		}

		@Override
		protected void onPostExecute(Uri result) {
			super.onPostExecute(result);
			//标签仍为该图片地址时才设置
			if (null != result && iv_header.getTag() != null && iv_header.getTag().equals(imageUrl)) {
				iv_header.setImageURI(result);
			}
		}
	}
}
