package com.milevel.skill;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.milevel.server.SkillServer;

import java.util.function.BooleanSupplier;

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
}
