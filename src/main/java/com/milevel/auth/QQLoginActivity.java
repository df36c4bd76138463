/*
 * Signs the user in through the QQ SDK. onCreate starts the login with this activity as listener.
 * onComplete posts the returned openid to the member oauth endpoint on a background thread.
 * handler turns the reply into an encrypted member record, sets MainActivity.BOTTOM_INDEX to 3 and
 * opens MainActivity. Errors and cancellation end in a toast and finish().
 */
package com.milevel.auth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.milevel.skill.AppUserEntity;
import com.milevel.skill.MainActivity;
import com.milevel.skill.R;
import com.milevel.utils.DesUtils;
import com.milevel.utils.HttpUtils;
import com.milevel.utils.Utils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * QQ登录：授权成功后把 openid 交给 c=member&a=oauth，像 LoginFragment 一样保存会员并回到“我的”；
 * 失败或取消时提示并关闭
 */
@SuppressLint("HandlerLeak")
public class QQLoginActivity extends Activity implements IUiListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener passed last receives exactly one of onComplete, onError or onCancel.
		Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext()).login(this, "all", this);
	}

	@Override
	public void onComplete(final Object response) {
		// The request runs off the main thread; its result comes back to the UI thread through
		// handler.
		new Thread() {
			public void run() {
				Message message = new Message();
				try {
					Map<String, String> queryDic = new HashMap<String, String>();
					queryDic.put("type", "qq");
					// If the response is not a JSONObject or lacks openid, the exception is caught
					// and message.obj stays null.
					queryDic.put("openid", ((JSONObject) response).getString("openid"));
					message.obj = HttpUtils.post("https://skill.example/index.php?m=android&c=member&a=oauth", queryDic);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sent even after a failure, so handler always runs; a null obj makes its first
				// cast throw, which ends in onError.
				handler.sendMessage(message);
			}
		}.start();
	}

	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				JSONObject user = ((JSONObject) msg.obj).getJSONObject("user");
				AppUserEntity userentity = Utils.getAppUser(getApplication());
				// The saved record is a query-like string of the four user fields, encrypted with
				// the member's DES key before being stored under milevel_skill_member.
				String savecode = "mobile=" + user.getString("mobile") + "&userpwd=" + user.getString("userpwd")
						+ "&nick=" + user.getString("nick") + "&thumb=" + user.getString("thumb");
				savecode = DesUtils.encrypt(savecode, userentity.getDeskey());
				Utils.setAppSaveInfo(QQLoginActivity.this, "milevel_skill_member", savecode);
				MainActivity.BOTTOM_INDEX = 3;
				// CLEAR_TOP removes any activities above an existing MainActivity in the task, so
				// the login screens are not left on the back stack.
				startActivity(new Intent(QQLoginActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
			} catch (Exception e) {
				e.printStackTrace();
				// null is passed because there is no SDK error object here; any missing field or
				// failed request gives the same failure toast.
				onError(null);
			}
		}
	};

	@Override
	public void onError(UiError error) {
		Toast.makeText(this, R.string.auth_failure, Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	public void onCancel() {
		Toast.makeText(this, R.string.auth_cancel, Toast.LENGTH_SHORT).show();
		finish();
	}
}
