/*
 * Drives the browsing screens in Robolectric against the SkillServer returned by TestHost.start,
 * launching each screen through AppTest so that its teardown closes them. Loads finish in the
 * background, so before reading rows each test waits with TestHost.idleUntil for rows to arrive
 * and for the list to have no footer views. Row texts are read by asking the adapter for a fresh
 * view per position. The static column and assertSorted helpers are also used by HomeTest to check
 * sort order. A screen that starts another is checked through the Intent it started, and followed
 * with AppTest.follow when the next screen must also run.
 */
package com.milevel.skill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.milevel.filter.MultiFilterView;
import com.milevel.filter.SingleFilterView;
import com.milevel.server.SkillServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Browsing: categories, the skill list, the search screen, the skill page, the member page, filter lists. */
public class BrowseTest extends AppTest {

	/**
	 * Builds the row's view afresh with a null convertView rather than reading laid-out children,
	 * so rows off screen can be read too. The position goes to the adapter unchanged, with no
	 * header offset, unlike column.
	 */
	private static String title(ListView list, int position) {
		return text(list.getAdapter().getView(position, null, list), R.id.product_title);
	}

	/** The number that the pattern's group 1 finds in the view `id` of each row. */
	static List<Double> column(ListView list, int id, String pattern) {
		// Rows are taken after the list's header views, so row 0 of the count is adapter position
		// getHeaderViewsCount(). Example: with the pattern "([0-9.]+)km" and the text "0.73km",
		// group 1 yields 0.73.
		List<Double> values = new ArrayList<Double>();
		for (int i = 0; i < TestHost.rows(list); i++) {
			Matcher m = Pattern.compile(pattern).matcher(((TextView) list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list).findViewById(id)).getText());
			// A row whose text has no match fails the test here rather than being skipped, so
			// every row must carry the number.
			assertTrue(m.find());
			values.add(Double.valueOf(m.group(1)));
		}
		return values;
	}

	/**
	 * A sign of 1 demands ascending order and -1 descending. With sign -1 and [5, 3], -1 *
	 * compare(3, 5) = 1 passes, while [3, 5] gives -1 and fails. Equal neighbours pass either way,
	 * and the failure message lists all the values.
	 */
	static void assertSorted(List<Double> values, int sign) {
		for (int i = 1; i < values.size(); i++) {
			assertTrue(values.toString(), sign * Double.compare(values.get(i), values.get(i - 1)) >= 0);
		}
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < TestHost.rows(list); i++) {
			titles.add(title(list, i));
		}
		return titles;
	}

	/**
	 * Compares the resource the ImageView's drawable was created from, read through its
	 * Robolectric shadow, so tests check resource ids instead of pixels.
	 */
	private static int icon(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static int background(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void aChildCategoryOpensItsSkills() throws Exception {
		TestHost.start(TestHost.POSITION);
		CategoryActivity activity = launch(CategoryActivity.class);
		final ListView list = (ListView) activity.findViewById(R.id.list_category);
		// Waits for 11 rows and at least one laid-out child, because the first child view is read
		// directly below.
		TestHost.idleUntil(() -> TestHost.rows(list) == 11 && list.getChildCount() > 0, 10000);
		View top = list.getChildAt(0);
		assertEquals("生活服务", text(top, R.id.node_title));
		assertEquals(R.drawable.icon_category_1, icon(top, R.id.node_logo));
		// The first category row holds its sub-categories in a GridView, and the tap goes to that
		// grid's second child.
		GridView children = (GridView) top.findViewById(R.id.listview_item_gridview);
		assertEquals(3, children.getAdapter().getCount());
		TextView dogs = (TextView) children.getChildAt(1).findViewById(R.id.childnode_title);
		assertEquals("宠物遛狗", dogs.getText().toString());
		dogs.performClick();

		// follow first checks that the tap started ProductListActivity, then launches it from that
		// Intent.
		ProductListActivity skills = follow(activity, ProductListActivity.class);
		final ListView products = (ListView) skills.findViewById(R.id.list_product);
		TestHost.idleUntil(() -> TestHost.rows(products) > 0 && products.getFooterViewsCount() == 0, 10000);
		assertTrue(titles(products).contains("西湖边遛狗"));
		// Every listed skill must show the tapped sub-category's name, so the list holds only that
		// sub-category.
		for (int i = 0; i < TestHost.rows(products); i++) {
			assertEquals("宠物遛狗", text(products.getAdapter().getView(i, null, products), R.id.product_nodename));
		}
	}

	@Test
	public void theListSortsPagesSearchesAndOpensASkill() throws Exception {
		TestHost.start(TestHost.POSITION);
		// The sex extra "1" narrows the list, and the loop near the end checks that each row shows
		// the matching icon.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductListActivity.class).putExtra("sex", "1");
		ProductListActivity activity = launch(Robolectric.buildActivity(ProductListActivity.class, intent));
		final ListView list = (ListView) activity.findViewById(R.id.list_product);
		TestHost.idleUntil(() -> TestHost.rows(list) > 0 && list.getFooterViewsCount() == 0, 10000);
		final int[] sorts = { R.id.btn_sort_sell, R.id.btn_sort_rate, R.id.btn_sort_range };
		for (int sort : sorts) {
			activity.findViewById(sort).performClick();
			// A sort tap empties the list at once, before its new load lands, so zero rows can
			// only be seen right after the click.
			assertEquals(0, TestHost.rows(list));
			TestHost.idleUntil(() -> TestHost.rows(list) > 0 && list.getFooterViewsCount() == 0, 10000);
			for (int other : sorts) {
				// Only the tapped sort button takes the selected border layout; the other two keep
				// the default one.
				assertEquals(other == sort ? R.layout.border_sort_selected : R.layout.border_sort_default, background(activity.findViewById(other)));
			}
			// The range sort must run ascending by distance in km. The sell and rate sorts must
			// run descending by the number inside the brackets of the trade text.
			if (sort == R.id.btn_sort_range) {
				assertSorted(column(list, R.id.product_range, "([0-9.]+)km"), 1);
			} else {
				assertSorted(column(list, R.id.product_trade, sort == R.id.btn_sort_sell ? "成交（(\\d+)）" : "好评（(\\d+)%）"), -1);
			}
		}
		// a sort tapped while another one still loads shows its own rows alone
		final int rows = TestHost.rows(list);
		// Sell is tapped and range right after it with no idling in between, so the sell load is
		// still under way when range starts.
		activity.findViewById(R.id.btn_sort_sell).performClick();
		activity.findViewById(R.id.btn_sort_range).performClick();
		TestHost.idleUntil(() -> TestHost.rows(list) > 0 && list.getFooterViewsCount() == 0, 10000);
		// The extra wait gives a late sell response time to land, so any rows it wrongly appended
		// would change the count.
		settle(500);
		// rows was captured after the loop's last sort, which was also range, so an equal count
		// shows the sell rows were not added.
		assertEquals(rows, TestHost.rows(list));
		assertSorted(column(list, R.id.product_range, "([0-9.]+)km"), 1);
		assertTrue(titles(list).containsAll(Arrays.asList("健身私教一对一", "跑腿代买")));
		assertFalse(titles(list).contains("上门美甲"));
		for (int i = 0; i < TestHost.rows(list); i++) {
			assertEquals(R.drawable.sex_icon_man, icon(list.getAdapter().getView(i, null, list), R.id.user_sex));
		}

		// The search button passes on the list's filters: the given sex, and nodeid "0" because
		// the intent carried no nodeid.
		activity.findViewById(R.id.btn_search).performClick();
		Intent search = started(activity, ProductSearchActivity.class);
		assertEquals("1", search.getStringExtra("sex"));
		assertEquals("0", search.getStringExtra("nodeid"));

		int row = titles(list).indexOf("跑腿代买");
		// performItemClick gets the title's index unchanged, and the detail intent must carry
		// infoid "8" for that title.
		list.performItemClick(null, row, row);
		Intent view = started(activity, ProductViewActivity.class);
		assertEquals("8", view.getStringExtra("infoid"));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPage() throws Exception {
		TestHost.start(TestHost.POSITION);
		ProductListActivity activity = launch(ProductListActivity.class);
		final ListView list = (ListView) activity.findViewById(R.id.list_product);
		// The first page must hold exactly 10 rows.
		TestHost.idleUntil(() -> TestHost.rows(list) == 10 && list.getFooterViewsCount() == 0, 10000);
		// The private scroll listener is fetched by reflection and called as the framework would.
		// First visible 6 plus 4 visible reaches the total of 10, so the last row is in view.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		scroll.onScroll(list, 6, 4, 10);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Idle is reported twice in a row, and the duplicate-free title check below shows the same
		// page was not appended twice.
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		TestHost.idleUntil(() -> TestHost.rows(list) > 10 && list.getFooterViewsCount() == 0, 10000);
		settle(500);
		final int all = TestHost.rows(list);
		assertTrue(titles(list).contains("医院代排队挂号"));
		// A set of titles as large as the row count means no row appears twice.
		assertEquals(all, new java.util.HashSet<String>(titles(list)).size());
		// the last page was short: reaching the end again asks for nothing more
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		TestHost.idleUntil(() -> true, 300);
		// No rows were added after the short last page.
		assertEquals(all, TestHost.rows(list));
	}

	@Test
	public void theSearchScreenStartsFromItsFiltersAndSearches() throws Exception {
		TestHost.start(TestHost.POSITION);
		// The extras preset the form with a keyword, sex "1", nodeid "0" and an empty age, and
		// each must show below as a selected option.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductSearchActivity.class)
				.putExtra("keyword", "西湖").putExtra("sex", "1").putExtra("nodeid", "0").putExtra("age", "");
		ProductSearchActivity activity = launch(Robolectric.buildActivity(ProductSearchActivity.class, intent));
		assertEquals("西湖", text(activity, R.id.edit_keyword));
		// Sex "1" selects the man option, and the empty age selects the no-age option.
		assertEquals(R.drawable.bg_search_selected, background(activity.findViewById(R.id.screen_sex_man)));
		assertEquals(R.drawable.bg_search, background(activity.findViewById(R.id.screen_sex_nothing)));
		assertEquals(R.drawable.bg_search_selected, background(activity.findViewById(R.id.screen_age_nothing)));
		activity.findViewById(R.id.screen_category_second).performClick();
		// A category tap moves the selected background to the tapped option. The later tap on the
		// all option restores nodeid "0" for the search.
		assertEquals(R.drawable.bg_search_selected, background(activity.findViewById(R.id.screen_category_second)));
		assertEquals(R.drawable.bg_search, background(activity.findViewById(R.id.screen_category_all)));
		activity.findViewById(R.id.screen_category_all).performClick();
		activity.findViewById(R.id.screen_range_second).performClick();
		activity.findViewById(R.id.screen_age_second).performClick();
		activity.findViewById(R.id.btn_search).performClick();
		// Searching finishes the search screen as it starts the list.
		assertTrue(activity.isFinishing());

		ProductListActivity skills = follow(activity, ProductListActivity.class);
		Intent started = skills.getIntent();
		// The second range option is sent as "2", and with all categories chosen no nodetitle is
		// sent.
		assertEquals("2", started.getStringExtra("range"));
		assertEquals("0", started.getStringExtra("nodeid"));
		assertEquals(null, started.getStringExtra("nodetitle"));
		final ListView list = (ListView) skills.findViewById(R.id.list_product);
		TestHost.idleUntil(() -> TestHost.rows(list) > 0 && list.getFooterViewsCount() == 0, 10000);
		assertTrue(titles(list).containsAll(Arrays.asList("西湖周末陪跑", "西湖边遛狗")));
		assertFalse(titles(list).contains("婚纱旅拍跟拍"));
		// The second age option keeps only members aged 26 to 35, read from each row's age text.
		for (double age : column(list, R.id.user_age, "(\\d+)岁")) {
			assertTrue(age >= 26 && age <= 35);
		}
		assertEquals("西湖", text(skills, R.id.edit_keyword));
	}

	@Test
	public void theSkillPageShowsItsSellerImagesAndReviews() throws Exception {
		TestHost.start(TestHost.POSITION);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductViewActivity.class).putExtra("infoid", "1");
		ProductViewActivity activity = launch(Robolectric.buildActivity(ProductViewActivity.class, intent));
		final ListView list = (ListView) activity.findViewById(R.id.list_assess);
		// Reviews load after launch, and skill 1 must end with two review rows.
		TestHost.idleUntil(() -> TestHost.rows(list) == 2, 10000);
		// screenTexts gathers the screen's texts into one string. Each expected piece is searched
		// for in it, and the failure message prints the whole string.
		String texts = TestHost.screenTexts(activity);
		for (String text : new String[] { "技能详情", "健身私教一对一", "￥150.00 / 小时", "服务地点：杭州市 上城区 湖滨路", "服务时间：9:00 - 21:00",
				"0.73km", "健身教练", "小杭", "30岁", "已认证", "(0元)", "专业健身教练，周末可约", "增肌减脂、体态调整，量身定制训练计划。" }) {
			assertTrue(text + " in\n" + texts, texts.contains(text));
		}
		// The trade count may be any digits, but the rate must read 100%.
		assertTrue(texts, texts.matches("(?s).*成交（\\d+） 好评率（100%）.*"));
		assertNotNull(activity.findViewById(R.id.btn_product_buy));
		assertNotNull(activity.findViewById(R.id.btn_product_link));
		// The first review follows the header views, so its adapter position is
		// getHeaderViewsCount().
		View review = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertEquals("西湖阿美", text(review, R.id.assess_buyernick));
		assertEquals("一次课就有收获。", text(review, R.id.assess_content));
		Intent middle = new Intent(RuntimeEnvironment.getApplication(), ProductViewActivity.class).putExtra("infoid", "4");
		final ListView others = (ListView) launch(Robolectric.buildActivity(ProductViewActivity.class, middle)).findViewById(R.id.list_assess);
		TestHost.idleUntil(() -> TestHost.rows(others) == 1, 10000);
		// Skill 4's single review shows the middle icon. Handing that view back to skill 1's
		// adapter as convertView must switch it to the good icon, so a recycled row keeps no stale
		// icon.
		View reused = others.getAdapter().getView(others.getHeaderViewsCount(), null, others);
		assertEquals(R.drawable.icon_assess_middle, icon(reused, R.id.assess_type));
		list.getAdapter().getView(list.getHeaderViewsCount(), reused, list);
		assertEquals(R.drawable.icon_assess_good, icon(reused, R.id.assess_type));

		final GridView images = (GridView) activity.findViewById(R.id.thumb_list);
		assertEquals(2, images.getAdapter().getCount());
		// Waits until both thumbnails are laid out and the second has its image, because the click
		// passes that child view.
		TestHost.idleUntil(() -> images.getChildCount() == 2 && ((ImageView) images.getChildAt(1)).getDrawable() != null, 10000);
		images.performItemClick(images.getChildAt(1), 1, 1);
		ProductImgBrowerActivity browser = follow(activity, ProductImgBrowerActivity.class);
		TextView indicator = (TextView) browser.findViewById(R.id.indicator);
		ViewPager pager = (ViewPager) browser.findViewById(R.id.img_browser_viewpager);
		// The browser opens at the tapped image, index 1, shown as "2/2". Paging to 0 must update
		// the indicator to "1/2".
		assertEquals(1, pager.getCurrentItem());
		assertEquals("2/2", indicator.getText().toString());
		pager.setCurrentItem(0);
		assertEquals("1/2", indicator.getText().toString());

		// Tapping the seller's logo must open the member page with memberid "1".
		activity.findViewById(R.id.product_member_logo).performClick();
		Intent member = started(activity, MemberViewActivity.class);
		assertEquals("1", member.getStringExtra("memberid"));
	}

	@Test
	public void theReportSendsTheChosenReason() throws Exception {
		SkillServer server = TestHost.start(TestHost.POSITION);
		// The report is sent by a signed-in member.
		TestHost.signIn("13800000002", "123456");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductViewActivity.class).putExtra("infoid", "4");
		ProductViewActivity activity = launch(Robolectric.buildActivity(ProductViewActivity.class, intent));
		final TextView title = (TextView) activity.findViewById(R.id.product_title);
		// Waits until skill 4's title has loaded before tapping report.
		TestHost.idleUntil(() -> "陪逛湖滨银泰".contentEquals(title.getText()), 10000);
		activity.findViewById(R.id.product_report).performClick();
		// The report form is a PopupWindow, taken as the latest one the application showed.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		final View content = popup.getContentView();
		Spinner reason = (Spinner) content.findViewById(R.id.edit_report_type);
		reason.setSelection(1);
		// Choosing reason 1 changes the tips text, so this wait confirms the selection was handled
		// before submitting.
		TestHost.idleUntil(() -> "该技能与描述不符，我们将尽快核实".contentEquals(((TextView) content.findViewById(R.id.text_report_tips)).getText()), 5000);
		content.findViewById(R.id.btn_report_submit).performClick();
		// After the submit, the tips view must show and the form content must be hidden.
		TestHost.idleUntil(() -> content.findViewById(R.id.report_tips).getVisibility() == View.VISIBLE, 10000);
		assertEquals(View.GONE, content.findViewById(R.id.report_content).getVisibility());
		// The server's recorded reports are read by reflection from its data field. The newest one
		// must start with "2 4" followed by the chosen reason's text.
		List<String> reports = ReflectionHelpers.getField(ReflectionHelpers.getField(server, "data"), "reports");
		assertTrue(reports.toString(), reports.get(reports.size() - 1).matches("2 4 虚假技能 .*"));
		content.findViewById(R.id.btn_report_tips).performClick();
		// The tips button must close the popup.
		assertFalse(popup.isShowing());
	}

	@Test
	public void theMemberPageListsTheirSkillsAndOpensThem() throws Exception {
		TestHost.start(TestHost.POSITION);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MemberViewActivity.class).putExtra("memberid", "3");
		MemberViewActivity activity = launch(Robolectric.buildActivity(MemberViewActivity.class, intent));
		final ListView list = (ListView) activity.findViewById(R.id.list_product);
		// Member 3 must end with at least four skills listed.
		TestHost.idleUntil(() -> TestHost.rows(list) >= 4, 10000);
		String texts = TestHost.screenTexts(activity);
		for (String text : new String[] { "个人主页", "西湖阿美", "23岁", "未认证", "(300元)" }) {
			assertTrue(text + " in\n" + texts, texts.contains(text));
		}
		List<String> titles = titles(list);
		assertTrue(titles.toString(), titles.containsAll(Arrays.asList("英语口语陪练", "上门美甲", "温柔叫醒服务", "陪逛湖滨银泰")));
		int row = titles.indexOf("温柔叫醒服务");
		assertTrue(row >= 2);
		// A view built for one row is reused for another. After time for images to load, the
		// reused view must show the default thumbnail, so an image fetched for the first row must
		// not land on it.
		View reused = list.getAdapter().getView(titles.indexOf("上门美甲"), null, list);
		list.getAdapter().getView(row, reused, list);
		settle(1000);
		assertEquals(R.drawable.member_defaultthumb, icon(reused, R.id.product_logo));
		list.performItemClick(null, row, row);
		Intent view = started(activity, ProductViewActivity.class);
		// The chosen row must open skill 5 on the detail screen.
		assertEquals("5", view.getStringExtra("infoid"));
	}

	@Test
	public void filterListsMarkAndReportTheTappedItem() throws Exception {
		TestHost.start(TestHost.POSITION);
		CategoryActivity activity = launch(CategoryActivity.class);
		String[] items = { "1公里", "3公里", "5公里" };
		final List<String> picked = new ArrayList<String>();
		SingleFilterView single = new SingleFilterView(activity, items, 2);
		// Both listeners record "text=id", so the final list shows what each filter reported for
		// its tap.
		single.setOnSelectListener((text, id) -> picked.add(text + "=" + id));
		MultiFilterView multi = new MultiFilterView(activity, items, 3);
		multi.setOnSelectListener((text, id) -> picked.add(text + "=" + id));
		for (View filter : new View[] { single, multi }) {
			// Measured and laid out by hand at a width of 320, so the ListView creates its three
			// children and they can be read by index.
			filter.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST));
			filter.layout(0, 0, 320, filter.getMeasuredHeight());
			ListView list = (ListView) filter.findViewById(R.id.listView);
			assertEquals(3, list.getChildCount());
			assertEquals("3公里", ((TextView) list.getChildAt(1)).getText().toString());
			list.getChildAt(1).performClick();
			// Laid out again after the tap so the children are rebound with the new selection.
			filter.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST));
			filter.layout(0, 0, 320, filter.getMeasuredHeight());
			// The tapped item must get a right-hand compound drawable (index 2) and be activated,
			// while the first item is not.
			assertNotNull(((TextView) list.getChildAt(1)).getCompoundDrawables()[2]);
			assertTrue(list.getChildAt(1).isActivated());
			assertFalse(list.getChildAt(0).isActivated());
		}
		assertEquals("3公里", single.getShowText());
		assertEquals("3公里", multi.getShowText());
		// Each filter reported the tapped text as both text and id, once each.
		assertEquals("[3公里=3公里, 3公里=3公里]", picked.toString());
	}
}
