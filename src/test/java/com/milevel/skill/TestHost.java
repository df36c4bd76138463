package com.milevel.skill;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.app.Activity;

import com.milevel.server.SkillServer;
import com.milevel.utils.DesUtils;
import com.milevel.utils.HttpUtils;
import com.milevel.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The device and the backend as the app's users have them: the server replacement, storage, position. */
public final class TestHost {
	/** A place by the West Lake, in the stand-in's places file. */
	public static final String POSITION = "30.2590,120.1490";
	private static SkillServer server;

	public static synchronized SkillServer start(String position) throws Exception {
		if (server == null) {
			server = new SkillServer().start(0);
			System.setProperty("skill.server", server.origin());
		}
		if (position == null) {
			System.clearProperty("amap.location");
		} else {
			System.setProperty("amap.location", position);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return server;
	}

	/** Runs the main looper until the condition holds (the app's threads and the server work meanwhile). */
	public static void idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** Signs a member in as LoginFragment does after a good login: the saved member, DES-encrypted. */
	public static void signIn(String mobile, String password) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String userpwd = Utils.getMD5(password);
		Map<String, String> query = new HashMap<String, String>();
		query.put("mobile", mobile);
		query.put("userpwd", userpwd);
		JSONObject user = HttpUtils.post("http://api.example/index.php?m=android&c=member&a=login", query).getJSONObject("user");
		String savecode = "mobile=" + mobile + "&userpwd=" + userpwd + "&nick=" + user.getString("nick") + "&thumb=" + user.getString("thumb");
		savecode = DesUtils.encrypt(savecode, Utils.getAppUser(app).getDeskey());
		Utils.setAppSaveInfo(app, "milevel_skill_member", savecode);
		MainActivity.userMobile = savecode;
	}

	/** The texts of the visible views of a screen, one a line. */
	public static String screenTexts(Activity activity) {
		StringBuilder texts = new StringBuilder();
		collect(activity.getWindow().getDecorView(), texts);
		return texts.toString();
	}

	private static void collect(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
