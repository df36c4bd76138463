/*
 * Robolectric tests that start the test host with or without a position, launch MainActivity and
 * check what the home screen shows. They cover the home tab labels, the storage-missing page, the
 * no-position panel and the login form that the other tabs show to a signed-out member.
 */
package com.milevel.skill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class MainActivityTest extends AppTest {

	@Test
	public void startsOnTheHomeTabWithTheCityOfThePosition() throws Exception {
		TestHost.start(TestHost.POSITION);
		final MainActivity activity = launch(MainActivity.class);
		final TextView city = (TextView) activity.findViewById(R.id.text_city);
		// The city is filled in after launch, so the test waits up to 10000 ms for it instead of
		// reading it straight away.
		TestHost.idleUntil(() -> "杭州市".contentEquals(city.getText()), 10000);
		assertEquals("技能", text(activity, R.id.home_title));
		assertEquals("附近", text(activity, R.id.text_bottom_nearby));
		assertEquals("我的", text(activity, R.id.text_bottom_user));
		assertEquals(View.GONE, activity.findViewById(R.id.app_nofixe).getVisibility());
	}

	@Test
	public void withoutStorageItShowsTheSdCardPage() throws Exception {
		TestHost.start(TestHost.POSITION);
		// Storage is marked removed before launch, so the activity already sees it missing when it
		// is created.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		MainActivity activity = launch(MainActivity.class);
		TestHost.idleUntil(() -> true, 0);
		assertTrue(TestHost.screenTexts(activity).contains(activity.getString(R.string.error_role_sdcard)));
		// A null lookup means the product list is not in the view tree at all, unlike the
		// no-position case where it exists but is GONE.
		assertEquals(null, activity.findViewById(R.id.list_product));
	}

	@Test
	public void withoutPositionItShowsTheNoPositionPanel() throws Exception {
		// A null position makes the host answer without a location, which should lead to the
		// no-position panel and the unknown-city text.
		TestHost.start(null);
		final MainActivity activity = launch(MainActivity.class);
		TestHost.idleUntil(() -> activity.findViewById(R.id.app_nofixe).getVisibility() == View.VISIBLE, 10000);
		assertEquals("未知", text(activity, R.id.text_city));
		assertEquals(View.GONE, activity.findViewById(R.id.list_product).getVisibility());
	}

	@Test
	public void otherTabsAskASignedOutMemberToLogIn() throws Exception {
		TestHost.start(TestHost.POSITION);
		MainActivity activity = launch(MainActivity.class);
		// Each of the three tabs is clicked in turn, and each must replace the content with the
		// login form and no product list.
		for (int tab : new int[] { R.id.bottom_btn_publish, R.id.bottom_btn_order, R.id.bottom_btn_user }) {
			activity.findViewById(tab).performClick();
			TestHost.idleUntil(() -> true, 0);
			assertEquals("登录", text(activity, R.id.head_title));
			assertTrue(activity.findViewById(R.id.userpwd) instanceof EditText);
			assertEquals(null, activity.findViewById(R.id.list_product));
		}
	}
}
