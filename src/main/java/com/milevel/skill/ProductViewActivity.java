/*
 * Shows one skill listing, fetched by id from the server, with its seller, images and buyer
 * reviews, and lets the user buy it, contact the seller or report it. onCreate inflates the root
 * view, shows a loading dialog and calls initialize, which wires the list headers, buttons and
 * report popup. A later run() call fetches the listing once on a worker thread and hands the JSON
 * to producthandler, which fills the header views and review list on the handler's thread.
 * ProductHeadView stores its child views in the activity's fields, so the header must exist before
 * producthandler runs. Reports follow the same path: a worker thread, getReportInfo, then
 * reporthandler.
 */
package com.milevel.skill;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.milevel.message.MessageViewActivity;
import com.milevel.utils.AsyncCircleImageTask;
import com.milevel.utils.AutoHeightGridView;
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

public class ProductViewActivity extends BaseActivity {
	private View user_product_view;
	private TextView head_title;
	private String product_id = "0";
	private ListView listView;
	private LinearLayout product_assess_filter;
    private LinearLayout product_report;
    private LinearLayout layout_reportpopup;
    private ImageView user_sex;
    private TextView text_report_tips;
	private TextView product_nodename, product_address, product_servicetime,
			product_title, product_money, product_range, product_assess,
			user_nick, user_age, user_sign, product_content, product_cautionmoney,product_idcard;
	private AutoHeightGridView thumb_list;
	private CircleImageView product_member_logo;
	private LinearLayout btn_product_link,btn_product_buy;
	private Button btn_report_submit,btn_report_tips;
	private String productmemberid, productusermobile;
	/**
	 * Cleared by run() after the first fetch starts, so later run() calls do not request the
	 * listing again.
	 */
	private Boolean isload = true; //本界面刷新，是否还要加载信息
	private Dialog progressDialog;
	private AssessListAdapter adapter;
	/**
	 * Shared with the adapter by reference through setData; producthandler clears and refills it
	 * on each load.
	 */
	List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();

    private PopupWindow reportpopup = null;
    private List<String> reportarray = new ArrayList<String>();
	private ArrayAdapter<String> reportadapter;
	private LinearLayout report_content,report_tips;
	private Spinner edit_report_type;
	/**
	 * Starts equal to the spinner's first entry, so a report sent without touching the spinner
	 * still has a category.
	 */
	private String select_report="违规技能"; 
	
