/*
 * Lets a signed-in member withdraw account money to a WeChat account. initialize binds the views
 * and shows a loading dialog. It then starts a thread that posts the user's mobile and password to
 * the detail endpoint, and handler shows the WeChat account name and withdrawable limit on the
 * main thread. Submitting checks the amount, disables the button and posts it with account type
 * "wechat" to the reflect endpoint. savehandler turns the reply into an error message or a confirm
 * dialog that closes the screen.
 */
package com.milevel.member;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.milevel.skill.BaseActivity;
import com.milevel.skill.R;
import com.milevel.utils.HttpUtils;
import com.milevel.utils.Utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CaseWeixinActivity extends BaseActivity {
	private TextView head_title;//标题;
	private TextView text_account_name;//帐户名
	private TextView text_setmoney;//全部提现
	private EditText account_money;//金额
	private Button btn_case_submit;//确定

	//用户详细
	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler() {
		// Runs on the main thread, so it may update views; msg.obj is the detail reply, or null
		// when getUserInfo failed.
		@Override
		public void handleMessage(Message msg) {
			try {
				// 结果返回
				JSONObject mResult = (JSONObject) msg.obj;
				// This local userentity is the reply's user object; it hides the userentity field
				// used for mobile and password in the requests.
				JSONObject userentity = mResult.getJSONObject("user");
				if(userentity!=null)
				{
					account_name = userentity.getString("account_wechat");
					text_account_name.setText(account_name);
					
					Double user_account_money = Double.parseDouble(userentity.getString("money"));
					// The limit is 98% of the balance rounded half-up to two places: money 50.05
					// gives 49.049, then 49.05, and 100 gives "98.0", because String.valueOf of a
					// double drops trailing zeros.
					user_account_money = (user_account_money*0.98);
					BigDecimal b = new BigDecimal(user_account_money);
					user_money = String.valueOf(b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
					account_money.setHint("您最多可以提现"+user_money);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Outside the try, so the loading dialog closes even on a null or malformed reply;
			// nulling it makes the next submit create a new one.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	};
	//提现
	@SuppressLint("HandlerLeak")
	Handler savehandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Kept when msg.obj is null or a key is missing, since getString throws before
			// assignment, so every failed request shows as an error.
			String returntype = "error";
			String returnmessage = "体现失败";
			try {
				// 结果返回
				JSONObject mResult = (JSONObject) msg.obj;
				returntype = mResult.getString("type");
				returnmessage = mResult.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (returntype.equals("error")) {

				Utils.showMessage(CaseWeixinActivity.this, progressDialog,
						returnmessage);
				// Only the error branch re-enables the button; after success the confirm button
				// finishes the activity instead.
				btn_case_submit.setClickable(true);
			} else {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(
						CaseWeixinActivity.this);
				builder.setIcon(R.drawable.logo);
				builder.setMessage(returnmessage);
				builder.setPositiveButton(
						getResources().getString(R.string.base_confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								finish();
							}
						});
				builder.create().show();
			}
		}
	};

	private Dialog progressDialog;
	private String account_name;//帐户名
	/**
	 * Withdrawable limit text, null until the detail reply has been parsed.
	 */
	private String user_money;//账户里面的金额
	private String case_account_money;//输入提现的金额
	@Override
	public void initialize() {
		super.initialize();
		checklogin();
		if (progressDialog == null) {
			progressDialog = Utils.createLoadingDialog(CaseWeixinActivity.this);
			progressDialog.show();
		} else {
			progressDialog.show();
		}
		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText(R.string.member_money_casetxt);
		
		btn_case_submit = (Button)findViewById(R.id.btn_case_submit);
		text_account_name = (TextView)findViewById(R.id.text_account_name);
		account_money = (EditText)findViewById(R.id.account_money);
		text_setmoney = (TextView)findViewById(R.id.text_setmoney);
		//数字键盘
		account_money.setInputType(InputType.TYPE_CLASS_PHONE);

		text_setmoney.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            	// 用户信息未加载成功时没有可提现金额
            	if (user_money != null) {
            		account_money.setText(user_money.toString());
            	}
            }
        });
		//发送申请提现请求
		btn_case_submit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
        		if (progressDialog == null) {
        			progressDialog = Utils.createLoadingDialog(CaseWeixinActivity.this);
        			progressDialog.show();
        		} else {
        			progressDialog.show();
        		}
        		case_account_money = account_money.getText().toString().trim();
        		// account_name is set only in handler, so before a detail reply carrying a WeChat
        		// account arrives, submission stops here.
        		if(Utils.isEmpty(account_name))
        		{
        			Utils.showMessage(CaseWeixinActivity.this, progressDialog, "请先设置微信体现账户");
        		}else
        		if(!Utils.isUDecmal(case_account_money))
        		{
        			Utils.showMessage(CaseWeixinActivity.this, progressDialog, "请输入正确的提现金额");
        		}else
        		{
        				// Disabled before the request thread starts, so further taps cannot queue
        				// a duplicate withdrawal.
        				btn_case_submit.setClickable(false);
        				new Thread() {
        					public void run() {
        						// msg.obj remains null if the post throws, and savehandler falls
        						// back to its error defaults.
        						Message msg = new Message();
        						try {
        							Map<String, String> params_updateuser = new HashMap<String, String>();
        							params_updateuser.put("mobile", userentity.getMobile());
        							params_updateuser.put("userpwd", userentity.getPassword());
        							params_updateuser.put("account_name", "wechat");
        							params_updateuser.put("account_money", case_account_money);
        							JSONObject result_updateuser = HttpUtils
        									.post("https://skill.example/index.php?m=android&c=member&a=reflect", params_updateuser);
        							msg.obj = result_updateuser;
        						} catch (Exception e) {
        							e.printStackTrace();
        						}
        						savehandler.sendMessage(msg);
        					};
        				}.start();
        		}
            }
        });
		
		// Fetches the member details off the main thread and hands the reply to handler for the
		// view updates.
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.obj = getUserInfo();
				handler.sendMessage(msg);
			};
		}.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_case_weixin);

		// Must follow setContentView, because initialize finds its views in this layout.
		initialize();
	}
	
	// 用户详细
	public JSONObject getUserInfo() {
		// Returns null if building the parameters or the post throws; handler's catch absorbs
		// that.
		JSONObject result_getinfo = null;
		try {
			
			Map<String, String> params_getinfo = new HashMap<String, String>();
			params_getinfo.put("mobile", userentity.getMobile());
			params_getinfo.put("userpwd", userentity.getPassword());
			
			result_getinfo = HttpUtils
					.post("https://skill.example/index.php?m=android&c=member&a=detail", params_getinfo);
		} catch (Exception e) {
			e.printStackTrace();

		}
		return result_getinfo;
	}
}
