/*
 * Shows the member's balance and four shortcut rows that open the payment, case, cash and
 * account-binding screens. initialize wires each row to start its activity and hides the header
 * button. onCreate then fetches the member detail record on a worker thread, and a handler on the
 * main thread writes its money field into the balance label.
 */
package com.milevel.member;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.milevel.skill.BaseActivity;
import com.milevel.skill.R;
import com.milevel.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MoneyActivity extends BaseActivity {
	
	private LinearLayout btn_money_payment;
	private LinearLayout btn_money_case;
	private LinearLayout btn_money_cash;
	private LinearLayout btn_money_account;
	private Button btn_list;
	private TextView head_title;
	private TextView text_member_money;
	
	/**
	 * Holds the last balance string. It reaches the label only when the detail reply contains a
	 * user object with a money key.
	 */
	private String show_member_money = "0"; 
	
	public void initialize() {
		super.initialize();
		checklogin();
		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText(R.string.member_money);
		text_member_money = (TextView) findViewById(R.id.text_member_money);

		btn_money_payment = (LinearLayout) findViewById(R.id.btn_money_payment);
		btn_money_payment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				it.setClass(MoneyActivity.this, MemberPaymentActivity.class);
				startActivity(it);
			}
		});
		
		btn_money_case = (LinearLayout) findViewById(R.id.btn_money_case);
		btn_money_case.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				it.setClass(MoneyActivity.this, MemberCaseActivity.class);
				startActivity(it);
			}
		});
		
		btn_money_cash = (LinearLayout) findViewById(R.id.btn_money_cash);
		btn_money_cash.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				it.setClass(MoneyActivity.this, MemberCashActivity.class);
				startActivity(it);
			}
		});
		
		btn_money_account = (LinearLayout) findViewById(R.id.btn_money_account);
		btn_money_account.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				it.setClass(MoneyActivity.this, AccountBindActivity.class);
				startActivity(it);
			}
		});
		
		btn_list = (Button) findViewById(R.id.btn_list);
		btn_list.setText(R.string.member_money_payhistory);
		btn_list.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(MoneyActivity.this, "尽请期待", Toast.LENGTH_SHORT).show();
			}
		});
		// The header button gets a placeholder toast but is then hidden, so its click cannot fire
		// while it stays gone.
		btn_list.setVisibility(View.GONE);
	}
	
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_money);
		initialize();
		
		//获取账户余额并显示
		final Handler handler = new Handler() {
			@Override
            public void handleMessage(Message msg) {
				try {
					JSONObject json = (JSONObject) msg.obj;
					
					if(json != null){
						JSONObject userInfo = json.getJSONObject("user");
						if(userInfo != null){
							show_member_money = userInfo.getString("money");
							text_member_money.setText("￥" + show_member_money);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} 
            };
		};
		
		// The request runs off the main thread and posts its result, which is null on failure,
		// through the handler.
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.obj = getUserInfo();
				handler.sendMessage(msg);
			};
		}.start();
	}
	
	/**
	 * Blocking post with the stored mobile and password; any exception is logged and null is
	 * returned.
	 */
	public JSONObject getUserInfo() {
		JSONObject json = null;
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("mobile", userentity.getMobile());
			params.put("userpwd", userentity.getPassword());

			json = HttpUtils.post("https://api.example/index.php?m=android&c=member&a=detail", params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	};
}
