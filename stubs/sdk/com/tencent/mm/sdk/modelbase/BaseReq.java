// Stand-in for the WeChat SDK's request base class, written for this app; not the real SDK.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	/** A caller-chosen id for matching the answer. */
	public String transaction;
}
