// Stand-in for the WeChat SDK's sign-in request, written for this app; not the real SDK.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendAuth {

	private SendAuth() {
	}

	/** Asks WeChat to sign the user in: scope (e.g. "snsapi_userinfo") and a caller state string. */
	public static class Req extends BaseReq {
		public String scope;
		public String state;
	}
}
