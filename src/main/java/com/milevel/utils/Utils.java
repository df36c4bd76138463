/*
 * Gathers device and signed-in member details into an AppUserEntity from one SharedPreferences
 * file, and offers input checks, MD5, dialog and small view helpers. getAppUser works out a device
 * id and then an 8-character DES key from its MD5. It decrypts the saved member string with
 * DesUtils and splits it into four fields with getSaveValue. getAppSaveInfo and setAppSaveInfo are
 * the only paths to that preferences file, so a value saved by one call is read by the next
 * getAppUser.
 */
package com.milevel.utils;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.milevel.skill.AppUserEntity;
import com.milevel.skill.R;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * 公共工具类
 */
public class Utils {

	/** 共享信息文件名 */
	private static final String SAVE_NAME = "milevel_skill";
	/** 已登录会员信息 (DES加密的 mobile=..&userpwd=..&nick=..&thumb=..) */
	private static final String SAVE_MEMBER = "milevel_skill_member";
	/** 无ANDROID_ID时生成并保存的设备标识 */
	private static final String SAVE_DEVICEID = "milevel_skill_deviceid";

	/**
	 * 获取设备与登录会员信息
	 */
	public static AppUserEntity getAppUser(Application app) {
		AppUserEntity user = new AppUserEntity();

		//设备标识：ANDROID_ID，取不到时使用保存的随机标识
		String deviceid = null;
		try {
			deviceid = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A blank id or that fixed value falls back to a random id saved once, so the same device
		// keeps one id across launches.
		if (isEmpty(deviceid) || "9774d56d682e549c".equals(deviceid)) {
			deviceid = getAppSaveInfo(app, SAVE_DEVICEID);
			if (isEmpty(deviceid)) {
				deviceid = UUID.randomUUID().toString().replace("-", "");
				setAppSaveInfo(app, SAVE_DEVICEID, deviceid);
			}
		}
		user.setDeviceId(deviceid);
		user.setVersion(Build.VERSION.RELEASE);
		user.setManufacturer(Build.MANUFACTURER);
		user.setModel(Build.MODEL);
		DisplayMetrics dm = app.getResources().getDisplayMetrics();
		user.setWidth(dm.widthPixels);
		user.setHeight(dm.heightPixels);

		//每台设备自己的DES密钥（由设备标识生成，8位）
		String deskey = getMD5("milevel_skill_" + deviceid).substring(0, 8);
		user.setDeskey(deskey);

		//读取保存的会员信息
		String saveinfo = getAppSaveInfo(app, SAVE_MEMBER);
		if (!isEmpty(saveinfo)) {
			try {
				// If decryption fails because the key is wrong or the data is damaged, it is only
				// logged and the member fields stay null, so the user counts as signed out.
				String info = DesUtils.decrypt(saveinfo, deskey);
				user.setMobile(getSaveValue(info, "mobile=", "&userpwd="));
				user.setPassword(getSaveValue(info, "&userpwd=", "&nick="));
				user.setNick(getSaveValue(info, "&nick=", "&thumb="));
				// The thumb is read to the end of the string, so a URL containing "&" or "=" stays
				// whole.
				user.setThumb(getSaveValue(info, "&thumb=", null));
			} catch (Exception e) {
				LogUtils.d("Utils", "member info: " + e);
			}
		}
		return user;
	}

	/**
	 * 取 name 与 next 之间的值（next 为空时取到结尾）；昵称、头像地址中可含有 & 与 =
	 */
	private static String getSaveValue(String info, String name, String next) {
		// Finds the first occurrence of name, then the next marker after it. In
		// "…&nick=小&杭=1&thumb=x" the nick is "小&杭=1", because the search stops only at "&thumb=".
		int start = info.indexOf(name);
		if (start < 0) {
			return null;
		}
		start += name.length();
		int end = next == null ? -1 : info.indexOf(next, start);
		return end < 0 ? info.substring(start) : info.substring(start, end);
	}

	/**
	 * 读取共享信息，没有时返回空字符串
	 */
	public static String getAppSaveInfo(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences(SAVE_NAME, Context.MODE_PRIVATE);
		return sp.getString(key, "");
	}

	/**
	 * 保存共享信息
	 */
	public static void setAppSaveInfo(Context context, String key, String value) {
		SharedPreferences sp = context.getSharedPreferences(SAVE_NAME, Context.MODE_PRIVATE);
		// commit writes synchronously, so a following getAppSaveInfo sees the value at once.
		sp.edit().putString(key, value).commit();
	}

	/**
	 * 字符串为null或只有空白
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 手机号：1开头的11位数字
	 */
	public static boolean isMobile(String mobile) {
		// matches needs the whole string to fit, so surrounding spaces or a 12th digit fail.
		return mobile != null && mobile.matches("1\\d{10}");
	}

	/**
	 * 大于0的金额，最多两位小数
	 */
	public static boolean isUDecmal(String str) {
		// The pattern rejects leading zeros such as "01", forms such as "1." and ".5", and more
		// than two decimals. The parse then rejects zero values such as "0" and "0.00".
		if (str == null || !str.matches("(0|[1-9]\\d*)(\\.\\d{1,2})?")) {
			return false;
		}
		return Double.parseDouble(str) > 0;
	}

	/**
	 * MD5（小写十六进制）
	 */
	public static String getMD5(String str) {
		// A null input gives an empty string rather than a digest.
		if (str == null) {
			return "";
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] bytes = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// Each byte becomes two lowercase hex digits, high nibble first, so the result is
				// always 32 characters.
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 加载中对话框
	 */
	public static Dialog createLoadingDialog(Context context) {
		View v = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
		ImageView img_loading = (ImageView) v.findViewById(R.id.img_loading);
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		img_loading.startAnimation(animation);
		Dialog dialog = new Dialog(context, R.style.loading_dialog);
		// The back key can cancel the dialog, but a touch outside it cannot.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(v);
		return dialog;
	}

	/**
	 * 关闭加载框并提示信息
	 */
	public static void showMessage(Context context, Dialog dialog, String message) {
		// The dialog is dismissed only when it is showing, and a null context skips the toast.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (context != null) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 外部存储是否可用
	 */
	public static boolean getSDCardRole() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 当前版本名称
	 */
	public static String getAppVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 极光推送注册ID
	 */
	public static String getJPushId(Application app) {
		return JPushInterface.getRegistrationID(app);
	}

	/**
	 * 光标移到文字末尾
	 */
	public static void setEditTextCursorLocation(EditText editText) {
		CharSequence text = editText.getText();
		// Puts the cursor after the last character, or at 0 when there is no text.
		editText.setSelection(text == null ? 0 : text.length());
	}

	/**
	 * 缩放图片到指定宽高
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Matrix matrix = new Matrix();
		// Scale factors are computed per axis, so the aspect ratio is not kept: 100×50 to 200×200
		// scales by 2.0 and 4.0.
		matrix.postScale((float) width / w, (float) height / h);
		return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
	}
}
