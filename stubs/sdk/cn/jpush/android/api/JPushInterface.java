// Stand-in for the JPush SDK's JPushInterface, written for this app; not the real SDK.
// No push service: init and debug mode do nothing, the registration id is made on the device.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class JPushInterface {
	private static final String PREFS = "jpush_stand_in";
	private static final String KEY_ID = "registration_id";

	public static void init(Context context) {
		getRegistrationID(context);
	}

	public static void setDebugMode(boolean debug) {
	}

	/** An id made once per install (random) and kept in SharedPreferences. */
	public static synchronized String getRegistrationID(Context context) {
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_ID, null);
		if (id == null || id.length() == 0) {
			SecureRandom random = new SecureRandom();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 18; i++) {
				sb.append(Character.forDigit(random.nextInt(16), 16));
			}
			id = sb.toString();
			prefs.edit().putString(KEY_ID, id).commit();
		}
		return id;
	}
}
