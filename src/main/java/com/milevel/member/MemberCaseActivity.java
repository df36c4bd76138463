/*
 * Shows the member's balance and opens one of two withdrawal screens once the matching payout
 * account is known. onCreate sets the layout and calls initialize, which calls checklogin, shows a
 * loading dialog and wires the two buttons. Each onResume starts a thread that calls getUserInfo,
 * a blocking POST with the stored mobile and password hash, and sends the JSON to handler on the
 * main thread. handler fills account_alipay, account_wechat and the balance text, then dismisses
 * the dialog. The buttons read those two fields, so before the first reply arrives either tap only
 * shows a toast.
 */
package com.milevel.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.milevel.skill.BaseActivity;
import com.milevel.skill.R;
import com.milevel.utils.HttpUtils;
import com.milevel.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 收益提现
 */
public class MemberCaseActivity extends BaseActivity {
	/* 窗体元素 */
	private TextView head_title;
	private LinearLayout btn_pay_alipay,btn_pay_weixin;
	private TextView text_myaccount;
	private Dialog progressDialog;

	/**
	 * Null until handler reads them from the reply; they keep their last values if a later reply
	 * fails to parse.
	 */
	private String account_alipay;
	private String account_wechat;

	/* 实例化 */
	@Override
	public void initialize() {
		super.initialize();
		checklogin();

		// Shown once, from onCreate; handler dismisses it and clears the field, so later onResume
		// refreshes run with no dialog.
		if (progressDialog == null) {
			progressDialog = Utils.createLoadingDialog(this);
			progressDialog.show();
		} else {
			progressDialog.show();
		}

		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText(R.string.member_money_casetxt);
		btn_pay_alipay = (LinearLayout) findViewById(R.id.btn_pay_alipay);
		btn_pay_weixin = (LinearLayout) findViewById(R.id.btn_pay_weixin);

		text_myaccount = (TextView) findViewById(R.id.text_myaccount);

		btn_pay_alipay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens CaseAlipayActivity only when an Alipay account came back in the reply;
				// otherwise a toast asks the user to set one up.
				if(Utils.isEmpty(account_alipay)){
					Toast.makeText(MemberCaseActivity.this, "请先设置体现账户",
							Toast.LENGTH_SHORT).show();
				}else{
					Intent intent = new Intent();
					intent.setClass(MemberCaseActivity.this, CaseAlipayActivity.class);
					startActivity(intent);
				}
			}
		});

		btn_pay_weixin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Utils.isEmpty(account_wechat)){
					Toast.makeText(MemberCaseActivity.this, "请先设置体现账户",
							Toast.LENGTH_SHORT).show();
				}else{
					Intent intent = new Intent();
					intent.setClass(MemberCaseActivity.this, CaseWeixinActivity.class);
					startActivity(intent);
				}
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_case);
        // initialize must follow setContentView because it looks up views in that layout.
        initialize();
	}

	/**
	 * Blocks on the network, so it is only called from the thread in onResume; returns null if the
	 * POST throws.
	 */
	public JSONObject getUserInfo(){
		JSONObject userinfo = null;

		try {
			Map<String, String> queryDic = new HashMap<String, String>();
			queryDic.put("mobile", userentity.getMobile());
			queryDic.put("userpwd", userentity.getPassword());
			String user_detail_url = "https://api.example/index.php?m=android&c=member&a=detail";
			userinfo = HttpUtils.post(user_detail_url,queryDic);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return userinfo;
	}

	/* handler */
	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				JSONObject userinfo = (JSONObject) msg.obj;
				// A null reply throws a NullPointerException and a missing key throws a
				// JSONException; both are caught, and the fields and text stay unchanged.
				userinfo = userinfo.getJSONObject("user");
				if(userinfo != null){
					account_alipay = userinfo.getString("account_alipay");
					account_wechat = userinfo.getString("account_wechat");
					String user_money = userinfo.getString("money");
					// The amount is shown as returned, with a ￥ prefix; for example, "12.50"
					// displays as ￥12.50.
					text_myaccount.setText("￥"+user_money);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Runs after the try whether parsing succeeded or not, so the dialog never stays up
			// after a reply.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Fetching on every resume refreshes the balance after returning from a withdrawal screen.
		new Thread() {
			public void run() {
				Message message = new Message();
				message.obj = getUserInfo();
				handler.sendMessage(message);
			}
		}.start();
	}
}
