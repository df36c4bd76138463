/*
 * Recharge screen. The button first checks the amount. The WeChat option only shows a toast.
 * Otherwise the Alipay PayTask runs on a background thread. If the pay result text holds the
 * success status, the thread posts the amount, channel and raw result to the recharge endpoint; if
 * not, it builds a local error reply. payhandler then re-enables the button, shows the message and
 * closes the screen on success.
 */
package com.milevel.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.milevel.skill.BaseActivity;
import com.milevel.skill.R;
import com.milevel.utils.HttpUtils;
import com.milevel.utils.Utils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 钱包充值：支付宝或微信支付，支付成功后充值到余额
 */
public class MemberPaymentActivity extends BaseActivity {
	private TextView head_title;
	private EditText account_money;//充值金额
	private RadioButton btn_payment_weixin;
	private Button btn_payment_operate;
	private Dialog progressDialog;
	private IWXAPI wechat_api;

	/**
	 * Captured on click and read again by the background thread for both the pay order and the
	 * recharge request.
	 */
	private String pay_money;

	//支付结果
	@SuppressLint("HandlerLeak")
	Handler payhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Fallbacks for a null or malformed msg.obj, e.g. when the pay call or the request
			// throws.
			String returntype = "error";
			String returnmessage = "充值失败";
			try {
				JSONObject mResult = (JSONObject) msg.obj;
				returntype = mResult.getString("type");
				returnmessage = mResult.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Undoes the setClickable(false) from the click handler, allowing a new payment
			// attempt.
			btn_payment_operate.setClickable(true);
			Utils.showMessage(MemberPaymentActivity.this, progressDialog, returnmessage);
			if (returntype.equals("success")) {
				finish();
			}
		}
	};

	@Override
	public void initialize() {
		super.initialize();
		checklogin();
		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText(R.string.member_money_paytxt);
		wechat_api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);

		account_money = (EditText) findViewById(R.id.account_money);
		btn_payment_weixin = (RadioButton) findViewById(R.id.btn_payment_weixin);
		btn_payment_operate = (Button) findViewById(R.id.btn_payment_operate);
		btn_payment_operate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pay_money = account_money.getText().toString().trim();
				// An invalid amount stops here with a toast; nothing is sent.
				if (!Utils.isUDecmal(pay_money)) {
					Toast.makeText(MemberPaymentActivity.this, "请输入正确的充值金额", Toast.LENGTH_SHORT).show();
				} else if (btn_payment_weixin.isChecked()) {
					Toast.makeText(MemberPaymentActivity.this,
							wechat_api.isWXAppInstalled() ? getString(R.string.error_notopen) : "请先安装微信", Toast.LENGTH_SHORT).show();
				} else {
					// A new dialog for each payment, kept in the field so payhandler passes the
					// same one to showMessage.
					progressDialog = Utils.createLoadingDialog(MemberPaymentActivity.this);
					progressDialog.show();
					// Repeat taps cannot start a second payment until payhandler runs.
					btn_payment_operate.setClickable(false);
					new Thread() {
						public void run() {
							Message msg = new Message();
							try {
								// 支付宝支付，支付成功(9000)后充值
								String result = new PayTask(MemberPaymentActivity.this).pay("subject=钱包充值&total_fee=" + pay_money, true);
								// A plain substring test on the returned text. Any other status
								// builds the local error reply, and nothing reaches the server.
								if (result.contains("resultStatus={9000}")) {
									Map<String, String> params = new HashMap<String, String>();
									params.put("mobile", userentity.getMobile());
									params.put("userpwd", userentity.getPassword());
									params.put("amount", pay_money);
									params.put("channel", "alipay");
									// The raw pay result is sent along with the amount and
									// channel.
									params.put("payresult", result);
									msg.obj = HttpUtils.post("https://api.example/index.php?m=android&c=member&a=recharge", params);
								} else {
									msg.obj = new JSONObject().put("type", "error").put("message", "支付未完成，余额未变");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Sent even after an exception; obj then stays null and the defaults
							// in payhandler apply.
							payhandler.sendMessage(msg);
						}
					}.start();
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_payment);
		initialize();
	}
}
