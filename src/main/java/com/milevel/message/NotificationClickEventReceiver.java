package com.milevel.message;

import android.content.Context;

public class NotificationClickEventReceiver {
	private Context mContext;

	public NotificationClickEventReceiver(Context context) {
		mContext = context;
	}
}
