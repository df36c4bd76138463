/*
 * Shows a mobile-and-password login form and, after a successful reply, stores the user's details
 * and adds a follow-up fragment over the content area. onActivityCreated calls initialize, which
 * binds the views, pre-fills the mobile field from userentity and wires the register,
 * forgot-password and two third-party login buttons. click_login checks the input, hashes the
 * password with Utils.getMD5 and posts it, with device and location data, from a background
 * thread. The reply reaches handler on the main thread through a Message. On success, handler
 * copies the user_mobile and user_pwd values that click_login set into userentity, saves a
 * DES-encrypted summary, hides the keyboard and adds the fragment named by returnwindow.
 */
package com.milevel.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.milevel.auth.QQLoginActivity;
import com.milevel.auth.WeChatLoginActivity;
import com.milevel.skill.BaseFragment;
import com.milevel.skill.MainActivity;
import com.milevel.skill.R;
import com.milevel.utils.DesUtils;
import com.milevel.utils.HttpUtils;
import com.milevel.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginFragment extends BaseFragment {
	/**
	 * Written by click_login and read later by handler, so these carry the submitted values across
	 * the thread hop; user_pwd holds the MD5 hash once validation passes.
	 */
	private String user_mobile;
	private String user_pwd;

	/* 窗体元素 */
	private TextView head_title;
	private EditText username, userpwd;
	private LinearLayout btn_register, btn_forget, btn_auth_wechat, btn_auth_qq;
	private Button btn_login;
	/**
	 * Created on the first login tap and set to null after a successful login, so the next tap
	 * builds a new dialog.
	 */
	private Dialog progressDialog;
	// 微信
	private IWXAPI wechat_api;

	/* 实例化 */
	@Override
	public void initialize() {
		super.initialize();

		// 微信
		wechat_api = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WECHAT_APP_ID", false);
		// returnwindow is only overwritten when the arguments contain the key; the
		// "MemberFragment" default applies when that key maps to null.
		if(getArguments() != null){
			if (getArguments().containsKey("returnwindow")) {
				returnwindow = getArguments().getString("returnwindow","MemberFragment");
			}
		}

		// getView() is available here because initialize runs from onActivityCreated, after
		// onCreateView has returned the inflated layout.
		head_title = (TextView) getView().findViewById(R.id.head_title);
		head_title.setText(R.string.member_login);
		username = ((EditText) getView().findViewById(R.id.username));
		userpwd = ((EditText) getView().findViewById(R.id.userpwd));
		// Pre-fills the last mobile number held in userentity; the phone input type brings up a
		// numeric keypad.
		username.setText(this.userentity.getMobile());
		username.setInputType(InputType.TYPE_CLASS_PHONE);

		btn_login = ((Button) getView().findViewById(R.id.btn_login));
		btn_login.setOnClickListener(click_login);

		btn_register = (LinearLayout) getView().findViewById(R.id.btn_register);
		btn_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				RegisterFragment fragment = new RegisterFragment();
				// Uses add rather than replace, so the login fragment stays underneath the new one
				// in content_main.
				ft.add(R.id.content_main, fragment);
				ft.commit();
			}
		});

		btn_forget = (LinearLayout) getView().findViewById(R.id.btn_forget);
		btn_forget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ForgetFragment fragment = new ForgetFragment();
				ft.add(R.id.content_main, fragment);
				ft.commit();
			}
		});

		btn_auth_wechat = (LinearLayout) getView().findViewById(
				R.id.btn_auth_wechat);
		btn_auth_wechat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the app is not installed, a toast is shown and WeChatLoginActivity is not
				// started.
				if (!wechat_api.isWXAppInstalled()) {
					Toast.makeText(getActivity(), "请先安装微信", Toast.LENGTH_SHORT)
							.show();
					return;
				} else {
					Intent intent = new Intent();
					intent.setClass(getActivity(),WeChatLoginActivity.class);
					startActivity(intent);
				}
			}
		});
		btn_auth_qq = (LinearLayout) getView()
				.findViewById(R.id.btn_auth_qq);
		// Unlike the WeChat path, this button starts QQLoginActivity without checking that the app
		// is installed.
		btn_auth_qq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(),QQLoginActivity.class);
				startActivity(intent);
			}
		});
	}

	/* 登陆 */
	View.OnClickListener click_login = new View.OnClickListener() {
		public void onClick(View arg0) {
			// The dialog is shown before validation so that Utils.showMessage can be handed it on
			// each early return below.
			if (progressDialog == null) {
				progressDialog = Utils.createLoadingDialog(getActivity());
				progressDialog.show();
			} else {
				progressDialog.show();
			}
			
			user_mobile = username.getText().toString().trim();
			user_pwd = userpwd.getText().toString().trim();

			if(!Utils.isMobile(user_mobile)){
				Utils.showMessage(getActivity(),progressDialog, getResources().getString(R.string.error_format_mobile));
				return;
			}

			if (Utils.isEmpty(user_pwd)) {
				Utils.showMessage(getActivity(),progressDialog,
						getResources().getString(R.string.error_empty_password));
				return;
			}
			//md5
			user_pwd = Utils.getMD5(user_pwd);
			// Network calls are not allowed on the Android main thread, so the POST runs here and
			// the result is passed back through handler.
			new Thread() {
				public void run() {
					// The message is built outside the try, so it is still sent when the POST
					// throws; obj stays null and handler falls back to its default error text.
					final Message message = new Message();
					try {
						Map<String, String> queryDic = new HashMap<String, String>();
						queryDic.put("mobile", user_mobile);
						queryDic.put("userpwd", user_pwd);
						queryDic.put("android_id", userentity.getDeviceId());
						queryDic.put("android_version", userentity.getVersion());
						queryDic.put("android_manufacturer", userentity.getManufacturer());
						queryDic.put("android_model", userentity.getModel());
						queryDic.put("android_width", String.valueOf(userentity.getWidth()));
						queryDic.put("android_height", String.valueOf(userentity.getHeight()));
						// address, geoLat and geoLng come from the base class; xnum carries
						// latitude and ynum carries longitude.
						queryDic.put("address", address);
						queryDic.put("xnum", String.valueOf(geoLat));// //latitude
						queryDic.put("ynum", String.valueOf(geoLng));// //longitude
						String login_url = "https://api.example/index.php?m=android&c=member&a=login";
						JSONObject post_info = HttpUtils.post(login_url,queryDic);
						message.obj = post_info;
					} catch (Exception e) {
						e.printStackTrace();
					}
					handler.sendMessage(message);
				}
			}.start();
		}
	};

	/* handler */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The reply can arrive after the fragment is detached; getResources() and
			// getActivity() below need it attached.
			if (!isAdded()) {
				return;
			}
			// With a null msg.obj, the getString call throws, the exception is caught, and these
			// defaults show R.string.error_login.
			String post_type = "error";
			String post_message = getResources().getString(R.string.error_login);

			JSONObject userinfo = null;
			String user_nick = "";
			String user_thumb = "";
			try {
				JSONObject post_info = (JSONObject) msg.obj;
				post_type = post_info.getString("type");
				post_message = post_info.getString("message");
				if (post_type.equals("success")){
					// getJSONObject throws when "user" is absent; the catch then leaves nick and
					// thumb empty while post_type is already "success".
					userinfo = post_info.getJSONObject("user");
					if(userinfo != null){
						user_nick = userinfo.getString("nick");
						user_thumb = userinfo.getString("thumb");
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Any type other than exactly "error" takes the success branch.
			if (post_type.equals("error")) {
				Utils.showMessage(getActivity(),progressDialog, post_message);
			} else {
				// The stored password is the MD5 hash, not the typed text.
				userentity.setMobile(user_mobile);
				userentity.setPassword(user_pwd);
				userentity.setNick(user_nick);
				userentity.setThumb(user_thumb);
				// For example, mobile 13800000000 with nick Tom becomes
				// "mobile=13800000000&userpwd=<hash>&nick=Tom&thumb=<thumb>" before encryption
				// with the key from userentity.
				String savecode = "mobile=" + user_mobile + "&userpwd=" + user_pwd+"&nick=" + user_nick+"&thumb=" + user_thumb;
				try{
					savecode = DesUtils.encrypt(savecode,userentity.getDeskey());
					// MainActivity.userMobile is only set when encrypt returns without throwing.
					MainActivity.userMobile =savecode;
				} catch (Exception e){
					e.printStackTrace();
				}
				Utils.setAppSaveInfo(getActivity(),
						"milevel_skill_member", savecode);

				username.clearFocus();
				userpwd.clearFocus();
				// peekDecorView returns null when the window has no decor view yet; keyboard
				// hiding is skipped in that case.
				View view = getActivity().getWindow().peekDecorView();

				if (view != null) {
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(getActivity().getApplicationContext().INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(username.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(userpwd.getWindowToken(), 0);
				}

				// Clearing the field makes the next login tap create a fresh dialog.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				// returnwindow must be non-null here; any value other than the two names, such as
				// "MemberFragment", adds MemberFragment.
				if(returnwindow.equals("ProductFragment")){
					ProductFragment item = new ProductFragment();
					fragmentTransaction.add(R.id.content_main, item);
				}else if(returnwindow.equals("OrderFragment")){
					OrderFragment item = new OrderFragment();
					fragmentTransaction.add(R.id.content_main, item);
				}
				else{
					MemberFragment item = new MemberFragment();
					fragmentTransaction.add(R.id.content_main, item);
				}
				fragmentTransaction.commit();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_login, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initialize();
	}

}
