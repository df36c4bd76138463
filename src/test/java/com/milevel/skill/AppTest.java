package com.milevel.skill;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Base of the app's tests: launches screens as the system does and, after each test, lets the app's
 * background work land and closes the screens, so that none of it reaches the next test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();

	protected <T extends Activity> T launch(Class<T> type) {
		return launch(Robolectric.buildActivity(type));
	}

	protected <T extends Activity> T launch(ActivityController<T> controller) {
		screens.add(controller);
		return controller.setup().get();
	}

	/** The screen that another one started, launched as the system does. */
	protected <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return launch(Robolectric.buildActivity(type, intent));
	}

	@After
	public void closeScreens() throws InterruptedException {
		long end = System.currentTimeMillis() + 300;
		TestHost.idleUntil(() -> System.currentTimeMillis() > end, 5000);
		for (ActivityController<? extends Activity> screen : screens) {
			try {
				screen.pause().stop().destroy();
			} catch (RuntimeException ignored) {
				// the screen finished itself already
			}
		}
		TestHost.idleUntil(() -> true, 0);
	}
}
