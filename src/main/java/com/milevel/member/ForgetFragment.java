/*
 * Resets a member's password by mobile number. One button asks the server to send an SMS code, and
 * the other submits that code with a new password. Each click checks the input on the UI thread,
 * then posts form fields from a new thread and passes the JSON reply to a Handler that updates the
 * views on the UI thread. The text_* fields and progressDialog are shared by both flows and their
 * worker threads. initialize must run before any click, because the listeners and handlers use the
 * views it looks up.
 */
package com.milevel.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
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

import com.milevel.skill.BaseFragment;
import com.milevel.skill.R;
import com.milevel.utils.HttpUtils;
import com.milevel.utils.TimeButton;
import com.milevel.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ForgetFragment extends BaseFragment {

	private TextView head_title;
	private EditText edit_userpwd, edit_reuserpwd,edit_mobile,edit_mobilecode;
	private Button btn_forget;
	private TimeButton btn_sendsms;
	private Dialog progressDialog;//弹出框
	
	/**
	 * Written on the UI thread just before a worker thread starts, then read by that thread, so
	 * each request sends the values from the latest click.
	 */
	private String text_pwd,text_repwd,text_mobile,text_mobilecode;
	
	@Override
	public void initialize(){
		super.initialize();
		
		// 获取标题
		head_title = (TextView)getView().findViewById(R.id.head_title);
		head_title.setText(R.string.member_forget);		
				
		edit_userpwd = (EditText)getView().findViewById(R.id.edit_userpwd);
		edit_reuserpwd = (EditText)getView().findViewById(R.id.edit_reuserpwd);
		edit_mobile = (EditText)getView().findViewById(R.id.edit_mobile);
		edit_mobilecode = (EditText)getView().findViewById(R.id.edit_mobilecode);
		// The mobile field is prefilled from the stored user entity, so a known number needs no
		// typing.
		edit_mobile.setText(userentity.getMobile());
		
		// Both the number and the code get a phone keypad.
		edit_mobile.setInputType(InputType.TYPE_CLASS_PHONE);
		edit_mobilecode.setInputType(InputType.TYPE_CLASS_PHONE);
		
		btn_forget = (Button) getView().findViewById(R.id.btn_forget);
		btn_sendsms = (TimeButton) getView().findViewById(R.id.btn_sendsms);
	}
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_forget, container, false);
       	return view;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		// getView() is only non-null after onCreateView, so the views are looked up here, before
		// the listeners that use them are attached.
		initialize();
		
		btn_forget.setOnClickListener(click_forget);
		btn_sendsms.setOnClickListener(click_sendsms);	
		btn_sendsms.onCreate(savedInstanceState);
		btn_sendsms.setEndResId(R.layout.button_sendsms);	  
	}
	
	View.OnClickListener click_sendsms = new View.OnClickListener(){

		@Override
		public void onClick(View arg0) {
			// The dialog is created once and then reused; it is shown before validation so a
			// failed check can be reported through it.
			if(progressDialog == null){
				progressDialog = Utils.createLoadingDialog(getActivity());
				progressDialog.show();
			}else {
				progressDialog.show();
			}
			
			text_mobile = edit_mobile.getText().toString().trim();
			
			// An invalid number sends no request and returns the countdown button to its idle
			// state so the user can retry.
			if(!Utils.isMobile(text_mobile)){
				// 恢复按钮的状态
				btn_sendsms.reset();
				
				Utils.showMessage(getActivity(),progressDialog,getResources().getString(R.string.error_format_mobile));
			}else{
				btn_sendsms.setBackgroundResource(R.layout.button_beensms);
				
				new Thread() {
					public void run() {
						
						// The message is built outside the try, so it is still sent if the post
						// throws; msg.obj then stays null and smshandler falls back to its default
						// error text.
						Message message = new Message();
						JSONObject  data = null;
						try {
							/**
							 * 此处为发送短信的代码
							 */
							// 得到返回的数据，并赋值
							
							 Map<String,String> queryDic=new HashMap<String,String>();  
							 queryDic.put("mobile", text_mobile);
							 queryDic.put("smstype", "forget");
							 data = HttpUtils.post(strDomain+"index.php?m=android&a=sendsms", queryDic);
							 message.obj = data;
						} catch (Exception e) {
							e.printStackTrace();
						}

						// 发送这个消息，到消息队列
						smshandler.sendMessage(message);

					}
				}.start();
				
			}
		}
		
	};
	
	View.OnClickListener click_forget = new View.OnClickListener(){

		@Override
		public void onClick(View arg0) {
			if(progressDialog==null){
				progressDialog = Utils.createLoadingDialog(getActivity());
				progressDialog.show();
			}
			
			// All four inputs are trimmed, so a value of only spaces counts as empty and passwords
			// that differ only by surrounding spaces compare equal.
			text_pwd = edit_userpwd.getText().toString().trim();
			text_repwd = edit_reuserpwd.getText().toString().trim();
			text_mobile = edit_mobile.getText().toString().trim();
			text_mobilecode = edit_mobilecode.getText().toString().trim();
			
			// Checks run in this order and only the first failure is reported; no request is sent
			// unless all of them pass.
			if(!Utils.isMobile(text_mobile)){
				
				Utils.showMessage(getActivity(),progressDialog,getResources().getString(R.string.error_format_mobile));
				
			}else if(Utils.isEmpty(text_mobilecode)){
				
				Utils.showMessage(getActivity(),progressDialog,getResources().getString(R.string.error_empty_mobilecode));
				
			}else if(Utils.isEmpty(text_pwd)){
				
				Utils.showMessage(getActivity(),progressDialog,getResources().getString(R.string.error_empty_password));
				
			}else if(!text_pwd.equals(text_repwd)){
				
				Utils.showMessage(getActivity(),progressDialog,getResources().getString(R.string.error_equal_password));
				
			}else{
				// text_pwd is replaced by Utils.getMD5's result only after it is compared with the
				// retyped value, so the server receives that result rather than the typed text.
				text_pwd = Utils.getMD5(text_pwd);
				new Thread() {
					public void run() {
						
						Message message = new Message();
						JSONObject  data = null;
						try {
							 Map<String,String> queryDic=new HashMap<String,String>();  
							 queryDic.put("mobile", text_mobile);
							 queryDic.put("userpwd", text_pwd);
							 queryDic.put("mobilecode", text_mobilecode);
							 
							 // Device details from userentity and the location fields address,
							 // geoLat (as xnum) and geoLng (as ynum) are sent with the reset.
							 queryDic.put("android_id", userentity.getDeviceId());
							 queryDic.put("android_version", userentity.getVersion());
							 queryDic.put("android_manufacturer", userentity.getManufacturer());
							 queryDic.put("android_model", userentity.getModel());
							 queryDic.put("android_width", String.valueOf(userentity.getWidth()));
							 queryDic.put("android_height", String.valueOf(userentity.getHeight()));
							 queryDic.put("address", address);
							 queryDic.put("xnum", String.valueOf(geoLat));
							 queryDic.put("ynum", String.valueOf(geoLng));
							 data = HttpUtils.post(strDomain+"index.php?m=android&c=member&a=forget", queryDic);
							 message.obj = data;
						} catch (Exception e) {
							e.printStackTrace();
						}

						// 发送这个消息，到消息队列
						handler.sendMessage(message);

					}
				}.start();
				
			}
		}
		
	};

	/**
	 * 初始化 Handler
	 */
	@SuppressLint("HandlerLeak")
	Handler smshandler = new Handler() {// handle
		@SuppressWarnings("static-access")
		@Override
		public void handleMessage(Message msg) {

			// These defaults remain when msg.obj is null or has no "type" key, because getString
			// throws and the exception is caught; if "type" exists but "message" does not, the
			// server's type is kept with the default text.
			String msgType = "error";
			String msgInfo = getResources().getString(R.string.error_send);
			try {
				JSONObject  jsondata = (JSONObject) msg.obj;
				msgType = jsondata.getString("type");
				msgInfo = jsondata.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Any type other than "error" is treated as success.
			if (msgType.equals("error")) {

				// 恢复按钮的状态
				btn_sendsms.reset();
				
				Utils.showMessage(getActivity(),progressDialog,msgInfo);				

			} else {
				
				// The dialog is set to null after dismissal, so the next click builds a new one.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();// 关闭ProgressDialog
					progressDialog = null;
				}
			}
		}
	};
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {// handle
		@SuppressWarnings("static-access")
		@Override
		public void handleMessage(Message msg) {

			String msgType = "error";
			String msgInfo = getResources().getString(R.string.error_modify);
			try {
				JSONObject forgetInfo = (JSONObject) msg.obj;
				msgType = forgetInfo.getString("type");
				msgInfo = forgetInfo.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Only an "error" reply stays on this screen; every other type goes on to clear focus,
			// hide the keyboard and open the login screen.
			if (msgType.equals("error")) {

				Utils.showMessage(getActivity(),progressDialog,msgInfo);
				
			} else {
				
				// 清除EditText焦点
				edit_userpwd.clearFocus();
				edit_reuserpwd.clearFocus();
				edit_mobile.clearFocus();
				edit_mobilecode.clearFocus();
				// 隐藏系统键盘
				View view = getActivity().getWindow().peekDecorView();
				if (view != null) {
					InputMethodManager inputmanger = (InputMethodManager)getActivity().getSystemService(getActivity().getApplicationContext().INPUT_METHOD_SERVICE);
					inputmanger.hideSoftInputFromWindow(edit_userpwd.getWindowToken(), 0);
				}
				
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();// 关闭ProgressDialog
					progressDialog = null;
				}
				
				// progressDialog is already null here if it was showing, so the success text is
				// shown without a dialog.
				Utils.showMessage(getActivity(),progressDialog,getResources().getString(R.string.success_modify_pwd));

				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();

				LoginFragment rightFragment = new LoginFragment();
				// add, not replace, puts the login fragment in content_main on top of this
				// fragment, which stays attached beneath it.
				transaction.add(R.id.content_main,rightFragment);
				transaction.commit();
				
			}
		}
	};
}
