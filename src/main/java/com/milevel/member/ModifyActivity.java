/*
 * Shows the member profile screen and sends each edit to the server. onCreate inflates the layout
 * and initialize binds the views and click handlers. A worker thread then posts getUserInfo, and
 * its JSON reply reaches handler on the main thread, which fills in sex, birthday, signature and
 * avatar. Sex changes go through a bottom popup and getSexInfo to sexhandler, and birthday changes
 * go through a DatePickerDialog and updateDisplay to savehandler; nickname, mobile, QR code,
 * signature and avatar open other activities. user_sex, userthumbfile and mYear/mMonth/mDay are
 * shared by listeners, handlers and onResume, and onResume refetches the profile each time the
 * screen returns.
 */
package com.milevel.member;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milevel.photopicker.PhotoPickerActivity;
import com.milevel.skill.BaseActivity;
import com.milevel.skill.R;
import com.milevel.utils.AsyncImageTask;
import com.milevel.utils.DesUtils;
import com.milevel.utils.HttpUtils;
import com.milevel.utils.LogUtils;
import com.milevel.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ModifyActivity extends BaseActivity{
	private TextView head_title;
	private Dialog progressDialog;
	private LinearLayout btn_thumb,btn_modify_sign,btn_modify_birthday;
	private LinearLayout btn_modify_nick,btn_modify_mobile,btn_modify_sex,btn_modify_qrcode;
	private TextView text_username,text_mobile,text_sex,text_birthday,text_sign;
	private RadioButton radioMale,radioWoman;
	private ImageView img_userthumb;
	/**
	 * Name of the avatar file inside appfilecache, set from the stored thumb path in initialize
	 * and again from the server reply in handler; onResume reads it to reload the image and
	 * onActivityResult passes it to MemberThumbActivity.
	 */
	private String userthumbfile=""; 	
	/**
	 * Current sex label as shown; the popup uses it to preset its radio buttons, and it stays null
	 * until the profile reply or a radio click sets it.
	 */
	private String user_sex;
	/**
	 * Root view inflated in onCreate, kept because the sex popup is anchored to it with
	 * showAtLocation.
	 */
	private View modifyview;
	private LinearLayout layout_modifypopup;
	private PopupWindow modifypopup=null;
	
	@Override
	public void initialize() {			
		super.initialize();
		checklogin();
		
		head_title=(TextView) findViewById(R.id.head_title);
		head_title.setText(R.string.member_modify);
		// Created once and handed to Utils.showMessage whenever a server reply reports an error.
		if (progressDialog == null) { 
			progressDialog = Utils.createLoadingDialog(ModifyActivity.this);
		}
		
		text_username=(TextView) findViewById(R.id.text_member_username);
		text_mobile=(TextView) findViewById(R.id.text_member_mobile);
		text_sex=(TextView) findViewById(R.id.text_member_sex);
		text_birthday=(TextView) findViewById(R.id.text_member_birthday);
		text_sign=(TextView) findViewById(R.id.text_member_sign);
		img_userthumb=(ImageView) findViewById(R.id.img_userthumb);
		
		text_mobile.setText(userentity.getMobile());
		text_username.setText(userentity.getNick());
		// The first avatar comes from the locally stored user; the image is set only if the cached
		// file already exists, otherwise the layout's image stays until handler loads one.
		String thumbpath=userentity.getThumb();
		if(!Utils.isEmpty(thumbpath)){
			userthumbfile=HttpUtils.cacheFile(thumbpath,appfilecache).getName();
			File file = new File(appfilecache,userthumbfile);
			if(file.exists()) {				
				img_userthumb.setImageURI(Uri.fromFile(file));
			}              
		}		
		LogUtils.d("userthumbfile",userthumbfile);
		
		btn_thumb=(LinearLayout)findViewById(R.id.btn_thumb);
		btn_thumb.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//点击创建图片选择界面
				Intent intent = new Intent(ModifyActivity.this, PhotoPickerActivity.class);
				// The picker is asked for a single image with the camera option; the chosen path
				// comes back through onActivityResult under PICK_PHOTO.
				intent.putExtra("is_show_camera", true);
				intent.putExtra("select_mode", 0);
				intent.putExtra("max_num", 1);
				startActivityForResult(intent, PICK_PHOTO);
		  }
		});	
		
		btn_modify_nick=(LinearLayout)findViewById(R.id.btn_modify_nick);
		btn_modify_nick.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(ModifyActivity.this, ModifyNickActivity.class);
				startActivity(intent);
			}
		});
		
		btn_modify_mobile=(LinearLayout)findViewById(R.id.btn_modify_mobile);
		btn_modify_mobile.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ModifyActivity.this, ModifyMobileActivity.class));
			}
		});
		
		btn_modify_qrcode=(LinearLayout)findViewById(R.id.btn_modify_qrcode);
		btn_modify_qrcode.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(ModifyActivity.this, MemberQrcodeActivity.class);
				startActivity(intent);
			}
		});
		
		//性别选择弹窗
		modifypopup = new PopupWindow(this); 
		// The sex popup is built once and reused; each opening only re-checks the radios and
		// replays the slide-in animation.
		View popupmodifyview=getLayoutInflater().inflate(R.layout.popup_modifysex, null);
		layout_modifypopup=(LinearLayout)popupmodifyview.findViewById(R.id.layout_sexpopup);
		modifypopup.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		modifypopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable is set so that setOutsideTouchable and back-key dismissal take
		// effect on the popup.
		modifypopup.setBackgroundDrawable(new BitmapDrawable());
		modifypopup.setFocusable(true);
		modifypopup.setOutsideTouchable(true);
		modifypopup.setContentView(popupmodifyview);
		modifypopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		RelativeLayout sexpopup_parent=(RelativeLayout)popupmodifyview.findViewById(R.id.layout_sexpopup_parent);
		sexpopup_parent.setPadding(0, 0, 0, 700);
		// Taps on the popup's outer layout close it and clear the animation left on the inner
		// panel.
		sexpopup_parent.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				modifypopup.dismiss();
				layout_modifypopup.clearAnimation();
			}
		});
		
		radioMale=(RadioButton)sexpopup_parent.findViewById(R.id.radioMale);
		// Choosing a sex updates the label at once, unchecks the other radio and posts the value
		// off the main thread; sexhandler closes the popup only when the reply arrives, so it
		// stays open during the request.
		radioMale.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				user_sex="男";
				text_sex.setText(user_sex);
				radioWoman.setChecked(false);
				new Thread(){
					public void run() {
						Message message=new Message();
						JSONObject saveInfo = getSexInfo("男");
						message.obj=saveInfo;
						sexhandler.sendMessage(message);
					};
				}.start();
			}
		});
		// Mirror of the male handler with the other value.
		radioWoman=(RadioButton)sexpopup_parent.findViewById(R.id.radioWoman);
		radioWoman.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				user_sex="女";
				text_sex.setText(user_sex);				
				radioMale.setChecked(false);
				new Thread(){
					public void run() {
						Message message=new Message();
						JSONObject saveInfo = getSexInfo("女");
						message.obj=saveInfo;
						sexhandler.sendMessage(message);
					};
				}.start();
			}
		});
		
		btn_modify_sex=(LinearLayout)findViewById(R.id.btn_modify_sex);
		btn_modify_sex.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {	
				// Radios are preset from user_sex so the popup shows the last known value; any
				// other value, including null before the profile loads, leaves both unchecked.
				if("男".equals(user_sex)){
			    	  radioMale.setChecked(true);
			    	  radioWoman.setChecked(false);
			    }else if("女".equals(user_sex)){
			    	  radioMale.setChecked(false);
			    	  radioWoman.setChecked(true);
			    }else{
			    	  radioMale.setChecked(false);
			    	  radioWoman.setChecked(false);
			    }
				layout_modifypopup.startAnimation(AnimationUtils.loadAnimation(ModifyActivity.this, R.anim.activity_translate_in));
				modifypopup.showAtLocation(modifyview, Gravity.BOTTOM, 0, 0);				
			}
			
		});
		
		btn_modify_sign=(LinearLayout)findViewById(R.id.btn_modify_sign);
		btn_modify_sign.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(ModifyActivity.this, ModifySignActivity.class);
				startActivity(intent);
			}
		});
		
		btn_modify_birthday=(LinearLayout)findViewById(R.id.btn_modify_birthday);
		btn_modify_birthday.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The picker is opened through datePickHandler, so showDialog runs on a later pass
				// of the main loop rather than inside the click.
				Message msg = new Message();  
		        msg.what = SHOW_DATAPICK;  
		        datePickHandler.sendMessage(msg);  
				
			}
		});
		
		// The picker starts at today's date; handler writes the server birthday only to the label,
		// so these fields change only after a date is picked.
		Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);

	}
	
	/**
	 * Created while the activity is constructed, so its messages are handled on the main thread
	 * where views can be touched.
	 */
	@SuppressLint("HandlerLeak")
	Handler sexhandler = new Handler() {  
        public void handleMessage(Message message) {  
           // A null reply from getSexInfo throws inside the try, leaving operatetype "error" and
           // an empty message to show; the popup is dismissed either way.
           JSONObject sexData=  (JSONObject)message.obj; 
           String operatetype="error";
   		   String operatemsg="";
   		   
   		   try {
   				operatetype = sexData.getString("type");
   				operatemsg=sexData.getString("message");
   			} catch (Exception e) {
   				e.printStackTrace();
   			}
   		   
   			if(operatetype.equals("error")){
   				Utils.showMessage(ModifyActivity.this, progressDialog, operatemsg);
   			}
   		   
   		   modifypopup.dismiss();
   		   layout_modifypopup.clearAnimation();
        }
	};	
	
	/**
	 * Called from a worker thread because HttpUtils.post blocks; returns null when the request
	 * throws, which sexhandler treats as an error.
	 */
	public JSONObject getSexInfo(String sex){
		 JSONObject object=null;
		 try {
			Map<String, String> queryDic = new HashMap<String, String>();
		    queryDic.put("mobile",userentity.getMobile());
		    queryDic.put("userpwd", userentity.getPassword());
		    queryDic.put("sex", sex);
		    String postUrl="https://skill.example/index.php?m=android&c=member&a=sex";//更新性别
		    object=HttpUtils.post(postUrl,queryDic);
		 } catch (Exception e) {
				e.printStackTrace();
		 } 
		 return object;				 
	}
	
	/**
	 * Handles the birthday save reply; only errors are reported, and a missing or unparsable reply
	 * falls back to the default failure text.
	 */
	@SuppressLint("HandlerLeak")
	Handler savehandler = new Handler() {  
        public void handleMessage(Message message) {  
        	String operatetype="error";
        	String operatemsg="更新生日失败！";
	        try {
	        	JSONObject saveData=  (JSONObject)message.obj;  
	        	operatetype = saveData.getString("type");
				operatemsg=saveData.getString("message");
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
	        if(operatetype.equals("error")){
	        	Utils.showMessage(ModifyActivity.this, progressDialog, operatemsg);
	        }
        }
 
	};
	
	/**
	 * SHOW_DATAPICK is a message code for datePickHandler and DATE_DIALOG_ID a managed-dialog id;
	 * PICK_PHOTO also uses 1, but as a startActivityForResult request code, a separate numbering.
	 */
	private static final int SHOW_DATAPICK = 0;  
    private static final int DATE_DIALOG_ID = 1; 
    
    Handler datePickHandler = new Handler() {  
        @Override  
        public void handleMessage(Message msg) {  
            switch (msg.what) {    
                case SHOW_DATAPICK:  
                    showDialog(DATE_DIALOG_ID);  
                    break;  
            }  
        }  
    };    
    
    private int mYear;  
    private int mMonth;  
    private int mDay;   
    
    /**
     * Stores the picked date, then shows and saves it; monthOfYear is zero-based like
     * Calendar.MONTH.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener =  
        new DatePickerDialog.OnDateSetListener() {  
  
        @Override  
        public void onDateSet(DatePicker view, int year,   
                int monthOfYear, int dayOfMonth) {  
            mYear = year;  
            mMonth = monthOfYear;  
            mDay = dayOfMonth;  
            updateDisplay();  
        }  
    };  
    /**
     * Shows the date zero-padded but posts it unpadded: year 1990, mMonth 2, mDay 5 display
     * "1990-03-05" and send "1990-3-5". The label changes before the request, so it keeps the new
     * date even if the save fails.
     */
    private void updateDisplay() {  
        text_birthday.setText(new StringBuilder().append(mYear).append("-").  
                append((mMonth + 1)<10 ? "0"+(mMonth + 1):(mMonth + 1)).append("-").  
                append((mDay<10 ? "0"+mDay : mDay)));  
        
        //将生日保存至服务端
        new Thread(){
			public void run() {
				Message message=new Message();
				try{		
				   Map<String, String> queryDic = new HashMap<String, String>();
				   queryDic.put("mobile",userentity.getMobile());
				   queryDic.put("userpwd", userentity.getPassword());
				   queryDic.put("birthday", mYear+"-"+(mMonth + 1)+"-"+mDay);
				   String postUrl="https://skill.example/index.php?m=android&c=member&a=birthday";//更新生日
				   JSONObject saveInfo=HttpUtils.post(postUrl,queryDic);
				   message.obj=saveInfo;
				}catch(Exception e){
					e.printStackTrace();
				}
				// Sent even when the post throws, leaving message.obj null so savehandler reports
				// the default failure.
				savehandler.sendMessage(message);
			};
		}.start();
    }
	
    @Override
    protected Dialog onCreateDialog(int id) {  
        switch (id) {  
        case DATE_DIALOG_ID:  
            return new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);  
        }  
        return null;  
    }  
  
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {  
        switch (id) {  
        case DATE_DIALOG_ID:  
            ((DatePickerDialog) dialog).updateDate(mYear,mMonth,mDay);  
            break;  
        }  
    }    
	
	private static final int PICK_PHOTO=1;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes and cancelled picks open nothing; a null data intent throws and is
		// caught below.
		if(requestCode==PICK_PHOTO){
			 if (resultCode == Activity.RESULT_OK){
				  try {
				    	 ArrayList<String> result = data.getStringArrayListExtra("picker_result");
				    	 // Only the first selected path is used, and the current cache file name
				    	 // is passed along with it.
				    	 if(result.size()>0 && !Utils.isEmpty(result.get(0))){
				    		 LogUtils.d("thumb",result.get(0));	 
				    		 Intent intent=new Intent();
								intent.setClass(ModifyActivity.this, MemberThumbActivity.class);
								intent.putExtra("thumbpath", result.get(0));
								intent.putExtra("userthumbfile", userthumbfile);
								startActivity(intent);
				    	 }
				     } catch (Exception e) {
				    	 e.printStackTrace();
				     }
			 }
		}	
	}
	
	@Override
	@SuppressLint("HandlerLeak")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The view is stored and set as content before initialize, because initialize calls
		// findViewById and wires the popup that is shown at modifyview.
		modifyview=getLayoutInflater().inflate(R.layout.activity_member_modify, null);
		setContentView(modifyview);
		initialize();
		// The profile is fetched off the main thread and handler applies the reply.
		new Thread(){			
			public void run() {
				Message message=new Message();
				JSONObject userinfo = getUserInfo();
				message.obj=userinfo;
				handler.sendMessage(message);
			};
		}.start();
	}
	
	@Override
	public void run() {
		super.run();
	}	
	
	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler() {  
        public void handleMessage(Message message) {  
           String show_user_thumb=null;
           try{
        	   JSONObject userData = (JSONObject)message.obj;
        	   // Each getString throws on a missing key and skips the rest of this block: without
        	   // "sex", birthday and signature are not shown, while a thumb read first is kept and
        	   // still handled below.
        	   JSONObject userInfo=userData.getJSONObject("user");
        	   if(userInfo!=null){
	        	   show_user_thumb=userInfo.getString("thumb");
	        	   user_sex=userInfo.getString("sex");
	        	   String user_birthday=userInfo.getString("birthday");
	        	   if(!Utils.isEmpty(user_birthday)){
	        		   text_birthday.setText(user_birthday);
	        	   }
	        	   String user_sign=userInfo.getString("signature");
	        	   
	        	   if(!Utils.isEmpty(user_sex)){
	        		   text_sex.setText(user_sex);
	        	   }
	        	   if(!Utils.isEmpty(user_sign)){
	        		   text_sign.setText(user_sign);
	        	   }
        	   }
           }catch(Exception e){
        	   e.printStackTrace();
           }
           // With a thumb path from the server, the cache file name is refreshed, the stored user
           // string is rebuilt with that thumb, encrypted with the user's deskey and saved, and
           // AsyncImageTask loads the image into img_userthumb.
           if(!Utils.isEmpty(show_user_thumb)){
        	    userthumbfile=HttpUtils.cacheFile(show_user_thumb,appfilecache).getName();    	    
        	    
        	    String membersaveinfo="mobile="+userentity.getMobile()+"&userpwd="+userentity.getPassword()+"&nick="+userentity.getNick()+"&thumb="+show_user_thumb;
        	    try{
		    	   membersaveinfo=DesUtils.encrypt(membersaveinfo,userentity.getDeskey());
		    	}catch(Exception ex){
		   		   ex.printStackTrace();      		   
		   		}
		    	
        	    Utils.setAppSaveInfo(ModifyActivity.this, "milevel_skill_member", membersaveinfo);
		    	AsyncImageTask task = new AsyncImageTask(img_userthumb,appfilecache,true);   
	            task.execute(show_user_thumb);
           }                
        }  
    };  
	
     public JSONObject getUserInfo(){
		 JSONObject object=null;
		 try {
			Map<String, String> queryDic = new HashMap<String, String>();
		    queryDic.put("mobile",userentity.getMobile());
		    queryDic.put("userpwd", userentity.getPassword());
		    String postUrl="https://skill.example/index.php?m=android&c=member&a=detail";//获取会员资料  
		    object=HttpUtils.post(postUrl,queryDic);
		 } catch (Exception e) {
				e.printStackTrace();
		 } 
		 return object;				 
	}
	
	@Override
	public void onResume(){
		super.onResume();
		userentity=Utils.getAppUser(getApplication());
		LogUtils.d("refresh","Resume_modify_thumb:"+userthumbfile);
		LogUtils.d("refresh","Resume_modify_nick:"+userentity.getNick());
    			
		File file = new File(appfilecache,userthumbfile);
		Bitmap thumb_bitmap=null;
		try{
			// decodeFile returns null when the file cannot be decoded, and the null check then
			// keeps the current image.
			thumb_bitmap=BitmapFactory.decodeFile(file.getPath());
		}catch(Exception ex){
			ex.printStackTrace();
		}				
		if(thumb_bitmap!=null){
			img_userthumb.setImageBitmap(thumb_bitmap);
		}	         	  		 
				
		text_username.setText(userentity.getNick());
		new Thread(){
			
			public void run() {
				Message message=new Message();
				JSONObject userinfo = getUserInfo();
				message.obj=userinfo;
				handler.sendMessage(message);
			};
		}.start();
	}	
}
