/*
 * Opens the chat screen for the sender of a tapped instant-message notification. The constructor
 * registers the instance with JMessageClient, which then delivers NotificationClickEvent objects
 * to onEvent, and the stored context launches the activity.
 */
package com.milevel.message;

import android.content.Context;
import android.content.Intent;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.event.NotificationClickEvent;
import cn.jpush.im.android.api.model.UserInfo;

/**
 * 点击即时通讯消息的通知：打开与发送者的聊天
 */
public class NotificationClickEventReceiver {
	private Context mContext;

	public NotificationClickEventReceiver(Context context) {
		mContext = context;
		// Registering with the client is what makes onEvent receive notification click events.
		JMessageClient.registerEventReceiver(this);
	}

	public void onEvent(NotificationClickEvent event) {
		UserInfo from = event.getMessage().getFromUser();
		Intent intent = new Intent(mContext, MessageViewActivity.class);
		// Only a leading "skill_" is stripped, so "skill_abc" becomes "abc"; any other user name
		// passes unchanged.
		intent.putExtra("friendmobile", from.getUserName().replaceFirst("^skill_", ""));
		intent.putExtra("friendnick", from.getDisplayName());
		// A new task is required when the stored context is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
