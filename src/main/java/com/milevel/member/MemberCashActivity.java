/*
 * Manages the member's deposit: shows one of three panels based on the account's state and lets
 * the user pay or request a refund. initialize, called from onCreate after setContentView, shows a
 * loading dialog, wires the two buttons and starts a thread that fetches account details through
 * getUserInfo. handler stores idcard_status and shows the refunded, unpaid or paid panel. The pay
 * button requires idcard_status "99" and the agreement box to be checked, then posts to cash_send
 * and routes the reply to savehandler. The refund button posts to cash_refound with no checks and
 * routes the reply to refoundhandler. Both of those handlers switch to the paid or refunded panel
 * on any reply type other than "error".
 */
package com.milevel.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milevel.skill.BaseActivity;
import com.milevel.skill.R;
import com.milevel.utils.HttpUtils;
import com.milevel.utils.LogUtils;
import com.milevel.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 保证金管理
 */
public class MemberCashActivity extends BaseActivity {
	/* 窗体元素 */
	private TextView head_title;
	/**
	 * handler only ever makes one of these visible; savehandler and refoundhandler set all three
	 * explicitly.
	 */
	private LinearLayout view_cash_upload, view_cash_success, view_cash_refound ;
	private CheckBox cb_agree;
	private Button btn_cash_submit,btn_cash_refund;
	private Dialog progressDialog;

	/**
	 * Null until the first detail reply is handled, so tapping pay before then fails the check
	 * below.
	 */
	private String idcard_status;

	/* 实例化 */
	@Override
	public void initialize() {
		super.initialize();
		checklogin();

		if (progressDialog == null) {
			progressDialog = Utils.createLoadingDialog(this);
			progressDialog.show();
		} else {
			progressDialog.show();
		}

		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText(R.string.member_money_cashtxt);
		view_cash_upload = (LinearLayout) findViewById(R.id.view_cash_upload);
		view_cash_success = (LinearLayout) findViewById(R.id.view_cash_success);
		view_cash_refound = (LinearLayout) findViewById(R.id.view_cash_refound);
		cb_agree = (CheckBox) findViewById(R.id.cb_agree);
		btn_cash_submit = (Button) findViewById(R.id.btn_cash_submit);
		btn_cash_refund = (Button) findViewById(R.id.btn_cash_refund);

		btn_cash_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Comparing from the literal keeps this check working while idcard_status is still
				// null.
				if(!"99".equals(idcard_status)){
					Utils.showMessage(MemberCashActivity.this,progressDialog, "身份认证之后才能交纳保证金");
					return;
				}
				if (!cb_agree.isChecked()) {
					Utils.showMessage(MemberCashActivity.this,progressDialog, "请先同意保证金管理协议");
					return;
				}
				if (progressDialog == null) {
					progressDialog = Utils.createLoadingDialog(MemberCashActivity.this);
					progressDialog.show();
				} else {
					progressDialog.show();
				}

				// A message is sent even when the POST throws; obj stays null, and savehandler
				// shows its default failure text.
				new Thread() {
					public void run() {
						final Message message = new Message();
						try {
							Map<String, String> queryDic = new HashMap<String, String>();
							queryDic.put("mobile", userentity.getMobile());
							queryDic.put("userpwd", userentity.getPassword());
                            String cash_url = "https://api.example/index.php?m=android&c=member&a=cash_send";
							JSONObject post_info = HttpUtils.post(cash_url,
									queryDic);
							message.obj = post_info;
						} catch (Exception e) {
							e.printStackTrace();
						}
						savehandler.sendMessage(message);
					}
				}.start();
			}
		});

		// Unlike pay, refund is posted without checking the identity status or the agreement box.
		btn_cash_refund.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (progressDialog == null) {
					progressDialog = Utils.createLoadingDialog(MemberCashActivity.this);
					progressDialog.show();
				} else {
					progressDialog.show();
				}
				new Thread() {
					public void run() {
						final Message message = new Message();
						try {
							Map<String, String> queryDic = new HashMap<String, String>();
							queryDic.put("mobile", userentity.getMobile());
							queryDic.put("userpwd", userentity.getPassword());
                            String refund_url = "https://api.example/index.php?m=android&c=member&a=cash_refound";
							JSONObject post_info = HttpUtils.post(refund_url,
									queryDic);
							message.obj = post_info;
						} catch (Exception e) {
							e.printStackTrace();
						}
						refoundhandler.sendMessage(message);
					}
				}.start();
			}
		});

		// The detail fetch runs only once, from onCreate; it is not repeated on resume.
		new Thread() {
			public void run() {
				final Message message = new Message();
				message.obj = getUserInfo();
				handler.sendMessage(message);
			}
		}.start();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_cash);
        initialize();
	}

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
				userinfo = userinfo.getJSONObject("user");
				if(userinfo != null){
					idcard_status = userinfo.getString("idcard_status");
					// parseInt only accepts an integer string; a value such as "100.00" throws and
					// is caught, leaving every panel as the layout set it while the dialog is
					// still dismissed.
					Integer cash_money = Integer.parseInt(userinfo.getString("cash_amount"));
					/* 已退保证金 */
					if(userinfo.getString("cash_refound").equals("1")){
						view_cash_refound.setVisibility(View.VISIBLE);
					}else{
						/* 未缴纳保证金 */
						if(cash_money == 0){
							view_cash_upload.setVisibility(View.VISIBLE);
						}else{
							/* 已缴纳保证金 */
							view_cash_success.setVisibility(View.VISIBLE);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Clearing the field lets the pay and refund taps create a new dialog.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	};

	@SuppressLint("HandlerLeak")
	Handler savehandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// These defaults stand when the reply is null or lacks "type" or "message", so the
			// failure text is shown.
			String post_type = "error";
			String post_message = "交纳失败！";
			try {
				JSONObject post_info = (JSONObject) msg.obj;
				post_type = post_info.getString("type");
				post_message = post_info.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}

			LogUtils.d("post.info", post_message);

			if (post_type.equals("error")) {
				Utils.showMessage(MemberCashActivity.this,progressDialog, post_message);
			} else {
				// The dialog is dismissed but not cleared, so the next tap shows the same instance
				// again.
				if (progressDialog != null){
					progressDialog.dismiss();
				}
				// The paid panel replaces whichever panel handler showed first.
				view_cash_success.setVisibility(View.VISIBLE);
				view_cash_upload.setVisibility(View.GONE);
				view_cash_refound.setVisibility(View.GONE);
			}
		}
	};

	@SuppressLint("HandlerLeak")
	Handler refoundhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			String post_type = "error";
			String post_message = "申请失败！";
			try {
				JSONObject post_info = (JSONObject) msg.obj;
				post_type = post_info.getString("type");
				post_message = post_info.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}

			LogUtils.d("post.info", post_message);

			// As in savehandler, only an exact "error" type counts as failure; any other type
			// shows the refunded panel.
			if (post_type.equals("error")) {
				Utils.showMessage(MemberCashActivity.this,progressDialog, post_message);
			} else {
				if (progressDialog != null){
					progressDialog.dismiss();
				}
				view_cash_success.setVisibility(View.GONE);
				view_cash_upload.setVisibility(View.GONE);
				view_cash_refound.setVisibility(View.VISIBLE);
			}
		}
	};

}
