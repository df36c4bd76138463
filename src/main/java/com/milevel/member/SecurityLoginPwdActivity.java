/*
 * Changes the member's login password. The new password is entered twice and hashed with MD5. It
 * is then sent with the current stored credentials to the loginpwd endpoint on a background
 * thread. The reply reaches handler on the main thread; on success both the in-memory entity and
 * the saved, DES-encrypted member record take the new hash, and the screen closes.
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
import com.milevel.utils.DesUtils;
import com.milevel.utils.HttpUtils;
import com.milevel.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 修改登录密码：新密码输入两次，提交 c=member&a=loginpwd，成功后更新保存的会员信息
 */
@SuppressLint("HandlerLeak")
public class SecurityLoginPwdActivity extends BaseActivity {
	private EditText edit_text_pwd, edit_text_repwd;
	private Dialog progressDialog;
	/**
	 * Hash of the new password, set before the thread starts and read later by the handler to
	 * update the stored credentials.
	 */
	private String newpwd;

	@Override
	public void initialize() {
		super.initialize();
		checklogin();
		((TextView) findViewById(R.id.head_title)).setText(R.string.member_security_modifyloginpwd);
		edit_text_pwd = (EditText) findViewById(R.id.edit_text_pwd);
		edit_text_repwd = (EditText) findViewById(R.id.edit_text_repwd);
		// One dialog per screen, shown on each submit and handed to showMessage with the result.
		progressDialog = Utils.createLoadingDialog(this);
		findViewById(R.id.btn_newpwd_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progressDialog.show();
				String pwd = edit_text_pwd.getText().toString().trim();
				if (Utils.isEmpty(pwd)) {
					Utils.showMessage(SecurityLoginPwdActivity.this, progressDialog, getString(R.string.error_empty_password));
				} else if (!pwd.equals(edit_text_repwd.getText().toString().trim())) {
					Utils.showMessage(SecurityLoginPwdActivity.this, progressDialog, getString(R.string.error_equal_password));
				} else {
					newpwd = Utils.getMD5(pwd);
					new Thread() {
						public void run() {
							Message message = new Message();
							try {
								Map<String, String> queryDic = new HashMap<String, String>();
								queryDic.put("mobile", userentity.getMobile());
								// The currently stored password authenticates the request, while
								// the new hash travels in newpwd.
								queryDic.put("userpwd", userentity.getPassword());
								queryDic.put("newpwd", newpwd);
								message.obj = HttpUtils.post(strDomain + "index.php?m=android&c=member&a=loginpwd", queryDic);
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Sent even when the request throws, leaving obj null so the handler
							// shows the default error text.
							handler.sendMessage(message);
						}
					}.start();
				}
			}
		});
	}

	final Handler handler = new Handler() {
		public void handleMessage(Message message) {
			String type = "error";
			String msg = getString(R.string.error_modify);
			try {
				JSONObject json = (JSONObject) message.obj;
				type = json.getString("type");
				msg = json.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (type.equals("success")) {
				userentity.setPassword(newpwd);
				// Rebuilds the saved record in query-string form with the new hash as userpwd,
				// then encrypts it with the member's key before saving.
				String membersaveinfo = "mobile=" + userentity.getMobile() + "&userpwd=" + newpwd + "&nick=" + userentity.getNick() + "&thumb=" + userentity.getThumb();
				try {
					membersaveinfo = DesUtils.encrypt(membersaveinfo, userentity.getDeskey());
				} catch (Exception e) {
					e.printStackTrace();
				}
				Utils.setAppSaveInfo(SecurityLoginPwdActivity.this, "milevel_skill_member", membersaveinfo);
				finish();
			}
			// Shown for both outcomes with the server's message, or the default text when the
			// reply is unreadable.
			Utils.showMessage(SecurityLoginPwdActivity.this, progressDialog, msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_modify_loginpwd);
		initialize();
	}
}
