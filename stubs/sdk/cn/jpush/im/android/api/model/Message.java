// Stand-in for the JMessage IM SDK's message, written for this app; not the real SDK.
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.api.BasicCallback;

/**
 * A message in a single conversation. Sender and receiver each keep their own copy: the
 * sender's copy has direct send, the receiver's copy direct receive.
 */
public class Message {
	private static int lastId = 0;

	private final int id;
	private final UserInfo from;
	private final UserInfo target;
	private final MessageContent content;
	private final long createTime;
	private final MessageDirect direct;
	private MessageStatus status;
	private BasicCallback sendCompleteCallback;

	/**
	 * Used by the stand-in service. from and target are the live profiles of the sender and
	 * the receiver; getFromUser()/getTargetInfo() hand out copies.
	 */
	public Message(UserInfo from, UserInfo target, MessageContent content, long createTime,
			MessageDirect direct, MessageStatus status) {
		synchronized (Message.class) {
			this.id = ++lastId;
		}
		this.from = from;
		this.target = target;
		this.content = content;
		this.createTime = createTime;
		this.direct = direct;
		this.status = status;
	}

	/** A number unique in this process; later messages have larger ids. */
	public int getId() {
		return id;
	}

	/** The content; a TextContent for text messages. */
	public MessageContent getContent() {
		return content;
	}

	/** The sender's profile as it is now. */
	public UserInfo getFromUser() {
		return new UserInfo(from);
	}

	/** The sender's user name. */
	public String getFromID() {
		return from.getUserName();
	}

	/** The receiver's profile as it is now. */
	public UserInfo getTargetInfo() {
		return new UserInfo(target);
	}

	/** The receiver's user name. */
	public String getTargetID() {
		return target.getUserName();
	}

	/** Creation time, in milliseconds. */
	public long getCreateTime() {
		return createTime;
	}

	public MessageDirect getDirect() {
		return direct;
	}

	public synchronized MessageStatus getStatus() {
		return status;
	}

	/** Used by the stand-in service. */
	public synchronized void setStatus(MessageStatus status) {
		this.status = status;
	}

	/** Called (on the main thread) when JMessageClient.sendMessage(this) has finished. */
	public synchronized void setOnSendCompleteCallback(BasicCallback callback) {
		this.sendCompleteCallback = callback;
	}

	/** Used by the stand-in service. */
	public synchronized BasicCallback getOnSendCompleteCallback() {
		return sendCompleteCallback;
	}
}
