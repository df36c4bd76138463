/*
 * Shows the account security screen, where the user re-enters the current login password in a
 * bottom popup before opening either the pay-password or the login-password change screen.
 * onCreate inflates the layout and calls initialize, which shows a loading dialog, builds the
 * popup and its listeners, and starts a thread that fetches member details through getUserInfo.
 * handler receives that reply on the main thread, relabels the pay-password row when ispaypwd is
 * "1", and dismisses the dialog. modifypwdtype is set by the row the user tapped and decides which
 * screen the popup opens.
 */
package com.milevel.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milevel.skill.BaseActivity;
import com.milevel.skill.R;
import com.milevel.utils.HttpUtils;
import com.milevel.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("InflateParams")
public class SecurityActivity extends BaseActivity{
	private TextView head_title;
	private TextView text_setting_paypwd;
	private LinearLayout btn_setting_paypwd;
	private LinearLayout btn_setting_loginpwd;
	/**
	 * Stays "0" until a reply reports otherwise.
	 */
	private String ispaypwd = "0";
	
	private Dialog progressDialog;
	
	private EditText edit_text_pwd;
	private TextView text_tpis_one;
	private TextView text_tpis_two;
	private LinearLayout layout_loginpwdpopup;
	private PopupWindow loginpwdpopup = null;
	private View loginpwdview;
	/**
	 * Any value other than "pay" leads to SecurityLoginPwdActivity.
	 */
	private String modifypwdtype="login";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept as the anchor for showAtLocation in both row listeners.
        loginpwdview = getLayoutInflater().inflate(R.layout.activity_member_security, null);
        setContentView(loginpwdview);
        
