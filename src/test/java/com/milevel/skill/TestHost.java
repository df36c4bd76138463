package com.milevel.skill;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.app.Activity;

import com.milevel.server.SkillServer;
import com.milevel.utils.DesUtils;
import com.milevel.utils.HttpUtils;
import com.milevel.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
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
	private static final String API = "http://api.example/index.php?m=android&";
	private static SkillServer server;
	private static int counter;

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
		JSONObject user = HttpUtils.post(API + "c=member&a=login", query).getJSONObject("user");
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

	/** A mobile that no member has yet. */
	public static String freshMobile() {
		return "139" + String.format("%08d", (System.currentTimeMillis() * 100 + counter++) % 100000000);
	}

	/** A call to the backend replacement as the app makes it: "c=..&a=..", then names and values. */
	public static JSONObject api(String query, String... pairs) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			params.put(pairs[i], pairs[i + 1]);
		}
		return HttpUtils.post(API + query, params);
	}

	/** A member's call (password 123456). */
	public static JSONObject as(String mobile, String query, String... pairs) throws Exception {
		String[] all = Arrays.copyOf(new String[] { "mobile", mobile, "userpwd", Utils.getMD5("123456") }, 4 + pairs.length);
		System.arraycopy(pairs, 0, all, 4, pairs.length);
		return api(query, all);
	}

	/** A member registered with an SMS code for one test alone (password 123456). */
	public static String newMember() throws Exception {
		String mobile = freshMobile();
		api("a=sendsms", "mobile", mobile, "smstype", "register");
		as(mobile, "c=member&a=register", "mobilecode", start(POSITION).smsCode(mobile));
		return mobile;
	}

	/** A small PNG at that path under external storage. */
	public static File image(String path) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** The rows of a list, its headers and footers left out. */
	public static int rows(ListView list) {
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}
}
