/*
 * Sets or changes the six-digit payment password. On start it asks the member detail endpoint
 * whether a payment password exists, and shows the old-password row only if one does. The submit
 * button then checks the input and sends the paypwd action. Both requests go through post on a
 * background thread and return to one handler, which tells them apart by message.what: 0 for
 * detail and 1 for paypwd.
 */
package com.milevel.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.milevel.skill.BaseActivity;
import com.milevel.skill.R;
import com.milevel.utils.HttpUtils;
import com.milevel.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 支付密码：6位数字输入两次；已设置过（ispaypwd 为 1）时先输入原支付密码，提交 c=member&a=paypwd
 */
@SuppressLint("HandlerLeak")
public class SecurityPayPwdActivity extends BaseActivity {
	private EditText pwd_oldpwd, pwd_newpwd, pwd_renewpwd;
	private View view_paypwd_oldpwd;
	private Dialog progressDialog;
	/**
	 * "1" when the server reports an existing payment password; until the detail reply arrives it
	 * stays "0", so the old password is not checked.
	 */
	private String ispaypwd = "0";

	@Override
	public void initialize() {
		super.initialize();
		checklogin();
		((TextView) findViewById(R.id.head_title)).setText(R.string.member_security_modifypaypwd);
		view_paypwd_oldpwd = findViewById(R.id.view_paypwd_oldpwd);
		pwd_oldpwd = (EditText) findViewById(R.id.pwd_oldpwd);
		pwd_newpwd = (EditText) findViewById(R.id.pwd_newpwd);
		pwd_renewpwd = (EditText) findViewById(R.id.pwd_renewpwd);
		progressDialog = Utils.createLoadingDialog(this);
		findViewById(R.id.btn_newpwd_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progressDialog.show();
				String oldpwd = pwd_oldpwd.getText().toString().trim();
				String newpwd = pwd_newpwd.getText().toString().trim();
				// The old password must be exactly six digits only when one exists; e.g. 12345
				// fails and 123456 passes.
				if (ispaypwd.equals("1") && !oldpwd.matches("\\d{6}")) {
					Utils.showMessage(SecurityPayPwdActivity.this, progressDialog, getString(R.string.member_security_paypwd_tpis_oldpwd));
				} else if (!newpwd.matches("\\d{6}")) {
					Utils.showMessage(SecurityPayPwdActivity.this, progressDialog, getString(R.string.member_security_paypwd_tpis_newpwd));
				} else if (!newpwd.equals(pwd_renewpwd.getText().toString().trim())) {
					Utils.showMessage(SecurityPayPwdActivity.this, progressDialog, getString(R.string.error_equal_password));
				} else {
					Map<String, String> queryDic = new HashMap<String, String>();
					queryDic.put("paypwd", newpwd);
					// oldpaypwd is sent even when empty, as happens on first-time setup.
					queryDic.put("oldpaypwd", oldpwd);
					post("paypwd", queryDic);
				}
			}
		});
		// Reads whether a payment password exists; the reply sets ispaypwd and the visibility of
		// the old-password row.
		post("detail", new HashMap<String, String>());
	}

	/** 会员接口：a=detail 读取是否已设置支付密码，a=paypwd 保存 */
	private void post(final String action, final Map<String, String> queryDic) {
		new Thread() {
			public void run() {
				Message message = new Message();
				// Marks which action the reply belongs to, since both share one handler.
				message.what = action.equals("detail") ? 0 : 1;
				try {
					// Credentials are added to the caller's map here, on the worker thread, just
					// before posting.
					queryDic.put("mobile", userentity.getMobile());
					queryDic.put("userpwd", userentity.getPassword());
					message.obj = HttpUtils.post(strDomain + "index.php?m=android&c=member&a=" + action, queryDic);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(message);
			}
		}.start();
	}

	final Handler handler = new Handler() {
		public void handleMessage(Message message) {
			String type = "error";
			String msg = getString(R.string.error_modify);
			try {
				JSONObject json = (JSONObject) message.obj;
				if (message.what == 0) {
					ispaypwd = json.getJSONObject("user").getString("ispaypwd");
					view_paypwd_oldpwd.setVisibility(ispaypwd.equals("1") ? View.VISIBLE : View.GONE);
					// A detail reply ends here without touching the dialog or showing a message.
					return;
				}
				type = json.getString("type");
				msg = json.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A failed detail request stays silent; only save results are reported, closing the
			// screen on success.
			if (message.what == 1) {
				Utils.showMessage(SecurityPayPwdActivity.this, progressDialog, msg);
				if (type.equals("success")) {
					finish();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_modify_paywd);
		initialize();
	}
}
