// Stand-in for the JMessage IM SDK's new-message event, written for this app; not the real SDK.
package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.model.Message;

/** A message has arrived for the logged-in user (the receiver's copy, direct receive). */
public class MessageEvent {
	private final Message message;

	public MessageEvent(Message message) {
		this.message = message;
	}

	public Message getMessage() {
		return message;
	}
}
