/*
 * Registers the app with the WeChat SDK and sends one SendAuth request from onCreate. After a
 * successful send the activity stays open; it only closes itself when the request cannot be handed
 * over.
 */
package com.milevel.auth;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.milevel.skill.R;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信登录：向微信请求授权；微信的授权结果回到微信的回调界面，请求发不出时提示失败并关闭
 */
public class WeChatLoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		api.registerApp("YOUR_WECHAT_APP_ID");
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "milevel_skill";
		// sendReq returning false is the only case handled here; nothing in this class receives
		// the authorization result.
		if (!api.sendReq(req)) {
			Toast.makeText(this, R.string.auth_failure, Toast.LENGTH_SHORT).show();
			finish();
		}
	}
}
