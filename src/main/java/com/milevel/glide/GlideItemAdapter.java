/*
 * Fills list rows from product maps and lets the user edit or delete each product. Rows are reused
 * through a ViewHolder. Thumbnails load asynchronously behind a placeholder. Delete asks for
 * confirmation, then posts the user's mobile, password and product id on a worker thread and drops
 * the row at once. The server's JSON reply goes back through savehandler, which shows its message
 * in a reused Toast. Edit starts ProductEditActivity with the product id. Both buttons then reset
 * the row held in the static itemDelete.
 */
package com.milevel.glide;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.milevel.member.ProductEditActivity;
import com.milevel.skill.AppUserEntity;
import com.milevel.skill.R;
import com.milevel.skill.RoundImageView;
import com.milevel.utils.AsyncRoundImageTask;
import com.milevel.utils.HttpUtils;
import com.milevel.utils.LogUtils;
import com.milevel.utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GlideItemAdapter extends BaseAdapter {
	
	/**
	 * Built without a Looper argument, so it is bound to the thread that creates the adapter. A
	 * null msg.obj or a reply without "message" leads to the default failure text.
	 */
	@SuppressLint("HandlerLeak")
	Handler savehandler = new Handler() {
		public void handleMessage(Message msg) {
			String message = "删除失败！";
			try {
				message=((JSONObject) msg.obj).getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			showInfo(message);
		}
	};
	
	/**
	 * Keeps one row's child views so a recycled row skips findViewById.
	 */
	class ViewHolder {  
		RoundImageView product_logo;
		TextView product_title;
		TextView product_money;
		TextView product_servicetime;
		TextView product_serviceaddress;
		LinearLayout btn_product_edit;
		LinearLayout btn_product_del;
	}

	/**
	 * Each map must hold non-null "thumb", "title", "province", "city", "address" and "id",
	 * because getView calls toString on them. A null "price" or time is simply printed as "null".
	 */
	private List<Map<String, Object>> listDatas;
	private LayoutInflater mInflater;
	private File filecache;
	private Context itemcontext; 
	private AppUserEntity userentity;
	/**
	 * One Toast is reused, so a new message replaces the text on screen instead of queuing behind
	 * it.
	 */
	private Toast mToast;
	/**
	 * Static, so it is shared by every adapter instance.
	 */
	public static GlideListItem itemDelete = null;  
	public GlideItemAdapter(Context context,File file_cache,AppUserEntity user_entity) {  
		mInflater = LayoutInflater.from(context);  
		itemcontext=context;
		filecache=file_cache;
		userentity=user_entity;
	} 
 
	/**
	 * 数据
	 */
	public void setData(List<Map<String, Object>> list) {
		// Stores the caller's list itself, and does not call notifyDataSetChanged, unlike remove.
		this.listDatas = list;
	}
 
	public int getCount() {  
		// A list that was never set counts as zero rows.
		return listDatas == null ? 0 : listDatas.size();
	}  
  
	public Object getItem(int position) {  
		return listDatas.get(position);
	}  
  
	public long getItemId(int position) {  
		return position;
	}

    public void remove(int position){
        // The row leaves the caller's list too, since that same list object is stored.
        listDatas.remove(position);
        notifyDataSetChanged();
    }
    
    @SuppressLint("InflateParams")
	public View getView(final int position, View convertView, ViewGroup parent) {  
   		final ViewHolder vhHolder; 
        
   		if (convertView == null) {  
   			vhHolder = new ViewHolder();
    		convertView = mInflater.inflate(R.layout.list_glideproduct, null);
    		vhHolder.product_logo = (RoundImageView)convertView.findViewById(R.id.product_logo);
    		vhHolder.product_title = (TextView)convertView.findViewById(R.id.product_title);
    		vhHolder.product_money = (TextView)convertView.findViewById(R.id.product_money);
    		vhHolder.product_servicetime = (TextView)convertView.findViewById(R.id.product_servicetime);
    		vhHolder.product_serviceaddress = (TextView)convertView.findViewById(R.id.product_serviceaddress);
    		vhHolder.btn_product_edit = (LinearLayout)convertView.findViewById(R.id.btn_product_edit);
    		vhHolder.btn_product_del = (LinearLayout)convertView.findViewById(R.id.btn_product_del);
    		convertView.setTag(vhHolder);
   		} else {   
   			vhHolder = (ViewHolder) convertView.getTag();
   		}   
     
   		// The URL tag and the placeholder are set before loading starts, so a recycled row does
   		// not keep the previous product's picture.
   		String product_thumb=listDatas.get(position).get("thumb").toString();
   		vhHolder.product_logo.setTag(product_thumb);
   		vhHolder.product_logo.setImageResource(R.drawable.noproduct);
   		if(!Utils.isEmpty(product_thumb)){
    		AsyncRoundImageTask asyncImageTask=new AsyncRoundImageTask(vhHolder.product_logo,filecache,product_thumb);
    		asyncImageTask.execute(product_thumb);
    	}
   		vhHolder.product_title.setText(listDatas.get(position).get("title").toString());
   		vhHolder.product_money.setText("￥"+listDatas.get(position).get("price"));
   		vhHolder.product_servicetime.setText("服务时间："+listDatas.get(position).get("start_time") + " - " +listDatas.get(position).get("end_time"));
   		String province=listDatas.get(position).get("province").toString();
   		String city=listDatas.get(position).get("city").toString();
   		String address=listDatas.get(position).get("address").toString();
   		// String.replace removes every occurrence. Example: "Guangdong Shenzhen Nanshan Rd"
   		// becomes "  Nanshan Rd" after both replacements, and then "Nanshan Rd" after trim.
   		if(!Utils.isEmpty(province))
   			address=address.replace(province, "");
   		if(!Utils.isEmpty(city))
   			address=address.replace(city, "");
   		if(!Utils.isEmpty(address))
   			address=address.trim();
   		vhHolder.product_serviceaddress.setText(address);
   		
   		// Final, so the click listeners capture this row's id.
   		final String productid = listDatas.get(position).get("id").toString();
   		LogUtils.d("product", "position:"+position);
   		LogUtils.d("product", "id:"+productid);
   		// The listener is set again on each getView call, so a recycled row acts on its current
   		// product.
   		vhHolder.btn_product_del.setOnClickListener(new View.OnClickListener() {  
	            @Override  
	            public void onClick(View v) { 
	        		AlertDialog.Builder builder = new AlertDialog.Builder(itemcontext);
	        		builder.setIcon(R.drawable.logo);
	        		builder.setMessage(itemcontext.getResources().getString(R.string.member_mypublish_tips_del));
	        		builder.setPositiveButton(itemcontext.getResources().getString(R.string.base_confirm), new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int whichButton) {
	        				// The network call runs off the main thread. Its result gets back to
	        				// the UI only through savehandler.
	        				new Thread() {
	        					public void run() {
	        						// If the post throws, obj stays null and the handler shows the
	        						// default failure text.
	        						Message msg = new Message();
            					    try {
            					           Map<String, String> QryDic = new HashMap<String,String>();
            					           QryDic.put("mobile", userentity.getMobile());
            					           QryDic.put("userpwd", userentity.getPassword());
            					           QryDic.put("productid",productid);
            					           
            					           JSONObject JOSaveInfo = HttpUtils.post("https://skill.example/index.php?m=android&c=product&a=user_product_del", QryDic);
            					           
            					           msg.obj = JOSaveInfo;
            					    } catch (Exception e) {
            					           e.printStackTrace();
            					    }
            					    savehandler.sendMessage(msg);
        					    }
        					}.start();
	        				// Runs on the UI thread right after the worker starts, so the row is
	        				// removed without waiting for the reply.
	        				remove(position);
	        			}
	        		});
	        		
	        		builder.setNegativeButton(itemcontext.getResources().getString(R.string.base_cancel), new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int whichButton) {
	        			}
	        		});
	        		builder.create().show();
	        		// Runs as soon as the dialog appears, before the user chooses a button.
	        		ItemDeleteReset();
	            }  
	        }); 
   		vhHolder.btn_product_edit.setOnClickListener(new View.OnClickListener() {  
            @Override  
            public void onClick(View v) {
            	Intent intent = new Intent();
				// Needed because itemcontext may not be an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Bundle bundle = new Bundle(); 
				bundle.putString("productid",productid); 
				intent.putExtras(bundle);
				intent.setClass(itemcontext, ProductEditActivity.class);
				itemcontext.startActivity(intent);
	        	ItemDeleteReset();
            }  
        });
   		return convertView;  
   	}
    
    public void showInfo(final String str)
    {
            if (mToast == null)
            {
                    mToast = Toast.makeText(itemcontext, str, Toast.LENGTH_SHORT);
            } else {
                    mToast.setText(str);
                    mToast.setDuration(Toast.LENGTH_SHORT);
            }
            mToast.show();
    }
    /**
     * 重置当前展开的列表项
     */
    public static void ItemDeleteReset() {
        // Does nothing when no row is recorded.
        if (itemDelete != null) itemDelete.reSet();
    }
}
