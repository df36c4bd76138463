// Stand-in for the JMessage IM SDK's message content base class, written for this app; not the real SDK.
package cn.jpush.im.android.api.content;

/** Base of message contents; the stand-in has only TextContent. */
public abstract class MessageContent {
}
