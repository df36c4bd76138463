// Stand-in for the JPush SDK's Configs class, written for this app; not the real SDK.
package cn.jpush.android;

public class Configs {

	/** The current time in milliseconds (the stand-in has no server clock). */
	public static long getReportTime() {
		return System.currentTimeMillis();
	}
}
