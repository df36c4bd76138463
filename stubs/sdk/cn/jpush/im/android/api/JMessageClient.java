// Stand-in for the JMessage IM SDK's JMessageClient, written for this app; not the real SDK.
// An in-memory IM service: its state is static, so one JVM is one IM "cloud" shared by
// every user who logs in on it. State changes happen at once, in the call; callbacks and
// events are posted to the main thread.
package cn.jpush.im.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.event.NotificationClickEvent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JMessageClient {
	/** Result codes of this stand-in. */
	public static final int OK = 0;
	public static final int ERR_INVALID_ARGUMENT = 800002;
	public static final int ERR_NOT_LOGGED_IN = 800012;
	public static final int ERR_USER_NOT_EXIST = 801003;
	public static final int ERR_WRONG_PASSWORD = 801004;
	public static final int ERR_USER_EXISTS = 898001;

	private static class Account {
		final String password;
		final UserInfo profile;
		final Map<String, Conversation> conversations = new HashMap<String, Conversation>();

		Account(String password, UserInfo profile) {
			this.password = password;
			this.profile = profile;
		}
	}

	private static final Map<String, Account> accounts = new HashMap<String, Account>();
	private static final List<Object> receivers = new ArrayList<Object>();
	private static String current = null;

	public static void init(Context context) {
	}

	public static void setDebugMode(boolean debug) {
	}

	public static void setNotificationMode(int mode) {
	}

	/** 0, or 898001 when the name is taken (800002 for an empty name or password). A success logs the new user in. */
	public static void register(String userName, String password, BasicCallback callback) {
		int status;
		synchronized (JMessageClient.class) {
			if (isEmpty(userName) || isEmpty(password)) {
				status = ERR_INVALID_ARGUMENT;
			} else if (accounts.containsKey(userName)) {
				status = ERR_USER_EXISTS;
			} else {
				accounts.put(userName, new Account(password, new UserInfo(userName)));
				current = userName;
				status = OK;
			}
		}
		answer(callback, status);
	}

	/** 0, 801003 unknown user, 801004 wrong password. A success replaces any logged-in user. */
	public static void login(String userName, String password, BasicCallback callback) {
		int status;
		synchronized (JMessageClient.class) {
			Account account = userName == null ? null : accounts.get(userName);
			if (account == null) {
				status = ERR_USER_NOT_EXIST;
			} else if (!account.password.equals(password)) {
				status = ERR_WRONG_PASSWORD;
			} else {
				current = userName;
				status = OK;
			}
		}
		answer(callback, status);
	}

	public static synchronized void logout() {
		current = null;
	}

	/** A copy of the logged-in user's profile, or null when logged out. */
	public static synchronized UserInfo getMyInfo() {
		Account me = me();
		return me == null ? null : new UserInfo(me.profile);
	}

	/** Copies the given field (nickname) from info to the logged-in user's profile. */
	public static void updateMyInfo(UserInfo.Field field, UserInfo info, BasicCallback callback) {
		int status;
		synchronized (JMessageClient.class) {
			Account me = me();
			if (me == null) {
				status = ERR_NOT_LOGGED_IN;
			} else if (field == null || info == null) {
				status = ERR_INVALID_ARGUMENT;
			} else {
				if (field == UserInfo.Field.nickname) {
					me.profile.setNickname(info.getNickname());
				}
				status = OK;
			}
		}
		answer(callback, status);
	}

	/** 0 when the file exists (the avatar becomes its path), 800002 when it does not. */
	public static void updateUserAvatar(File avatar, BasicCallback callback) {
		int status;
		synchronized (JMessageClient.class) {
			Account me = me();
			if (me == null) {
				status = ERR_NOT_LOGGED_IN;
			} else if (avatar == null || !avatar.isFile()) {
				status = ERR_INVALID_ARGUMENT;
			} else {
				me.profile.setAvatar(avatar.getAbsolutePath());
				status = OK;
			}
		}
		answer(callback, status);
	}

	/** The logged-in user's conversations, latest message first; empty when logged out. */
	public static synchronized List<Conversation> getConversationList() {
		List<Conversation> list = new ArrayList<Conversation>();
		Account me = me();
		if (me == null) {
			return list;
		}
		list.addAll(me.conversations.values());
		Collections.sort(list, new Comparator<Conversation>() {
			@Override
			public int compare(Conversation a, Conversation b) {
				Message ma = a.getLatestMessage();
				Message mb = b.getLatestMessage();
				int ia = ma == null ? 0 : ma.getId();
				int ib = mb == null ? 0 : mb.getId();
				return ib < ia ? -1 : (ib == ia ? 0 : 1);
			}
		});
		return list;
	}

	/** The logged-in user's conversation with userName, or null when there is none. */
	public static synchronized Conversation getSingleConversation(String userName) {
		Account me = me();
		return me == null || userName == null ? null : me.conversations.get(userName);
	}

	/** Like getSingleConversation, but makes an empty one when userName is registered. */
	public static synchronized Conversation createSingleConversation(String userName) {
		Account me = me();
		Account other = userName == null ? null : accounts.get(userName);
		if (me == null || other == null) {
			return null;
		}
		return conversation(me, other);
	}

	/** A text message from the logged-in user to userName, not sent yet; null when logged out. */
	public static synchronized Message createSingleTextMessage(String userName, String text) {
		Account me = me();
		if (me == null || userName == null) {
			return null;
		}
		Account other = accounts.get(userName);
		UserInfo target = other != null ? other.profile : new UserInfo(userName);
		return new Message(me.profile, target, new TextContent(text), System.currentTimeMillis(),
				MessageDirect.send, MessageStatus.created);
	}

	/**
	 * Stores the message in the sender's and the receiver's conversation (unread +1 for the
	 * receiver), then calls the message's send-complete callback, then delivers a MessageEvent
	 * to the registered receivers if, at delivery time, the logged-in user is the receiver.
	 * Fails with 800012 when the sender is not the logged-in user, 801003 for an unknown receiver.
	 */
	public static void sendMessage(Message message) {
		if (message == null) {
			return;
		}
		int status;
		Message copy = null;
		synchronized (JMessageClient.class) {
			Account sender = accounts.get(message.getFromID());
			Account receiver = accounts.get(message.getTargetID());
			if (current == null || !current.equals(message.getFromID()) || sender == null) {
				status = ERR_NOT_LOGGED_IN;
			} else if (receiver == null) {
				status = ERR_USER_NOT_EXIST;
			} else if (message.getDirect() != MessageDirect.send || message.getStatus() == MessageStatus.send_success) {
				status = ERR_INVALID_ARGUMENT;
			} else {
				conversation(sender, receiver).addMessage(message, false);
				copy = new Message(sender.profile, receiver.profile, message.getContent(), message.getCreateTime(),
						MessageDirect.receive, MessageStatus.receive_success);
				conversation(receiver, sender).addMessage(copy, true);
				status = OK;
			}
			if (message.getStatus() != MessageStatus.send_success) {
				message.setStatus(status == OK ? MessageStatus.send_success : MessageStatus.send_fail);
			}
		}
		answer(message.getOnSendCompleteCallback(), status);
		if (copy != null) {
			final MessageEvent event = new MessageEvent(copy);
			final String receiverName = copy.getTargetID();
			post(new Runnable() {
				@Override
				public void run() {
					boolean forMe;
					synchronized (JMessageClient.class) {
						forMe = receiverName.equals(current);
					}
					if (forMe) {
						dispatch(event);
					}
				}
			});
		}
	}

	/**
	 * Receivers get events through their public onEvent(MessageEvent) and/or
	 * onEvent(NotificationClickEvent) methods, on the main thread.
	 */
	public static synchronized void registerEventReceiver(Object receiver) {
		if (receiver != null && !containsReceiver(receiver)) {
			receivers.add(receiver);
		}
	}

	public static synchronized void unRegisterEventReceiver(Object receiver) {
		for (int i = receivers.size() - 1; i >= 0; i--) {
			if (receivers.get(i) == receiver) {
				receivers.remove(i);
			}
		}
	}

	/**
	 * Host side (tests): what the device does when the notification of a received message is
	 * tapped. Posts a NotificationClickEvent for the message to the registered receivers.
	 */
	public static void simulateNotificationClick(Message message) {
		final NotificationClickEvent event = new NotificationClickEvent(message);
		post(new Runnable() {
			@Override
			public void run() {
				dispatch(event);
			}
		});
	}

	/** Host side (tests): forgets every user, conversation, receiver and the login. */
	public static synchronized void resetStandIn() {
		accounts.clear();
		receivers.clear();
		current = null;
	}

	private static Account me() {
		return current == null ? null : accounts.get(current);
	}

	private static Conversation conversation(Account owner, Account other) {
		String key = other.profile.getUserName();
		Conversation conversation = owner.conversations.get(key);
		if (conversation == null) {
			conversation = new Conversation(other.profile);
			owner.conversations.put(key, conversation);
		}
		return conversation;
	}

	private static boolean containsReceiver(Object receiver) {
		for (Object r : receivers) {
			if (r == receiver) {
				return true;
			}
		}
		return false;
	}

	private static void dispatch(Object event) {
		List<Object> targets;
		synchronized (JMessageClient.class) {
			targets = new ArrayList<Object>(receivers);
		}
		for (Object receiver : targets) {
			synchronized (JMessageClient.class) {
				if (!containsReceiver(receiver)) {
					continue;
				}
			}
			for (Method method : receiver.getClass().getMethods()) {
				Class<?>[] params = method.getParameterTypes();
				if (method.getName().equals("onEvent") && params.length == 1 && params[0].isInstance(event)) {
					try {
						method.setAccessible(true);
						method.invoke(receiver, event);
					} catch (InvocationTargetException e) {
						Throwable cause = e.getCause();
						if (cause instanceof RuntimeException) {
							throw (RuntimeException) cause;
						}
						if (cause instanceof Error) {
							throw (Error) cause;
						}
						throw new RuntimeException(cause);
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
	}

	private static void answer(final BasicCallback callback, final int status) {
		if (callback == null) {
			return;
		}
		post(new Runnable() {
			@Override
			public void run() {
				callback.gotResult(status, describe(status));
			}
		});
	}

	private static String describe(int status) {
		switch (status) {
		case OK:
			return "Success";
		case ERR_INVALID_ARGUMENT:
			return "invalid argument";
		case ERR_NOT_LOGGED_IN:
			return "not logged in";
		case ERR_USER_NOT_EXIST:
			return "user not exist";
		case ERR_WRONG_PASSWORD:
			return "invalid password";
		case ERR_USER_EXISTS:
			return "user exist";
		default:
			return "error " + status;
		}
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
