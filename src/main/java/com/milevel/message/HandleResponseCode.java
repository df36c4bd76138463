/*
 * Turns a numeric JMessage callback status into a short toast. onHandle looks the status up in a
 * fixed table of code and string-resource pairs. For a code not in the table it falls back to a
 * generic text that includes the number.
 */
package com.milevel.message;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.milevel.skill.R;

/**
 * 即时通讯（JMessage）回调错误码的提示
 */
public class HandleResponseCode {

	/** 错误码与提示文字 */
	private static final int[][] CODES = {
		{800002, R.string.server_800002}, {800003, R.string.server_800003}, {800004, R.string.server_800004},
		{800005, R.string.server_800005}, {800006, R.string.server_800006}, {800012, R.string.server_800012},
		{800013, R.string.server_800013}, {801003, R.string.server_801003}, {801004, R.string.server_801004},
		{802001, R.string.server_802001}, {803001, R.string.server_803001}, {803002, R.string.server_803002},
		{803003, R.string.server_803003}, {803004, R.string.server_803004}, {803005, R.string.server_803005},
		{803008, R.string.server_803008}, {803010, R.string.server_803010}, {808003, R.string.server_808003},
		{808004, R.string.server_808004}, {810003, R.string.server_810003}, {810005, R.string.server_810005},
		{810007, R.string.server_810007}, {810008, R.string.server_810008}, {810009, R.string.server_810009},
		{811003, R.string.server_811003}, {812002, R.string.server_812002}, {818001, R.string.server_818001},
		{818002, R.string.server_818002}, {818003, R.string.server_818003}, {818004, R.string.server_818004},
		{871104, R.string.sdk_87x_871104}, {871201, R.string.sdk_87x_871201}, {871303, R.string.sdk_87x_871303},
		{871304, R.string.sdk_87x_871304}, {871305, R.string.sdk_87x_871305}, {871309, R.string.sdk_87x_871309},
		{871310, R.string.sdk_87x_871310}, {871311, R.string.sdk_87x_871311}, {871312, R.string.sdk_87x_871312},
		{871403, R.string.sdk_87x_871403}, {871404, R.string.sdk_87x_871404}, {871501, R.string.sdk_87x_871501},
		{871502, R.string.sdk_87x_871502}, {871503, R.string.sdk_87x_871503}, {871504, R.string.sdk_87x_871504},
		{871505, R.string.sdk_87x_871505}, {871506, R.string.sdk_87x_871506}, {898001, R.string.user_already_exist_toast},
		{898005, R.string.sdk_http_898005}, {898006, R.string.sdk_http_898006}, {898008, R.string.sdk_http_898008},
		{898009, R.string.sdk_http_898009}, {898010, R.string.sdk_http_898010}, {898030, R.string.sdk_http_898030},
		{899001, R.string.sdk_http_899001}, {899006, R.string.sdk_http_899006},
	};

	/**
	 * 提示错误码对应的文字，未知错误码提示通用文字
	 * @param center 是否居中显示
	 */
	public static void onHandle(Context context, int status, boolean center) {
		// A null context returns without a toast, since both the string lookup and the toast need
		// one.
		if (context == null) {
			return;
		}
		String text = null;
		// Linear search that stops at the first matching row, so a repeated code would always use
		// its first entry.
		for (int[] code : CODES) {
			if (code[0] == status) {
				text = context.getString(code[1]);
				break;
			}
		}
		if (text == null) {
			// An unlisted status, e.g. 123456, shows the generic failure text ending in that
			// number.
			text = "操作失败，错误码：" + status;
		}
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		// Without centering, the toast keeps the platform's default position.
		if (center) {
			toast.setGravity(Gravity.CENTER, 0, 0);
		}
		toast.show();
	}
}
