// Stand-in for the WeChat SDK's IWXAPI, written for this app; not the real SDK.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
	boolean registerApp(String appId);

	/** Always false in the stand-in: WeChat is not installed. */
	boolean isWXAppInstalled();

	/** Always false in the stand-in: there is no WeChat to send to. */
	boolean sendReq(BaseReq req);
}
