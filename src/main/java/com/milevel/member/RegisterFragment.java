/*
 * Drives a phone-number registration form: the send-code button posts the number to the SMS
 * endpoint on a background thread, and the register button validates the whole form and posts it
 * with device and location data on another thread. Each thread hands its JSONObject, or null when
 * the request throws, to a Handler that runs on the main thread. smshandler registers a chat
 * account on success. handler stores the new credentials, encrypted, and adds MemberFragment. The
 * text_* fields are shared by the click listeners, worker threads and handlers, so a handler sees
 * whatever the latest click captured.
 */
package com.milevel.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.api.BasicCallback;

import com.milevel.skill.BaseFragment;
import com.milevel.skill.MainActivity;
import com.milevel.skill.R;
import com.milevel.utils.DesUtils;
import com.milevel.utils.HttpUtils;
import com.milevel.utils.LogUtils;
import com.milevel.utils.TimeButton;
import com.milevel.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterFragment extends BaseFragment{

	private TextView head_title;
	private EditText edit_userpwd;
	private EditText edit_reuserpwd;
	private EditText edit_mobile;
	private EditText edit_mobilecode;
	private EditText edit_usercode;
    private TimeButton btn_sendsms;
	private Button btn_register;
	private Dialog progressDialog;
	
	/**
	 * Trimmed snapshots of the inputs, taken on each click; worker threads and handlers read these
	 * fields instead of the EditTexts.
	 */
	private String text_pwd;
	private String text_repwd;
    private String text_mobile;
    private String text_mobilecode;
	private String text_usercode;
    
	@Override
	public void initialize(){
		super.initialize();
		
		head_title = (TextView)getView().findViewById(R.id.head_title);
		head_title.setText(R.string.member_register);
		
		edit_userpwd = (EditText)getView().findViewById(R.id.edit_userpwd);
		edit_reuserpwd = (EditText)getView().findViewById(R.id.edit_reuserpwd);
		edit_mobile = (EditText)getView().findViewById(R.id.edit_mobile);
		edit_mobilecode = (EditText)getView().findViewById(R.id.edit_mobilecode);
		edit_usercode = (EditText)getView().findViewById(R.id.edit_usercode);
		
		// Prefills the number from the userentity inherited from BaseFragment; both number fields
		// use the phone keypad.
		edit_mobile.setText(userentity.getMobile());
		edit_mobile.setInputType(InputType.TYPE_CLASS_PHONE);
		edit_mobilecode.setInputType(InputType.TYPE_CLASS_PHONE);
		
		btn_register = (Button)getView().findViewById(R.id.btn_register);
		btn_sendsms = (TimeButton)getView().findViewById(R.id.btn_sendsms);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View retValue = inflater.inflate(R.layout.fragment_register, container, false);
	    return retValue;
	}
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initialize();
        btn_register.setOnClickListener(click_register);
        btn_sendsms.setOnClickListener(click_sendsms);
        // setLenght receives 3 * 60 * 1000L = 180000, three minutes counted in milliseconds; the L
        // suffix makes the product a long.
        btn_sendsms.onCreate(savedInstanceState);
        btn_sendsms.setTextAfter("秒后重新获取")
        .setTextBefore("点击获取验证码")
        .setLenght(3 * 60 * 1000L)
        .setEndResId(R.layout.button_sendsms);
    }
    
    View.OnClickListener click_sendsms = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// A dialog is created and shown only when none is held; the handlers null this field
			// after dismissing it, so the next click builds a new one.
			if(progressDialog==null){
				progressDialog = Utils.createLoadingDialog(getActivity());
				progressDialog.show();
			}
			text_mobile = edit_mobile.getText().toString().trim();

			// Only a number accepted by Utils.isMobile starts a request; otherwise the countdown
			// button is reset and the message is shown through Utils.showMessage with the dialog.
			if(Utils.isMobile(text_mobile)){
				btn_sendsms.setBackgroundResource(R.layout.button_beensms);
				// The post runs off the main thread. If it throws, message.obj stays null, but the
				// message is still sent, so smshandler reacts on every click.
				new Thread(){
					public void run(){
		    			Message message = new Message();
		    			try {
		    				Map<String,String> queryDic = new HashMap<String,String>();
		    				queryDic.put("mobile",text_mobile);
		    				queryDic.put("smstype","register");
		    				JSONObject smsjson = HttpUtils.post("https://service.example/index.php?m=android&a=sendsms", queryDic);
		    				message.obj = smsjson;
		    			} catch (Exception e) {
		    				e.printStackTrace();
		    			}
		    			smshandler.sendMessage(message);
		    		}
				}.start();
			}else{
				btn_sendsms.reset();
				Utils.showMessage(getActivity(), progressDialog,"手机号输入不对");
			}
		}
	};
    
	View.OnClickListener click_register = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if(progressDialog==null){
				progressDialog = Utils.createLoadingDialog(getActivity());
				progressDialog.show();
			}else{
				progressDialog.show();
			}
			text_pwd = edit_userpwd.getText().toString().trim();
			text_repwd = edit_reuserpwd.getText().toString().trim();
			text_mobile = edit_mobile.getText().toString().trim();
			text_mobilecode = edit_mobilecode.getText().toString().trim();
			text_usercode = edit_usercode.getText().toString().trim();
			
			// Checks run in order: non-empty password, matching confirmation, valid mobile,
			// non-empty code. The first failure shows its message and stops. The request is sent
			// only when all four pass, and usercode is posted as typed, even when empty.
			if(Utils.isEmpty(text_pwd)){
				Utils.showMessage(getActivity(), progressDialog,"密码不能为空");
			}else{
				if(!text_pwd.equals(text_repwd)){
					Utils.showMessage(getActivity(), progressDialog,"两次密码输入不一致");
				}else{
					// From here on text_pwd holds the Utils.getMD5 value rather than the typed
					// text, and that value is both posted and later stored by handler.
					text_pwd = Utils.getMD5(text_pwd);
					if(!Utils.isMobile(text_mobile)){
						Utils.showMessage(getActivity(), progressDialog,"手机号输入不对");
					}else{
						if(Utils.isEmpty(text_mobilecode)){
							Utils.showMessage(getActivity(), progressDialog,"手机验证码不能为空");
						}else{
							new Thread(){
								public void run(){
									Message message = new Message();
					    			try {
					    				Map<String,String> queryDic = new HashMap<String,String>();
					    				queryDic.put("mobile",text_mobile);
					    				queryDic.put("userpwd",text_pwd);
					    				queryDic.put("mobilecode",text_mobilecode);
					    				// Device details come from userentity, while address,
					    				// geoLat and geoLng are inherited fields read when the
					    				// thread runs.
					    				queryDic.put("android_id",userentity.getDeviceId());
					    				queryDic.put("android_version",userentity.getVersion());
					    				queryDic.put("android_manufacturer",userentity.getManufacturer());
					    				queryDic.put("android_model",userentity.getModel());
					    				queryDic.put("android_width",String.valueOf(userentity.getWidth()));
					    				queryDic.put("android_height",String.valueOf(userentity.getHeight()));
					    				queryDic.put("address",address);
					    				queryDic.put("usercode",text_usercode);
					    				queryDic.put("xnum",String.valueOf(geoLat));
					    		        queryDic.put("ynum",String.valueOf(geoLng));
					    				JSONObject regjson = HttpUtils.post("https://service.example/index.php?m=android&c=member&a=register", queryDic);
					    				message.obj = regjson;
					    			} catch (Exception e) {
					    				e.printStackTrace();
					    			}
					    			// Sent even after an exception, carrying a null obj, which
					    			// handler treats as an error.
					    			handler.sendMessage(message);
					    		}
							}.start();
						}
					}
				}
			}
		}
	};
    
	/**
	 * Starts from an error type and a fallback message, so a null obj, or a reply lacking type or
	 * message, counts as failure and resets the countdown. Any other type registers a chat account
	 * named "skill_" followed by the number, and the callback only logs the status and
	 * description.
	 */
	@SuppressLint("HandlerLeak")
	Handler smshandler = new Handler(){
		@Override
        public void handleMessage(Message message) {
			String msgType = "error";
			String msgInfo = "发送失败！";
			try {
				JSONObject smsInfo = (JSONObject) message.obj;
				msgType = smsInfo.getString("type");
				msgInfo = smsInfo.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(msgType.equals("error")){
				btn_sendsms.reset();
				Utils.showMessage(getActivity(),progressDialog,msgInfo);
			}else{//注册聊天
				JMessageClient.register("skill_" + text_mobile, "IM_PASSWORD_PLACEHOLDER", new BasicCallback() {
                    @Override
                    public void gotResult(int status, String desc) {
                        LogUtils.d("SkillIM","register:status = "+ status+"&desc="+ desc);
                    }
                });
				// Dismissing and nulling the dialog lets the next click create a new one.
				if(progressDialog!=null&&progressDialog.isShowing()){
        			progressDialog.dismiss();
        			progressDialog = null;
				}
			}
		}
	};

	
	/**
	 * Uses the same defaults as smshandler, so a failed or malformed reply shows the fallback or
	 * server message. Otherwise the mobile, hashed password and nick, which is set to the mobile,
	 * go into userentity and are saved.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		@Override
        public void handleMessage(Message message) {
			String msgType = "error";
			String msgInfo = "注册失败！";
			try {
				JSONObject registerInfo = (JSONObject) message.obj;
				msgType = registerInfo.getString("type");
				msgInfo = registerInfo.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(msgType.equals("error")){
				Utils.showMessage(getActivity(),progressDialog,msgInfo);
			}else{
				userentity.setMobile(text_mobile);
				userentity.setPassword(text_pwd);
				userentity.setNick(text_mobile);
				// For mobile 13800000000 and hash h this reads
				// mobile=13800000000&userpwd=h&nick=13800000000&thumb=, with thumb left empty.
				String membersaveinfo = "mobile=" + text_mobile
						+"&userpwd="+text_pwd
						+"&nick=" + text_mobile
						+"&thumb=";
				try {
					// If encrypt throws, membersaveinfo keeps the plain string, which is still
					// saved below, and MainActivity.userMobile is left unchanged.
					membersaveinfo = DesUtils.encrypt(membersaveinfo, userentity.getDeskey());
					MainActivity.userMobile = membersaveinfo;
				} catch (Exception e) {
					e.printStackTrace();
				}
				Utils.setAppSaveInfo(getActivity(), "milevel_skill_member", membersaveinfo);
				
				// Focus is cleared and the keyboard hidden for each field before the next fragment
				// appears.
				edit_userpwd.clearFocus();
				edit_reuserpwd.clearFocus();
				edit_mobile.clearFocus();
				edit_mobilecode.clearFocus();
			    
				// peekDecorView returns null while the window has no decor, and the keyboard is
				// hidden only when it has one.
				View view = getActivity().getWindow().peekDecorView();
		        if (view != null) {
		            InputMethodManager inputmanger = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		            inputmanger.hideSoftInputFromWindow(edit_mobile.getWindowToken(), 0);
		            inputmanger.hideSoftInputFromWindow(edit_userpwd.getWindowToken(), 0);
		            inputmanger.hideSoftInputFromWindow(edit_reuserpwd.getWindowToken(), 0);
		            inputmanger.hideSoftInputFromWindow(edit_mobilecode.getWindowToken(), 0);
		        }
		        if(progressDialog!=null&&progressDialog.isShowing()){
        			progressDialog.dismiss();
        			progressDialog = null;
				}
				// MemberFragment is added over content_main instead of replacing this fragment,
				// and the transaction is not put on the back stack.
				FragmentManager manager = getFragmentManager();
	  	        FragmentTransaction transaction = manager.beginTransaction();
	  	        MemberFragment rightFragment = new MemberFragment();
	  	        transaction.add(R.id.content_main, rightFragment);
	  	        transaction.commit(); 
			}
		}
	};
}
