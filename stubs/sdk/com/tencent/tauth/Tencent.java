// Stand-in for the QQ SDK's Tencent class, written for this app; not the real SDK.
// The device has no QQ: login answers onError on the main thread.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Tencent {
	/** The stand-in's error code for "QQ is not installed". */
	public static final int ERROR_NOT_INSTALLED = -6;

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	/** Answers listener.onError(UiError) on the main thread; returns 0. */
	public int login(Activity activity, String scope, final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onError(new UiError(ERROR_NOT_INSTALLED, "未安装QQ", "QQ is not installed on this device"));
				}
			}
		});
		return 0;
	}
}
