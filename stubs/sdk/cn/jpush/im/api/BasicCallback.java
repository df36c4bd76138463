// Stand-in for the JMessage IM SDK's BasicCallback, written for this app; not the real SDK.
package cn.jpush.im.api;

/** Result of an IM call, delivered on the main thread. status 0 means success. */
public abstract class BasicCallback {

	public abstract void gotResult(int status, String desc);
}
