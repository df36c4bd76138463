// Stand-in for the JMessage IM SDK's notification-tap event, written for this app; not the real SDK.
package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.model.Message;

/** The notification of a received message was tapped. */
public class NotificationClickEvent {
	private final Message message;

	public NotificationClickEvent(Message message) {
		this.message = message;
	}

	public Message getMessage() {
		return message;
	}
}
