/*
 * End-to-end Robolectric tests of publishing, editing, deleting and ordering skills, and of the
 * badge poll. Each test starts the local SkillServer through TestHost and prepares members and
 * skills over HTTP. It then signs a member in, drives real activities by clicks, and checks
 * screens, toasts and the server's own answers. TestHost.idleUntil pumps the main looper while app
 * threads and the server work. Results of started screens are handed back by hand with
 * returnResult. The tests share the server, the latest toast, and MainActivity's static
 * BOTTOM_INDEX and userMobile.
 */
package com.milevel.skill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.milevel.glide.GlideListItem;
import com.milevel.glide.GlideListView;
import com.milevel.member.ProductAddActivity;
import com.milevel.member.ProductEditActivity;
import com.milevel.photopicker.PhotoPickerActivity;
import com.milevel.server.SkillServer;
import com.milevel.utils.HttpUtils;
import com.milevel.utils.Utils;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PublishTest extends AppTest {

	/** A newly registered member (password 123456), with a nick and avatar when asked. */
	static String newMember(boolean nickAndThumb) throws Exception {
		// TestHost.newMember returns a mobile registered with its SMS code, with password 123456,
		// which signIn and TestHost.as assume.
		String mobile = TestHost.newMember();
		if (nickAndThumb) {
			// The nick is "阿" plus the mobile from index 7. For an 11-digit mobile "13912345678",
			// substring(7) is "5678", giving "阿5678", which the order test expects on the buyer's
			// row.
			TestHost.as(mobile, "c=member&a=nick", "nick", "阿" + mobile.substring(7));
			// The avatar goes up as a multipart file, authenticated by mobile and the MD5 of the
			// password, as TestHost.as does for plain fields. The first test shows that without
			// nick and avatar, publishing is refused.
			HttpUtils.post("http://api.example/index.php?m=android&c=member&a=thumb",
					Map.of("mobile", mobile, "userpwd", Utils.getMD5("123456")), Map.of("thumb", TestHost.image("avatar.png")));
		}
		return mobile;
	}

	/** A skill of the member, by the West Lake, through the server. */
	static String addSkill(String mobile, String title) throws Exception {
		// Category 17 and these coordinates are what later asserts rely on: such a skill shows
		// "健身教练", address "北山街1号" and price "40.00". The server's reply field "id" is returned.
		return TestHost.as(mobile, "c=product&a=user_product_add", "title", title,
				"price", "40", "categoryid", "17", "content", "内容", "xnum", "30.2588", "ynum", "120.1516", "address", "北山街1号")
				.getString("id");
	}

	/** Hands a finished screen's result back to the screen that started it. */
	static void returnResult(Activity from, Activity to) {
		// getNextStartedActivityForResult consumes the start recorded on from, so call this once
		// per started screen, after its result is set. receiveResult reaches the form's
		// onActivityResult with the request code it used.
		Intent started = shadowOf(from).getNextStartedActivityForResult().intent;
		shadowOf(from).receiveResult(started, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
	}

	/** Opens the place picker of a form, taps the place at row (checked by its title) and hands it back. */
	void pickPlace(Activity form, int row, String title) throws Exception {
		form.findViewById(R.id.btn_select_address).performClick();
		SelectAddressActivity place = follow(form, SelectAddressActivity.class);
		ListView places = (ListView) place.findViewById(R.id.list_address);
		// More than two rows must be laid out, so that row indexes 0 and 2 both exist.
		TestHost.idleUntil(() -> places.getChildCount() > 2, 10000);
		// The title is checked before tapping, so a reordered place list fails here rather than
		// saving the wrong place.
		assertEquals(title, text(places.getChildAt(row), R.id.address_title));
		places.performItemClick(places.getChildAt(row), row, row);
		// The picker finishes after the tap, not within it, so the result is only handed back once
		// it is finishing.
		TestHost.idleUntil(() -> place.isFinishing(), 5000);
		returnResult(form, place);
	}

	/** MainActivity of a signed-in member, on the publish tab once its list has loaded. */
	MainActivity publishTab(String mobile) throws Exception {
		// The saved member is written before launch, so MainActivity sees a signed-in user from
		// creation.
		TestHost.signIn(mobile, "123456");
		MainActivity main = launch(MainActivity.class);
		main.findViewById(R.id.bottom_btn_publish).performClick();
		// The publish button only exists once the tab's content is added, so both null and isShown
		// are checked.
		TestHost.idleUntil(() -> main.findViewById(R.id.btn_publish) != null && main.findViewById(R.id.btn_publish).isShown(), 10000);
		return main;
	}

	static String toast() {
		// Only the latest toast is kept, so tests read it right after the action, or poll until it
		// matches.
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void publishIsRefusedWithoutNickOrAvatarAndTheListRowsSlideOpenToDelete() throws Exception {
		TestHost.start(TestHost.POSITION);
		MainActivity main = publishTab(newMember(false));
		main.findViewById(R.id.btn_publish).performClick();
		assertEquals("请先设置昵称跟上传图像之后在上传技能", toast());
		// The refusal starts no screen at all.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void myListRowsSlideOpenAndDeleteAsks() throws Exception {
		TestHost.start(TestHost.POSITION);
		String mobile = newMember(true);
		addSkill(mobile, "修自行车");
		addSkill(mobile, "陪练羽毛球");
		MainActivity main = publishTab(mobile);
		ListView list = (ListView) main.findViewById(R.id.list_product);
		// Two rows, with the later skill on top; row 0 is the badminton one.
		TestHost.idleUntil(() -> list.getChildCount() == 2, 10000);
		View row = list.getChildAt(0);
		assertTrue(row instanceof GlideListItem);
		assertEquals("陪练羽毛球", text(row, R.id.product_title));
		// addSkill sends no times, so the row shows 9:00 - 18:00 for them.
		assertEquals("服务时间：9:00 - 18:00", text(row, R.id.product_servicetime));
		// This drags from x 600 to 100 in 50-pixel steps. A positive scrollX afterwards shows the
		// row slid open to its delete button.
		swipe(row, 600, 100);
		assertTrue(row.getScrollX() > 0);
		row.findViewById(R.id.btn_product_del).performClick();
		// Tapping delete closes the row before the confirmation dialog appears.
		assertEquals(0, row.getScrollX());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要删除这个技能吗？", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.idleUntil(() -> "删除成功".equals(toast()), 10000);
		// The local adapter drops to one row, and the server list below confirms which skill
		// remains.
		assertEquals(1, list.getAdapter().getCount());
		JSONObject mine = TestHost.as(mobile, "c=product&a=user_product_list");
		assertEquals(1, mine.getJSONArray("list").length());
		assertEquals("修自行车", mine.getJSONArray("list").getJSONObject(0).getString("title"));
		main.findViewById(R.id.btn_publish).performClick();
		assertEquals(ProductAddActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void publishingASkillChecksEachFieldThenShowsItEverywhereWithItsPhotos() throws Exception {
		TestHost.start(TestHost.POSITION);
		String mobile = newMember(true);
		TestHost.image("DCIM/Camera/a.png");
		TestHost.image("Pictures/b.png");
		MainActivity main = publishTab(mobile);
		main.findViewById(R.id.btn_publish).performClick();
		ProductAddActivity add = follow(main, ProductAddActivity.class);
		View save = add.findViewById(R.id.btn_product_save);
		String title = "湖边写生课" + mobile.substring(7);
		// Each pair of save click and toast names the first field still failing; the field is then
		// filled. The price "1.234" is refused with the same message as an empty price, and "88.5"
		// passes, appearing later as "88.50".
		String[][] steps = { { "请输入技能描述标题", "edit_title", title }, { "请输入技能服务价格", "edit_price", "1.234" },
				{ "请输入技能服务价格", "edit_price", "88.5" }, { "请输入服务开始时间", "edit_start_time", "8:00" },
				{ "请输入服务结束时间", "edit_end_time", "17:30" } };
		// The time fields are emptied first, so that the start and end time checks are reached.
		type(add, R.id.edit_start_time, "");
		type(add, R.id.edit_end_time, "");
		for (String[] step : steps) {
			save.performClick();
			assertEquals(step[0], toast());
			((EditText) add.findViewById(add.getResources().getIdentifier(step[1], "id", add.getPackageName()))).setText(step[2]);
		}
		// Unit is not among the checked fields, but it must be set for the search below to show
		// "/节".
		type(add, R.id.edit_unit, "节");
		save.performClick();
		assertEquals("请选择技能分类", toast());

		add.findViewById(R.id.btn_select_category).performClick();
		SelectCategoryActivity category = follow(add, SelectCategoryActivity.class);
		ListView tops = (ListView) category.findViewById(R.id.list_category);
		TestHost.idleUntil(() -> tops.getChildCount() > 2, 10000);
		// Row 1 of the top categories holds a grid of sub-categories; child 1 of that grid is
		// chosen.
		GridView children = (GridView) tops.getChildAt(1).findViewById(R.id.listview_item_gridview);
		assertEquals("运动健身", text(tops.getChildAt(1), R.id.node_title));
		TestHost.idleUntil(() -> children.getChildCount() == 3, 5000);
		children.getChildAt(1).performClick();
		// Unlike the place picker, the category picker is already finishing inside the click.
		assertTrue(category.isFinishing());
		returnResult(add, category);
		assertEquals("健身教练", text(add, R.id.text_select_category));
		save.performClick();
		assertEquals("请选择服务地点", toast());

		pickPlace(add, 0, "断桥残雪");
		assertEquals("杭州市西湖区北山街1号 断桥残雪", text(add, R.id.text_select_address));
		save.performClick();
		assertEquals("请输入技能服务详情", toast());
		type(add, R.id.edit_content, "带画板，教水彩。");

		add.findViewById(R.id.add_file_btn).performClick();
		PhotoPickerActivity picker = follow(add, PhotoPickerActivity.class);
		GridView photos = (GridView) picker.findViewById(R.id.photo_gridview);
		// Three images exist: the avatar written by newMember and the two created above. The
		// form's picker shows no camera tile, so there are three tiles.
		TestHost.idleUntil(() -> photos.getChildCount() == 3, 5000);
		photos.performItemClick(photos.getChildAt(1), 1, 1);
		photos.performItemClick(photos.getChildAt(2), 2, 2);
		// The counter reads two picked out of a maximum of nine.
		assertEquals("完成(2/9)", text(picker, R.id.commit));
		picker.findViewById(R.id.commit).performClick();
		returnResult(add, picker);
		assertEquals(2, ((GridView) add.findViewById(R.id.thumbgridview)).getAdapter().getCount());
		save.performClick();
		TestHost.idleUntil(() -> add.isFinishing(), 10000);
		assertEquals("发布成功", toast());

		// The title carries the mobile suffix, so the first search hit is this skill.
		JSONObject found = TestHost.api("c=product&a=search", "keyword", title).getJSONArray("list").getJSONObject(0);
		assertEquals("88.50/节 8:00-17:30 健身教练", found.getString("price") + "/" + found.getString("unit") + " "
				+ found.getString("start_time") + "-" + found.getString("end_time") + " " + found.getString("nodename"));
		assertTrue(found.getString("thumb").contains("/uploads/"));
		assertEquals(2, TestHost.api("c=product&a=detail", "id", found.getString("id")).getJSONArray("images").length());
		main.findViewById(R.id.bottom_btn_nearby).performClick();
		// The nearby tab lists the new skill, because its place lies near POSITION.
		TestHost.idleUntil(() -> TestHost.screenTexts(main).contains(title), 10000);
		main.findViewById(R.id.bottom_btn_publish).performClick();
		TestHost.idleUntil(() -> main.findViewById(R.id.list_product) instanceof GlideListView
				&& TestHost.screenTexts(main).contains(title), 10000);
	}

	@Test
	public void editingASkillLoadsItPicksTimesAndPlaceAndSaves() throws Exception {
		TestHost.start(TestHost.POSITION);
		String mobile = newMember(true);
		String id = addSkill(mobile, "修自行车");
		MainActivity main = publishTab(mobile);
		// The edit button belongs to a row of the loaded list, so it is waited for.
		TestHost.idleUntil(() -> main.findViewById(R.id.btn_product_edit) != null, 10000);
		main.findViewById(R.id.btn_product_edit).performClick();
		ProductEditActivity edit = follow(main, ProductEditActivity.class);
		EditText start = (EditText) edit.findViewById(R.id.edit_start_time);
		TestHost.idleUntil(() -> "修自行车".equals(text(edit, R.id.edit_title)), 10000);
		assertEquals("40.00", text(edit, R.id.edit_price));
		assertEquals("健身教练", text(edit, R.id.text_select_category));
		assertEquals("北山街1号", text(edit, R.id.text_select_address));
		start.performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// 7:05 shows the format: the hour is unpadded and the minutes have two digits.
		time.updateTime(7, 5);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("7:05", start.getText().toString());

		edit.findViewById(R.id.btn_select_address).performClick();
		SelectAddressActivity back = follow(edit, SelectAddressActivity.class);
		// Backing out of the place picker gives a result that leaves the shown address unchanged.
		back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK));
		returnResult(edit, back);
		assertEquals("北山街1号", text(edit, R.id.text_select_address));
		pickPlace(edit, 2, "宝石山保俶塔");
		assertEquals("杭州市西湖区北山街宝石山下一弄 宝石山保俶塔", text(edit, R.id.text_select_address));
		edit.findViewById(R.id.btn_product_save).performClick();
		TestHost.idleUntil(() -> edit.isFinishing(), 10000);
		JSONObject info = TestHost.api("c=product&a=detail", "id", id).getJSONObject("info");
		// The saved address gains the province prefix, and xnum becomes that of the picked place.
		assertEquals("7:05 浙江省杭州市西湖区北山街宝石山下一弄 宝石山保俶塔 30.2633 健身教练", info.getString("start_time") + " "
				+ info.getString("address") + " " + info.getDouble("xnum") + " " + info.getString("nodename"));
	}

	@Test
	public void thePhotoPickerReturnsAPickedImageOrACameraPhoto() throws Exception {
		TestHost.start(TestHost.POSITION);
		File older = TestHost.image("DCIM/100ANDRO/old.jpg");
		// The older file is a minute older, so it sorts after the new one. notes.txt is no image
		// and gets no tile.
		older.setLastModified(System.currentTimeMillis() - 60000);
		TestHost.image("Pictures/Screenshots/new.png");
		TestHost.image("Pictures/notes.txt");
		// as ModifyActivity and IdcardActivity start it
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoPickerActivity.class);
		intent.putExtra("is_show_camera", true);
		// In mode 0 with max_num 1, tapping an image returns at once with RESULT_OK.
		intent.putExtra("select_mode", 0);
		intent.putExtra("max_num", 1);
		PhotoPickerActivity single = launch(Robolectric.buildActivity(PhotoPickerActivity.class, intent));
		GridView grid = (GridView) single.findViewById(R.id.photo_gridview);
		// Three tiles: the camera tile plus two images; tile 2 is the older file.
		TestHost.idleUntil(() -> grid.getChildCount() == 3, 5000);
		assertEquals("拍摄照片", ((TextView) grid.getChildAt(0)).getText().toString());
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		assertEquals(Activity.RESULT_OK, shadowOf(single).getResultCode());
		assertEquals(Arrays.asList(older.getPath()), shadowOf(single).getResultIntent().getStringArrayListExtra("picker_result"));

		// Registers MediaScanner under authority "media", for the query made about the camera's
		// output file.
		Robolectric.buildContentProvider(MediaScanner.class).create("media");
		PhotoPickerActivity camera = launch(Robolectric.buildActivity(PhotoPickerActivity.class, intent));
		GridView tiles = (GridView) camera.findViewById(R.id.photo_gridview);
		TestHost.idleUntil(() -> tiles.getChildCount() == 3, 5000);
		tiles.performItemClick(tiles.getChildAt(0), 0, 0);
		Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The output path is made relative to external storage by cutting the storage directory
		// and its slash; a PNG is written there, as a camera would.
		File shot = TestHost.image(out.getPath().substring(Environment.getExternalStorageDirectory().getPath().length() + 1));
		// The data is null; the picker returns the output path it put in the capture intent.
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
		assertTrue(camera.isFinishing());
		assertEquals(Arrays.asList(shot.getPath()), shadowOf(camera).getResultIntent().getStringArrayListExtra("picker_result"));

		intent.putExtra("select_mode", 1);
		PhotoPickerActivity multi = launch(Robolectric.buildActivity(PhotoPickerActivity.class, intent));
		GridView many = (GridView) multi.findViewById(R.id.photo_gridview);
		// Four tiles now, since the camera shot above is a third image.
		TestHost.idleUntil(() -> many.getChildCount() == 4, 5000);
		many.performItemClick(many.getChildAt(1), 1, 1);
		many.performItemClick(many.getChildAt(2), 2, 2);
		// With max_num 1 in multi mode, a second pick is refused, and only tile 1 keeps its
		// selection mask.
		assertEquals("最多只能选择1张", toast());
		// A condition that is already true runs the looper once, applying pending view updates.
		TestHost.idleUntil(() -> true, 0);
		assertEquals(View.VISIBLE, many.getChildAt(1).findViewById(R.id.mask).getVisibility());
		assertEquals(View.GONE, many.getChildAt(2).findViewById(R.id.mask).getVisibility());
	}

	@Test
	public void orderingASkillOpensTheOrdersTabAndBothSidesListTheOrder() throws Exception {
		TestHost.start(TestHost.POSITION);
		String seller = newMember(true);
		String id = addSkill(seller, "代写春联");
		String buyer = newMember(false);
		TestHost.signIn(buyer, "123456");
		ProductViewActivity detail = launch(Robolectric.buildActivity(ProductViewActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ProductViewActivity.class).putExtra("infoid", id)));
		TestHost.idleUntil(() -> TestHost.screenTexts(detail).contains("代写春联"), 10000);
		detail.findViewById(R.id.btn_product_buy).performClick();
		ProductOrderActivity order = follow(detail, ProductOrderActivity.class);
		TestHost.idleUntil(() -> TestHost.screenTexts(order).contains("代写春联"), 10000);
		assertEquals("￥40.00/次", text(order, R.id.text_product_price));
		// Reduce, add three times, reduce ends at 3, which holds when the count starts at 1 and
		// the first reduce leaves it there.
		for (int button : new int[] { R.id.btn_numreduce, R.id.btn_numadd, R.id.btn_numadd, R.id.btn_numadd, R.id.btn_numreduce }) {
			order.findViewById(button).performClick();
		}
		assertEquals("3", text(order, R.id.text_order_buynum));
		type(order, R.id.text_remark, "春节前写好");
		order.findViewById(R.id.btn_order_pay).performClick();
		TestHost.idleUntil(() -> order.isFinishing(), 10000);
		// Paying sets the static BOTTOM_INDEX to 2 before MainActivity starts; once the list
		// shows, it reads 0 again.
		assertEquals(2, MainActivity.BOTTOM_INDEX);
		MainActivity main = follow(order, MainActivity.class);
		TestHost.idleUntil(() -> TestHost.screenTexts(main).contains("代写春联"), 10000);
		assertEquals(0, MainActivity.BOTTOM_INDEX);
		String row = TestHost.screenTexts(main);
		// The seller appears by nick, "阿" plus the last four digits.
		assertTrue(row, row.contains("代写春联\n已下单\n￥40.00\nx3\n阿" + seller.substring(7) + "\n"));

		TestHost.signIn(seller, "123456");
		// The same order screen, opened by the seller, refuses the order and stays open.
		ProductOrderActivity own = launch(Robolectric.buildActivity(ProductOrderActivity.class, order.getIntent()));
		TestHost.idleUntil(() -> TestHost.screenTexts(own).contains("代写春联"), 10000);
		own.findViewById(R.id.btn_order_pay).performClick();
		TestHost.idleUntil(() -> "不能预约自己的技能".equals(toast()), 10000);
		assertTrue(!own.isFinishing());
		MainActivity sellerMain = launch(MainActivity.class);
		sellerMain.findViewById(R.id.bottom_btn_order).performClick();
		TestHost.idleUntil(() -> sellerMain.findViewById(R.id.btn_order_sell) != null, 10000);
		sellerMain.findViewById(R.id.btn_order_sell).performClick();
		// The buyer has no nick, so the sell list shows the buyer's mobile.
		TestHost.idleUntil(() -> TestHost.screenTexts(sellerMain).contains("代写春联\n已下单\n￥40.00\nx3\n" + buyer + "\n"), 10000);
	}

	@Test
	public void theBadgesShowTheUnseenCountsOfThePollAndOpeningATabClearsItsBadge() throws Exception {
		SkillServer server = TestHost.start(TestHost.POSITION);
		String seller = newMember(true);
		String id = addSkill(seller, "上门理发");
		String buyer = newMember(false);
		// Two orders by the buyer and one review below give the badge counts 2 and 1 on the
		// seller's side.
		for (String count : new String[] { "1", "2" }) {
			TestHost.as(buyer, "c=order&a=add", "productid", id, "count", count);
		}
		server.review(Integer.parseInt(id), buyer, 1, "剪得很好");
		TestHost.signIn(seller, "123456");
		MainActivity main = launch(MainActivity.class);
		poll();
		View orders = main.findViewById(R.id.bottom_btn_unread_order);
		TestHost.idleUntil(() -> orders.getVisibility() == View.VISIBLE, 5000);
		assertEquals("2", text(main, R.id.bottom_text_unread_order));
		assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_btn_unread_user).getVisibility());
		assertEquals("1", text(main, R.id.bottom_text_unread_user));
		main.findViewById(R.id.bottom_btn_order).performClick();
		// Opening the order tab hides its badge at once, without a new poll.
		assertEquals(View.GONE, orders.getVisibility());
		TestHost.idleUntil(() -> main.findViewById(R.id.btn_order_sell) != null, 5000);
		main.findViewById(R.id.btn_order_sell).performClick();
		TestHost.idleUntil(() -> TestHost.screenTexts(main).contains("上门理发"), 10000);
		// A fresh poll after the sell list was seen keeps the order badge hidden, while the user
		// badge still reads 1.
		poll();
		TestHost.idleUntil(() -> true, 0);
		assertEquals(View.GONE, orders.getVisibility());
		assertEquals("1", text(main, R.id.bottom_text_unread_user));
		main.findViewById(R.id.bottom_btn_user).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.bottom_btn_unread_user).getVisibility());
	}

	/** What SkillApplication's timer runs every three minutes: ask c=push and broadcast the counts. */
	static void poll() {
		SkillApplication app = (SkillApplication) RuntimeEnvironment.getApplication();
		Message message = new Message();
		// getPushInfo runs on the calling thread; the handler only updates badges when the main
		// looper next idles.
		message.obj = app.getPushInfo();
		app.pushHandler.sendMessage(message);
	}

	/** The device's media scanner, which the system asks about a camera intent's output file: it knows the file. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Answers any call with EXTRA_STREAM set to a file Uri for the path passed as arg.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		/**
		 * Returning true lets the provider be created; the other operations hold no data.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** A finger moving left over a view, then lifted; the row's slide settles meanwhile. */
	static void swipe(View view, float fromX, float toX) {
		// Every event shares downTime t: moves come at t+10 and the lift at t+20. The loop sends
		// 11 moves, at 600, 550 and so on down to 100.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 20, 0));
		for (float x = fromX; x >= toX; x -= 50) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, 20, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 20, 0));
		// Half a second of looper time lets the row's slide animation settle, so scrollX is final
		// when checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}
}
