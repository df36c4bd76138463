/*
 * Writes debug and info logs only in debug builds. String.valueOf turns a null message into the
 * text "null".
 */
package com.milevel.utils;

import android.util.Log;

import com.milevel.skill.BuildConfig;

/**
 * 日志（仅调试版输出）
 */
public class LogUtils {

	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void i(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.i(tag, String.valueOf(msg));
		}
	}
}
