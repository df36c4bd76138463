package com.milevel.skill;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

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
		return launch(Robolectric.buildActivity(type, started(from, type)));
	}

	/** What a screen started next, checked to be the given screen. */
	protected static Intent started(Activity from, Class<?> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The text of a TextView in a screen or a view. */
	protected static String text(Object screenOrView, int id) {
		return ((TextView) find(screenOrView, id)).getText().toString();
	}

	/** Types into an EditText of a screen or a view. */
	protected static void type(Object screenOrView, int id, String text) {
		((EditText) find(screenOrView, id)).setText(text);
	}

	private static View find(Object screenOrView, int id) {
		return screenOrView instanceof Activity ? ((Activity) screenOrView).findViewById(id) : ((View) screenOrView).findViewById(id);
	}

	protected static void waitToast(String text) throws InterruptedException {
		TestHost.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	/** Lets the app's background work that is under way land. */
	protected static void settle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		TestHost.idleUntil(() -> System.currentTimeMillis() > end, ms + 5000);
	}

	@After
	public void closeScreens() throws InterruptedException {
		settle(300);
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