	/**
	 * Reads the listing id from the "infoid" extra, keeping "0" when the extra is missing or
	 * empty. It then adds the two list headers and sets up the buy button and the report popup.
	 * onCreate calls it after setContentView, because every findViewById here looks in that
	 * layout.
	 */
	@Override
	public void initialize() {
		super.initialize();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.getString("infoid") != null && !extras.getString("infoid").equals("")) {
				product_id = extras.getString("infoid");
			}
		}

		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText(R.string.product_view_title);
		
		//联系
		btn_product_link = (LinearLayout) findViewById(R.id.btn_product_link);
		product_assess_filter = (LinearLayout) findViewById(R.id.product_assess_filter);

		listView = (ListView) this.findViewById(R.id.list_assess);
		adapter = new AssessListAdapter(this);
		// Header order matters: the product header is list position 0 and the filter header is
		// position 1, which the scroll listener relies on.
		listView.addHeaderView(new ProductHeadView(getApplication()));
        listView.addHeaderView(new FilterHeadView(getApplication()));
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
				System.out.println("firstVisibleItem====="+firstVisibleItem);
				// Once position 0, the product header, has scrolled off the top, the separate
				// filter bar in the activity layout is shown in place of the scrolled filter
				// header. Scrolling back to the top hides it again.
				if(firstVisibleItem >= 1) {
					product_assess_filter.setVisibility(View.VISIBLE);
				}else{
					product_assess_filter.setVisibility(View.GONE);
				}
			}
		});

		//购买
		btn_product_buy = (LinearLayout) findViewById(R.id.btn_product_buy);
		// Passes only the listing id; the order screen works from that id alone.
		btn_product_buy.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("infoid", product_id);
				intent.putExtras(bundle);

				intent.setClass(ProductViewActivity.this, ProductOrderActivity.class);
				startActivity(intent);
			}
		});
		
		//举报弹出对话框
        reportpopup = new PopupWindow(this);
        View view_product_report = getLayoutInflater().inflate(R.layout.popup_report, null);
                        
        layout_reportpopup = (LinearLayout) view_product_report.findViewById(R.id.layout_reportpopup);
        reportpopup.setWidth(LayoutParams.MATCH_PARENT);
        reportpopup.setHeight(LayoutParams.WRAP_CONTENT);
        reportpopup.setFocusable(true);
        reportpopup.setOutsideTouchable(true); 
        // The background drawable, together with setOutsideTouchable, lets a tap outside the popup
        // close it.
        reportpopup.setBackgroundDrawable(new BitmapDrawable());
        reportpopup.setContentView(view_product_report);
        reportpopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        RelativeLayout reportpopup_parent = (RelativeLayout) view_product_report.findViewById(R.id.layout_reportpopup_parent);
        reportpopup_parent.setPadding(0, 0, 0, 500);
        // A tap on the outer area closes the popup; clearing the animation drops the slide-in set
        // on the inner layout when the popup was shown.
        reportpopup_parent.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) 
            {
            	reportpopup.dismiss();
                layout_reportpopup.clearAnimation();
            }
        }); 
        
        edit_report_type = (Spinner)reportpopup_parent.findViewById(R.id.edit_report_type);	
        text_report_tips = (TextView)reportpopup_parent.findViewById(R.id.text_report_tips);	
        // These three labels are the whole list of categories. Their text is also compared in the
        // selection listener and sent to the server as select_report, so all three places must
        // change together.
        reportarray.add("违规技能");
        reportarray.add("虚假技能");
        reportarray.add("不实技能");
		reportadapter = new ArrayAdapter<String>(this,R.layout.simple_spinner_item, reportarray);
		reportadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		edit_report_type.setAdapter(reportadapter);
		
		//添加选择监听
		edit_report_type.setOnItemSelectedListener(new OnItemSelectedListener() {
        	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
        		// Stores the chosen label for getReportInfo and picks the matching tip: the second
        		// entry shows tips_second, the third shows tips_third, and anything else shows
        		// tips_first.
        		select_report = reportadapter.getItem(arg2);
        		if(select_report.equals("虚假技能")){
        			text_report_tips.setText(R.string.product_view_report_tips_second);
	        	}else if(select_report.equals("不实技能")){
	        		text_report_tips.setText(R.string.product_view_report_tips_third);
	        	}else{
	        		text_report_tips.setText(R.string.product_view_report_tips_first);
	        	}
        		arg0.setVisibility(View.VISIBLE);
        	}
        	public void onNothingSelected(AdapterView<?> arg0) {
        		arg0.setVisibility(View.VISIBLE);
			}
        });

		edit_report_type.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		edit_report_type.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});

		report_content = (LinearLayout)reportpopup_parent.findViewById(R.id.report_content);
		btn_report_submit = (Button)reportpopup_parent.findViewById(R.id.btn_report_submit);
        btn_report_submit.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) 
            {
        		// The request runs on a new thread to keep network work off the UI thread;
        		// reporthandler receives the JSON, or null on failure, through a Message.
        		new Thread() 
        		{		              
        			public void run() 
        			{
        				Message message = new Message();
        				message.obj = getReportInfo();
        				reporthandler.sendMessage(message);
        			}
        		}.start();	
            }
        });  
        
        // The tips panel is the one reporthandler shows in place of report_content after a
        // successful report; its button only closes the popup.
        report_tips = (LinearLayout)reportpopup_parent.findViewById(R.id.report_tips);
        btn_report_tips = (Button)reportpopup_parent.findViewById(R.id.btn_report_tips);
        btn_report_tips.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) 
            {
        		reportpopup.dismiss();
        		layout_reportpopup.clearAnimation();
            }
        }); 
	}
	
	//技能详情
	private class ProductHeadView extends RelativeLayout {
		private Context mContext;
		/**
		 * Inflates the listing header and stores its child views in the activity's fields, which
		 * producthandler later fills. The report entry opens the popup anchored at the bottom of
		 * user_product_view, so onCreate must have set that view before any tap.
		 */
		public ProductHeadView(Context context) {
			super(context);
			mContext = context;
			inflate(context, R.layout.header_productview, this);
			
			thumb_list = (AutoHeightGridView) findViewById(R.id.thumb_list);

			product_title = (TextView) findViewById(R.id.product_title);
			product_money = (TextView) findViewById(R.id.product_money);
			product_address = (TextView) findViewById(R.id.product_address);
			product_servicetime = (TextView) findViewById(R.id.product_servicetime);
			product_range = (TextView) findViewById(R.id.product_range);
			product_nodename = (TextView) findViewById(R.id.product_nodename);
			product_assess = (TextView) findViewById(R.id.product_assess);
			user_nick = (TextView) findViewById(R.id.user_nick);
			user_sex = (ImageView) findViewById(R.id.user_sex);
			user_age = (TextView) findViewById(R.id.user_age);
			product_idcard = (TextView) findViewById(R.id.product_idcard);
			product_cautionmoney = (TextView) findViewById(R.id.product_cautionmoney);
			user_sign = (TextView) findViewById(R.id.user_sign);
			product_content = (TextView) findViewById(R.id.product_content);
			product_member_logo = (CircleImageView) findViewById(R.id.product_member_logo);

	        product_report = (LinearLayout)findViewById(R.id.product_report);
	        product_report.setOnClickListener(new OnClickListener() {
	        	public void onClick(View v) 
	            {
	        		layout_reportpopup.startAnimation(AnimationUtils.loadAnimation(ProductViewActivity.this, R.anim.activity_translate_in));
	        		reportpopup.showAtLocation(user_product_view, Gravity.BOTTOM, 0, 0);
	            }
	        });   
		}
	}

    /**
     * Holds only the inflated filter layout as the second list header; its scroll partner is
     * product_assess_filter in the activity layout.
     */
    private class FilterHeadView extends RelativeLayout
    {
        private Context mContext;
        public FilterHeadView(Context context)
        {
            super(context);
            mContext = context;
            inflate(context, R.layout.assess_filter, this);
        }
    }

	/* 实例化ListView的一个适配器 */
	public class AssessListAdapter extends BaseAdapter {
		/**
		 * Each row is a map built from one review's JSON keys. getView reads buyerthumb,
		 * buyer_type, buyernick, buyer_assesstime and buyer_content from it with toString, so
		 * every row must carry all five.
		 */
		List<Map<String, Object>> list;
		LayoutInflater inflater;

		/**
		 * Stores the reference without copying, so later changes to the list appear after
		 * notifyDataSetChanged.
		 */
		public void setData(List<Map<String, Object>> data) {
			this.list = data;
		}

		public AssessListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Before setData is called the list is null, and a count of 0 keeps the ListView from
			// calling getView.
			return list == null ? 0 : list.size();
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
			// A recycled row keeps its ViewHolder in the view tag, so the five findViewById
			// lookups run only when a row is first inflated.
			ViewHolder holder; /* 提高ListView性能 */
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.list_assess, null); /*
																	 * 把布局文件实例化成View
																	 */
				holder.assess_buyerlogo = (CircleImageView) convertView.findViewById(R.id.assess_buyerlogo);
				holder.assess_type = (ImageView) convertView.findViewById(R.id.assess_type);
				holder.assess_buyernick = (TextView) convertView.findViewById(R.id.assess_buyernick);
				holder.assess_time = (TextView) convertView.findViewById(R.id.assess_time);
				holder.assess_content = (TextView) convertView.findViewById(R.id.assess_content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String buyerthumb = list.get(position).get("buyerthumb").toString();
			// The tag records which image URL this row now expects, and the default picture is set
			// first so a recycled row never shows the previous buyer's image while the new one
			// loads.
			holder.assess_buyerlogo.setTag(buyerthumb);
			holder.assess_buyerlogo.setImageResource(R.drawable.member_defaultthumb);
	        if (!Utils.isEmpty(buyerthumb))
	        {
		        AsyncCircleImageTask task = new AsyncCircleImageTask(holder.assess_buyerlogo, appfilecache, buyerthumb);
		        task.execute(buyerthumb);
	        }
			
	        // A buyer_type of "1", "2" or "3" picks the good, middle or bad review icon.
	        String order_assess_type = list.get(position).get("buyer_type")
					.toString();
	        if(order_assess_type.equals("1")){
	        	holder.assess_type.setImageDrawable(getResources().getDrawable(R.drawable.icon_assess_good));
	        }else if(order_assess_type.equals("2")){
	        	holder.assess_type.setImageDrawable(getResources().getDrawable(R.drawable.icon_assess_middle));
	        }else if(order_assess_type.equals("3")){
	        	holder.assess_type.setImageDrawable(getResources().getDrawable(R.drawable.icon_assess_bad));
	        }
			holder.assess_buyernick.setText(list.get(position).get("buyernick").toString());
			holder.assess_time.setText(list.get(position).get("buyer_assesstime").toString());
			holder.assess_content.setText(list.get(position).get("buyer_content").toString());
			LogUtils.d("assess_index", "评论行数：" + position);

			return convertView;
		}
	}

	/**
	 * Static holder for one review row's views, kept in the row's tag by getView.
	 */
	static class ViewHolder {
		CircleImageView assess_buyerlogo;
		ImageView assess_type;
		TextView assess_buyernick;
		TextView assess_time;
		TextView assess_content;
	}
	
	/**
	 * The root view is kept in user_product_view because the report popup is anchored to it. The
	 * loading dialog stays up until one of the handlers dismisses it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        user_product_view = getLayoutInflater().inflate(R.layout.activity_product_view, null);        
		setContentView(user_product_view);
		
		if (progressDialog == null) {
			progressDialog = Utils.createLoadingDialog(this);
			progressDialog.show();
		}
		
		initialize();
	}

	/**
	 * Posts the user's mobile and password, the listing id and the chosen report category to the
	 * report endpoint. Any exception is printed and turned into null, which reporthandler shows as
	 * a generic error.
	 */
	public JSONObject getReportInfo() {
		JSONObject result;
		try {
			Map<String, String> queryDic = new HashMap<String, String>();
			queryDic.put("mobile", userentity.getMobile());
			queryDic.put("userpwd", userentity.getPassword());
			queryDic.put("product_id", product_id);
			queryDic.put("select_report", select_report);
			String apiurl = "https://skill.app.example/index.php?m=android&a=report";
			result = HttpUtils.post(apiurl, queryDic);
		} catch (Exception ex) {
			ex.printStackTrace();
			result = null;
		}
		return result;
	}
	
	/**
	 * On a "success" type it swaps the popup's form for the tips panel. Otherwise it shows the
	 * server's "message", or a generic error when the result was null. The loading dialog is
	 * dismissed and cleared if it is still showing.
	 */
	@SuppressLint("HandlerLeak")
	Handler reporthandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			try {
				JSONObject object = (JSONObject) message.obj;
				if (object == null) {
					Utils.showMessage(ProductViewActivity.this, progressDialog, "操作异常");
				} else {
					String buytype = object.getString("type");
					String buymsg = object.getString("message");
					if (buytype.equals("success")) {
		                report_content.setVisibility(View.GONE);
		                report_tips.setVisibility(View.VISIBLE);
					} else {
						Utils.showMessage(ProductViewActivity.this,progressDialog, buymsg);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	};
	
	/**
	 * On a "success" type it sets MainActivity.BOTTOM_INDEX to 2 and opens MainActivity with
	 * "infoid" "2", using that same index as the request code. Otherwise it shows the server's
	 * message, or a generic error for null.
	 */
	@SuppressLint("HandlerLeak")
	Handler buyhandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			try {
				JSONObject object = (JSONObject) message.obj;
				if (object == null) {
					Utils.showMessage(ProductViewActivity.this, progressDialog, "操作异常");
				} else {
					String buytype = object.getString("type");
					String buymsg = object.getString("message");
					if (buytype.equals("success")) {
		                MainActivity.BOTTOM_INDEX = 2;
		                Intent intent = new Intent();
		                intent.setClass(ProductViewActivity.this,MainActivity.class);
		                intent.putExtra("infoid", "2");
		                startActivityForResult(intent, MainActivity.BOTTOM_INDEX);						
					} else {
						Utils.showMessage(ProductViewActivity.this,progressDialog, buymsg);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	};
	
	/**
	 * Posts the user's mobile and password with the listing id to the detail endpoint. Any
	 * exception is printed and returned as null.
	 */
	public JSONObject getProductInfo() {
		JSONObject result;
		try {
			Map<String, String> queryDic = new HashMap<String, String>();
	        queryDic.put("mobile", userentity.getMobile());
	        queryDic.put("userpwd", userentity.getPassword());
	        queryDic.put("id", product_id);
			String apiurl = "https://skill.app.example/index.php?m=android&c=product&a=detail";
			result = HttpUtils.post(apiurl, queryDic);
		} catch (Exception ex) {
			ex.printStackTrace();
			result = null;
		}
		return result;
	}
    /**
     * Fills the header views and review list from the detail JSON. It reads the "info" and "node"
     * objects, the "images" and "assesslist" arrays, and seller fields at the top level. The whole
     * body is in one try block, so a missing key or a null result stops filling at that point,
     * with the exception printed. The loading dialog is still dismissed and cleared afterwards.
     */
    @SuppressLint("HandlerLeak")
	Handler producthandler = new Handler() {
        @Override
        public void handleMessage(Message message) 
        {
            try
            {          	
            	JSONObject object = (JSONObject)message.obj;
            	//技能详情
            	JSONObject info = object.getJSONObject("info");
            	//技能节点
            	JSONObject node = object.getJSONObject("node");
            	//商品图集
            	JSONArray images = object.getJSONArray("images");           	
            	
            	String paycount = object.getString("paycount");
            	String assessrate = object.getString("assessrate");
            	
            	// The sales count and review rate are put into an HTML string so both numbers can
            	// be shown in a highlight colour; the rate gets a percent sign.
            	product_assess.setText(Html.fromHtml("成交（<font color=\"#f25a0e\">"+paycount+"</font>）  好评率（<font color=\"#f25a0e\">"+assessrate+"%</font>）"));
            	
            	//技能标题
            	String text_title = info.getString("title");
            	product_title.setText(text_title);
            	
            	//技能价格和单位
            	String text_price = info.getString("price");
            	product_money.setText(Html.fromHtml("￥"+text_price+"<font color=\"#c0c0c0\"> / "+info.getString("unit")+"</font>"));
            	
            	//技能用户ID、头像
            	productmemberid = info.getString("memberid");
            	final String userthumb = object.getString("userthumb");
            	product_member_logo.setTag(userthumb);
                if (!Utils.isEmpty(userthumb))
                {
	                AsyncCircleImageTask task = new AsyncCircleImageTask(product_member_logo, appfilecache, userthumb);
	                task.execute(userthumb);
                }
                
                // The listener reads productmemberid when tapped, so it opens the member screen
                // for the seller of the most recent load.
                product_member_logo.setOnClickListener(new OnClickListener() 
    	        {
    				@Override
    				public void onClick(View v) 
    				{
    					Intent intent = new Intent();  
    	                Bundle bundle = new Bundle();
    	                bundle.putString("memberid", productmemberid);
    	                intent.putExtras(bundle);
    	                intent.setClass(ProductViewActivity.this, MemberViewActivity.class);
    					startActivity(intent);
    				}
    	        });	

                //用户昵称、性别、年龄、简介
                final String usernick = object.getString("nick");
                user_nick.setText(usernick);
                
                final String usersex = object.getString("sex");
                if(usersex.equals("女")){
                	user_sex.setImageDrawable(getResources().getDrawable(R.drawable.sex_icon_woman));
                }

                String userage = object.getString("age");
                // An age of "0" is shown as unknown; any other value is shown with the years
                // suffix.
                if(userage.equals("0")){
                	user_age.setText("未知");
                }else{
                	user_age.setText(userage+"岁");
                }
                //用户身份证
                String idcard_status = object.getString("idcard_status");
                // Only an idcard_status of "99" shows the verified label; every other value shows
                // unverified.
                if(idcard_status.equals("99")){
                	product_idcard.setText("已认证");
                }else{
                	product_idcard.setText("未认证");
                }
                //用户资金配币
                String cash_money = object.getString("cash_money");
                // A cash_money of "1" shows the 300 deposit label; any other value shows 0.
                if(cash_money.equals("1")){
                	product_cautionmoney.setText("(300元)");
                }else{
                	product_cautionmoney.setText("(0元)");
                }
                //用户签名
                String usersign = object.getString("signature");
                user_sign.setText(usersign);
                
            	//技能地址
            	String city = info.getString("city");
            	String district = info.getString("district");
            	String street = info.getString("street");
            	product_address.setText("服务地点："+city+" "+district+" "+street);
            	
            	//技能服务时间
            	String text_start_time = info.getString("start_time");
	            String text_end_time = info.getString("end_time");
            	product_servicetime.setText("服务时间："+text_start_time+" - "+text_end_time);
            	
            	//用户距离计算
            	Double xnum = Double.parseDouble(info.getString("xnum"));
            	Double ynum = Double.parseDouble(info.getString("ynum"));
            	LatLng startLat = new LatLng(geoLat,geoLng);  
        		LatLng endLat = new LatLng(xnum, ynum);
        		// The line distance comes back in metres and is divided by 1000 for kilometres, so
        		// 1500 m becomes 1.5 and is shown as "1.50km".
        		float distance = AMapUtils.calculateLineDistance(startLat, endLat) / 1000;
        		product_range.setText(String.format("%.2f",distance)+"km");
            	
            	//技能节点
            	String text_nodename = node.getString("title");
                product_nodename.setText(text_nodename);
                
                //技能内容
                String text_content = info.getString("content");
                product_content.setText(text_content);
                
                //技能用户手机号码
    	        productusermobile = object.getString("mobile");
            	//联系TA 
    	        btn_product_link.setOnClickListener(new OnClickListener() 
    	        {
    				@Override
    				public void onClick(View v) 
    				{
    					// This listener is only attached once the detail loads, so tapping the
    					// contact button before then does nothing. It passes the seller's id,
    					// mobile, nickname and avatar URL to the message screen.
    					Intent intent = new Intent();  
    	                Bundle bundle = new Bundle();
    	                bundle.putString("friendid", productmemberid);
    	                bundle.putString("friendmobile", productusermobile);
    	                bundle.putString("friendnick", usernick);
    	                bundle.putString("friendthumb", userthumb);
    	                intent.putExtras(bundle);
    	                intent.setClass(ProductViewActivity.this, MessageViewActivity.class);
    					startActivity(intent);
    				}
    	        });	
    	
                final ArrayList<String> imageUrls = new ArrayList<>();
                for (int i = 0; i < images.length(); i++) 
                {
                	JSONObject imgdata = images.getJSONObject(i);
	                imageUrls.add(imgdata.getString("fileurl"));
                }

        		// With no images the grid is hidden and given no adapter; otherwise a tap opens
        		// the full-screen browser at the tapped index.
        		if (imageUrls == null || imageUrls.size() == 0) 
        		{
        			thumb_list.setVisibility(View.GONE);
        		} 
        		else 
        		{
        			thumb_list.setAdapter(new ProductViewImgAdapter(ProductViewActivity.this, imageUrls));
        		}    
        		thumb_list.setOnItemClickListener(new OnItemClickListener() 
        		{
                    public void onItemClick(AdapterView<?> parent, View v, int index, long id) 
                    {
                    	imageBrower(index, imageUrls);
                    }
                });
                
                // Clearing first keeps a repeated load from adding the reviews twice.
                lists.clear(); //清空
            	//组织需要转换的数据
        		JSONArray orderassesslist = object.getJSONArray("assesslist");
        		// isNull(0) is true for an empty array as well as a null first entry, so either
        		// case leaves the list empty.
        		if(!orderassesslist.isNull(0)){
	        		for (int i = 0; i < orderassesslist.length(); i++)
	    			{
	    				JSONObject jsonObject = orderassesslist.getJSONObject(i);
	    				Map<String, Object> map = new HashMap<String, Object>();
	    				// Every key of the review object is copied as is, so the row maps use the
	    				// server's field names.
	    				Iterator iterator = jsonObject.keys();
	    				String key = null;
	    				Object value = null;
	
	                    while(iterator.hasNext())
	                    {
	                        key = (String)iterator.next();
	                        value = jsonObject.get(key);
	                        map.put(key, value);
	                    }
                                            
		                lists.add(map);
	    			}
        		}

        	    LogUtils.d("product_view", "评论总数：" + lists.size());
        		
        		// The adapter is attached here, after the header views are filled, and shares the
        		// lists reference.
        		listView.setAdapter(adapter);
              	adapter.setData(lists);
                adapter.notifyDataSetChanged();
                                
            } catch (Exception e)
            {
	            e.printStackTrace();
            }
            
            if (progressDialog != null && progressDialog.isShowing()) 
    		{
    			progressDialog.dismiss();
    			progressDialog = null; 
    		}
        }
    };
    
	/**
	 * Sends the whole URL list and the tapped position so the browser can open at that image and
	 * page through the rest.
	 */
	protected void imageBrower(int position, ArrayList<String> urls) 
	{
	    Intent intent = new Intent(this, ProductImgBrowerActivity.class);
	    intent.putExtra("image_urls", urls);
	    intent.putExtra("image_index", position);
	    startActivity(intent);
	}
	
	/**
	 * Starts the detail request on a new thread only while isload is true. The result goes to
	 * producthandler as message.obj.
	 */
	@Override
	public void run() {
		super.run();
		if(isload){
			// 执行任务
			new Thread() {
				@Override
				public void run() 
				{
					Message message = new Message();
					message.obj = getProductInfo();
					producthandler.sendMessage(message);
				}
			}.start();
			// Cleared on the calling thread right after start, so a second run() before the
			// response comes back still does not fetch again.
			isload = false;
		}
	}
}
