// Stand-in for the JMessage IM SDK's conversation, written for this app; not the real SDK.
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.content.TextContent;

import java.util.ArrayList;
import java.util.List;

/**
 * A single (one-to-one) conversation as one user sees it: that user's copies of the messages
 * exchanged with the target user, oldest first, and the count of unread received messages.
 * It is live: messages sent later show up in the same object.
 */
public class Conversation {
	private final UserInfo target;
	private final List<Message> messages = new ArrayList<Message>();
	private int unread = 0;

	/** Used by the stand-in service; target is a live profile. */
	public Conversation(UserInfo target) {
		this.target = target;
	}

	/**
	 * The logged-in user's conversation with userName, made (empty) when there is none yet.
	 * null when logged out or when userName is not registered.
	 */
	public static Conversation createSingleConversation(String userName) {
		return JMessageClient.createSingleConversation(userName);
	}

	/** The other side's user name. */
	public String getTargetId() {
		return target.getUserName();
	}

	/** The other side's profile as it is now. */
	public UserInfo getTargetInfo() {
		return new UserInfo(target);
	}

	/** The other side's nickname, or its user name when it has none. */
	public String getTitle() {
		return target.getDisplayName();
	}

	public synchronized int getUnReadMsgCnt() {
		return unread;
	}

	/** Marks every message read. */
	public synchronized boolean resetUnreadCount() {
		unread = 0;
		return true;
	}

	/** The newest message, or null when there is none. */
	public synchronized Message getLatestMessage() {
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	/** The newest message's text ("" when there is none or it is not text). */
	public synchronized String getLatestText() {
		Message latest = getLatestMessage();
		if (latest == null) {
			return "";
		}
		MessageContent content = latest.getContent();
		return content instanceof TextContent ? ((TextContent) content).getText() : "";
	}

	/** The newest message's create time, 0 when there is none. */
	public synchronized long getLastMsgDate() {
		Message latest = getLatestMessage();
		return latest == null ? 0 : latest.getCreateTime();
	}

	/** All messages, oldest first (a copy of the list). */
	public synchronized List<Message> getAllMessage() {
		return new ArrayList<Message>(messages);
	}

	/** Used by the stand-in service. */
	public synchronized void addMessage(Message message, boolean unreadForOwner) {
		messages.add(message);
		if (unreadForOwner) {
			unread++;
		}
	}
}