        initialize();
    }
	
	@Override
	public void initialize(){
		super.initialize();
		checklogin();
		if(progressDialog==null){
			progressDialog = Utils.createLoadingDialog(this);
			progressDialog.show();
        }else{
        	progressDialog.show();
        }
		
		head_title = (TextView)findViewById(R.id.head_title);
		head_title.setText(R.string.member_setting_security);
		
		text_setting_paypwd = (TextView)findViewById(R.id.text_setting_paypwd);
		btn_setting_paypwd = (LinearLayout)findViewById(R.id.btn_setting_paypwd);
		// Both row listeners use popup fields that are assigned further down in this method; this
		// works because they run only on a tap, after initialize has finished.
		btn_setting_paypwd.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				modifypwdtype = "pay";
				edit_text_pwd.setText("");
				text_tpis_one.setText(R.string.member_security_paypwd_tpis_one);
				text_tpis_two.setText(R.string.member_security_paypwd_tpis_two);
				layout_loginpwdpopup.startAnimation(AnimationUtils.loadAnimation(SecurityActivity.this, R.anim.activity_translate_in));
				loginpwdpopup.showAtLocation(loginpwdview, Gravity.BOTTOM, 0, 0);
			}
		});
		btn_setting_loginpwd = (LinearLayout)findViewById(R.id.btn_setting_loginpwd);
		btn_setting_loginpwd.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				modifypwdtype = "login";
				edit_text_pwd.setText("");
				text_tpis_one.setText(R.string.member_security_loginpwd_tpis_one);
				text_tpis_two.setText(R.string.member_security_loginpwd_tpis_two);
				layout_loginpwdpopup.startAnimation(AnimationUtils.loadAnimation(SecurityActivity.this, R.anim.activity_translate_in));
				loginpwdpopup.showAtLocation(loginpwdview, Gravity.BOTTOM, 0, 0);
			}
		});
		loginpwdpopup = new PopupWindow(this);
		View popuploginpwdview = getLayoutInflater().inflate(R.layout.popup_loginpwd, null);
		layout_loginpwdpopup = (LinearLayout)popuploginpwdview.findViewById(R.id.layout_loginpwdpopup);
		loginpwdpopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		loginpwdpopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable is set with outside touch enabled so touches outside the popup can
		// close it, and focusable lets its EditText receive keyboard input.
		loginpwdpopup.setBackgroundDrawable(new BitmapDrawable());
		loginpwdpopup.setFocusable(true);
		loginpwdpopup.setOutsideTouchable(true);
		loginpwdpopup.setContentView(popuploginpwdview);
		loginpwdpopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		RelativeLayout loginpwdpopup_parent = (RelativeLayout) popuploginpwdview.findViewById(R.id.layout_loginpwdpopup_parent);
		loginpwdpopup_parent.setPadding( 0, 0, 0, 900);
		// Tapping the popup's parent area closes it and stops the slide-in animation.
		loginpwdpopup_parent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {  
				loginpwdpopup.dismiss();
				layout_loginpwdpopup.clearAnimation();
			}
		});
		edit_text_pwd = (EditText) loginpwdpopup_parent.findViewById(R.id.edit_text_pwd);
		TextView btn_loginpwd = (TextView)loginpwdpopup_parent.findViewById(R.id.btn_loginpwd);
		text_tpis_one = (TextView) loginpwdpopup_parent.findViewById(R.id.text_tpis_one);
		text_tpis_two = (TextView) loginpwdpopup_parent.findViewById(R.id.text_tpis_two);
		btn_loginpwd.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Empty input is left unhashed and is compared as an empty string. Non-empty input
				// is matched only if the stored password holds the same Utils.getMD5 form.
				// userentity is reloaded from Utils.getAppUser first, so the check uses the stored
				// copy.
				String input_loginpwd = edit_text_pwd.getText().toString().trim();
				if(!Utils.isEmpty(input_loginpwd)){
					input_loginpwd = Utils.getMD5(input_loginpwd);
				}
				userentity = Utils.getAppUser(getApplication());
				if(!input_loginpwd.equals(userentity.getPassword())){
					Utils.showMessage(SecurityActivity.this, progressDialog,"密码输入错误");
				}else{
					// On a match the popup is closed and its field cleared, so reopening it starts
					// blank.
					loginpwdpopup.dismiss();
					layout_loginpwdpopup.clearAnimation();
					edit_text_pwd.clearFocus();
					edit_text_pwd.setText("");
					Intent intent = new Intent();
					if(modifypwdtype.equals("pay")){
						intent.setClass(getApplication(),SecurityPayPwdActivity.class);
					}else{
						intent.setClass(getApplication(),SecurityLoginPwdActivity.class);
					}
					startActivity(intent);
				}
			}
		});
		
		
		// Fetches the details off the main thread; getUserInfo returns null on failure, and
		// handler catches that case.
		new Thread(){
			public void run(){
    			Message message = new Message();
    			message.obj = getUserInfo();
    			handler.sendMessage(message);
    		}
		}.start();
	}
	@SuppressLint("HandlerLeak")
    final Handler handler = new Handler(){
        public void handleMessage(Message message) {
	        try {
				JSONObject jsonObject = (JSONObject) message.obj;
	        	JSONObject userInfo = jsonObject.getJSONObject("user");
	        	if(userInfo!=null){
	        		ispaypwd = userInfo.getString("ispaypwd");
	        		if(ispaypwd.equals("1")){
	        			text_setting_paypwd.setText(R.string.member_security_resetpaypwd);
	        		}
	        	}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(progressDialog!=null&&progressDialog.isShowing()){
				progressDialog.dismiss();
				progressDialog = null;
			}
        }
    };
    
    /**
     * Posts the stored mobile and password to the detail endpoint and returns the parsed reply, or
     * null if anything throws. It is called from the worker thread in initialize.
     */
    public JSONObject getUserInfo(){
    	JSONObject respJson = null;
    	try {
			Map<String,String> queryDic = new HashMap<String,String>();
			queryDic.put("mobile", userentity.getMobile());
			queryDic.put("userpwd", userentity.getPassword());
			respJson = HttpUtils.post("https://service.example/index.php?m=android&c=member&a=detail",queryDic);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    	return respJson;
    }
}
