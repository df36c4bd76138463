// Stand-in for the JMessage IM SDK's message status, written for this app; not the real SDK.
package cn.jpush.im.android.api.enums;

public enum MessageStatus {
	created,
	send_success,
	send_fail,
	receive_success
}
