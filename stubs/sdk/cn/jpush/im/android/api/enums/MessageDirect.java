// Stand-in for the JMessage IM SDK's message direction, written for this app; not the real SDK.
package cn.jpush.im.android.api.enums;

/** send: written by the owner of the conversation; receive: written by the other side. */
public enum MessageDirect {
	send,
	receive
}
