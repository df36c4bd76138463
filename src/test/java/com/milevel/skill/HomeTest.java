/*
 * Exercises MainActivity's home screen against the server from TestHost.start: the nearby-skills
 * list with paging and a retry after a failed page, the shortcut and search buttons, the
 * self-paging banner and the update dialog. The end of the list is reached by calling its scroll
 * listener directly through scrollToEnd. The list's order is checked with BrowseTest's column and
 * assertSorted helpers. A network failure is staged by pointing the skill.server system property
 * at an unreachable port and restoring it in a finally block. The update test likewise publishes
 * version 1.0 again afterwards.
 */
package com.milevel.skill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.milevel.server.SkillServer;
import com.milevel.utils.Utils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class HomeTest extends AppTest {

	/** What the framework does when the member flings the list to its end. */
	private static void scrollToEnd(ListView list) throws Exception {
		// The listener field is private to AbsListView, so it is read by reflection.
		Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
		field.setAccessible(true);
		AbsListView.OnScrollListener listener = (AbsListView.OnScrollListener) field.get(list);
		int total = list.getAdapter().getCount();
		// Marks the last three entries as visible. With a count of 12, first visible 9 plus 3
		// visible reaches 12. The count comes from the wrapping adapter, so header and footer
		// views are included.
		listener.onScroll(list, total - 3, 3, total);
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void homeListLoadsNearbySkillsPageByPageAndOpensOne() throws Exception {
		TestHost.start(TestHost.POSITION);
		MainActivity activity = launch(MainActivity.class);
		final ListView list = (ListView) activity.findViewById(R.id.list_product);
		TestHost.idleUntil(() -> TestHost.rows(list) == 10, 10000);
		// the next page fails while the network is down, and loads when the list is scrolled again
		String server = System.getProperty("skill.server");
		// Port 1 on the loopback address is expected to refuse connections, so the page request
		// fails.
		System.setProperty("skill.server", "http://127.0.0.1:1");
		try {
			scrollToEnd(list);
			// The failed load must still leave the list with no footer views.
			TestHost.idleUntil(() -> list.getFooterViewsCount() == 0, 10000);
		} finally {
			// Restored in finally so later loads and tests reach the server again.
			System.setProperty("skill.server", server);
		}
		// The failed page added no rows, and scrolling to the end again must then load it.
		assertEquals(10, TestHost.rows(list));
		scrollToEnd(list);
		TestHost.idleUntil(() -> TestHost.rows(list) > 10, 10000);
		BrowseTest.assertSorted(BrowseTest.column(list, R.id.product_range, "([0-9.]+)km"), 1);

		@SuppressWarnings("unchecked")
		Map<String, Object> first = (Map<String, Object>) list.getItemAtPosition(2);
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 1, 0);
		assertNull(shadowOf(activity).getNextStartedActivity());
		list.performItemClick(null, 2, 0);
		Intent detail = started(activity, ProductViewActivity.class);
		// The detail intent carries the id of the item at position 2 as a string.
		assertEquals(first.get("id").toString(), detail.getStringExtra("infoid"));
	}

	@Test
	public void homeButtonsOpenTheirScreens() throws Exception {
		TestHost.start(TestHost.POSITION);
		MainActivity activity = launch(MainActivity.class);
		// Waits for a shortcut button to exist before tapping any.
		TestHost.idleUntil(() -> activity.findViewById(R.id.btn_node_gym) != null, 5000);
		int[] shortcuts = { R.id.btn_node_call, R.id.btn_node_gym, R.id.btn_node_street, R.id.btn_node_dog,
				R.id.btn_node_bars, R.id.btn_node_errands, R.id.btn_node_sports };
		// Each shortcut must open the skill list with its own nodeid, in the same order as the
		// buttons.
		String[] nodeids = { "31", "17", "51", "13", "43", "86", "25" };
		for (int i = 0; i < shortcuts.length; i++) {
			activity.findViewById(shortcuts[i]).performClick();
			Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
			assertEquals(ProductListActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(nodeids[i], intent.getStringExtra("nodeid"));
		}
		activity.findViewById(R.id.btn_node_all).performClick();
		assertEquals(CategoryActivity.class.getName(), shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.btn_search).performClick();
		assertEquals(ProductSearchActivity.class.getName(), shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
		ListView list = (ListView) activity.findViewById(R.id.list_product);
		TestHost.idleUntil(() -> TestHost.rows(list) > 0, 10000);
		// Position 1 of the wrapping adapter holds the search filter view, which must be visible
		// and must open search.
		View filter = ((HeaderViewListAdapter) list.getAdapter()).getView(1, null, list).findViewById(R.id.product_search_filter);
		assertEquals(View.VISIBLE, filter.getVisibility());
		filter.performClick();
		assertEquals(ProductSearchActivity.class.getName(), shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.btn_more).performClick();
		// The more button only shows a toast.
		assertEquals("暂未开通", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bannerPagesByItself() throws Exception {
		TestHost.start(TestHost.POSITION);
		MainActivity activity = launch(MainActivity.class);
		HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
		ViewPager banner = (ViewPager) activity.findViewById(R.id.viewPager);
		int first = banner.getCurrentItem();
		// Each 5 seconds of idle main-looper time must page the banner forward by one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(first + 1, banner.getCurrentItem());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(first + 2, banner.getCurrentItem());
		// another tab: the home page and its banner stop
		activity.findViewById(R.id.bottom_btn_order).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After switching tabs, the fragment's handler must hold no pending message with what 1,
		// so the banner stops paging.
		assertFalse(((Handler) ReflectionHelpers.getField(home, "mHandler")).hasMessages(1));
	}

	@Test
	public void updateDialogShowsOnlyForANewerVersion() throws Exception {
		SkillServer server = TestHost.start(TestHost.POSITION);
		launch(MainActivity.class);
		// Gives the version check time to finish, so that no dialog means none was shown with the
		// default version.
		settle(1500);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Publishing 1.1 must make the next launch show the dialog with the published notes.
		server.publishVersion("1.1", "修复了一些问题");
		try {
			launch(MainActivity.class);
			TestHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals("修复了一些问题", shadowOf(dialog).getMessage().toString());
			assertEquals("立即更新", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Confirming stores the download id in the app's saved info under this key. The
			// DownloadManager request with that id must point at the uploaded apk path.
			long id = Long.parseLong(Utils.getAppSaveInfo(RuntimeEnvironment.getApplication(), "milevel_skill_updatedown"));
			DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
			assertTrue(shadowOf(shadowOf(downloads).getRequest(id)).getUri().toString().endsWith("/uploads/skill-1.0.apk"));
		} finally {
			// Publishes 1.0 again so that other tests see no update.
			server.publishVersion("1.0", "");
		}
	}

}
