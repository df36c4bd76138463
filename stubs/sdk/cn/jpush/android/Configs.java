// Stand-in for the JPush SDK's Configs class, written for this app; not the real SDK.
package cn.jpush.android;

public class Configs {

	/** Tests only: when set, the time getReportTime returns. */
	public static Long nowForTests;

	/** The current time in milliseconds (the stand-in has no server clock). */
	public static long getReportTime() {
		return nowForTests != null ? nowForTests : System.currentTimeMillis();
	}
}
