package com.milevel.skill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.milevel.member.ProductAddActivity;
import com.milevel.photopicker.PhotoPickerActivity;
import com.milevel.utils.HttpUtils;
import com.milevel.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PublishTest extends AppTest {

	/** A call to the backend replacement, as the app makes it. */
	static JSONObject api(String ca, String... kv) throws Exception {
		Map<String, String> q = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			q.put(kv[i], kv[i + 1]);
		}
		return HttpUtils.post("http://api.example/index.php?m=android&" + ca, q);
	}

	/** A newly registered member (password 123456), with a nick and avatar when asked. */
	static String newMember(boolean nickAndThumb) throws Exception {
		String mobile = String.format("139%08d", (int) (Math.random() * 1e8));
		api("a=sendsms", "mobile", mobile, "smstype", "register");
		String pwd = Utils.getMD5("123456");
		api("c=member&a=register", "mobile", mobile, "userpwd", pwd, "mobilecode", TestHost.start(TestHost.POSITION).smsCode(mobile));
		if (nickAndThumb) {
			api("c=member&a=nick", "mobile", mobile, "userpwd", pwd, "nick", "阿" + mobile.substring(7));
			Map<String, String> q = new HashMap<String, String>();
			q.put("mobile", mobile);
			q.put("userpwd", pwd);
			Map<String, File> files = new HashMap<String, File>();
			files.put("thumb", image("avatar.png"));
			HttpUtils.post("http://api.example/index.php?m=android&c=member&a=thumb", q, files);
		}
		return mobile;
	}

	/** A skill of the member, by the West Lake, through the server. */
	static String addSkill(String mobile, String title) throws Exception {
		return api("c=product&a=user_product_add", "mobile", mobile, "userpwd", Utils.getMD5("123456"), "title", title,
				"price", "40", "categoryid", "17", "content", "内容", "xnum", "30.2588", "ynum", "120.1516", "address", "北山街1号")
				.getString("id");
	}

	/** A small PNG under external storage (or the temp dir before the app runs). */
	static File image(String path) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), path);
		f.getParentFile().mkdirs();
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	/** The screen an activity started, launched as the system does. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T follow(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return launch(Robolectric.buildActivity(type, intent));
	}

	/** Hands a finished screen's result back to the screen that started it. */
	static void returnResult(Activity from, Activity to) {
		Intent started = shadowOf(from).getNextStartedActivityForResult().intent;
		shadowOf(from).receiveResult(started, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void publishIsRefusedWithoutNickOrAvatarAndTheListRowsSlideOpenToDelete() throws Exception {
		TestHost.start(TestHost.POSITION);
		String plain = newMember(false);
		TestHost.signIn(plain, "123456");
		MainActivity main = launch(MainActivity.class);
		main.findViewById(R.id.bottom_btn_publish).performClick();
		TestHost.idleUntil(() -> main.findViewById(R.id.btn_publish).getVisibility() == View.VISIBLE, 10000);
		main.findViewById(R.id.btn_publish).performClick();
		assertEquals("请先设置昵称跟上传图像之后在上传技能", toast());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void myListRowsSlideOpenAndDeleteAsks() throws Exception {
		TestHost.start(TestHost.POSITION);
		String mobile = newMember(true);
		addSkill(mobile, "修自行车");
		String second = addSkill(mobile, "陪练羽毛球");
		TestHost.signIn(mobile, "123456");
		MainActivity main = launch(MainActivity.class);
		main.findViewById(R.id.bottom_btn_publish).performClick();
		TestHost.idleUntil(() -> main.findViewById(R.id.list_product) instanceof com.milevel.glide.GlideListView, 10000);
		ListView list = (ListView) main.findViewById(R.id.list_product);
		TestHost.idleUntil(() -> list.getChildCount() == 2, 10000);
		View row = list.getChildAt(0);
		assertTrue(row instanceof com.milevel.glide.GlideListItem);
		assertEquals("陪练羽毛球", ((TextView) row.findViewById(R.id.product_title)).getText().toString());
		assertEquals("服务时间：9:00 - 18:00", ((TextView) row.findViewById(R.id.product_servicetime)).getText().toString());
		swipe(row, 600, 100);
		assertTrue(row.getScrollX() > 0);
		row.findViewById(R.id.btn_product_del).performClick();
		assertEquals(0, row.getScrollX());
		android.app.AlertDialog ask = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要删除这个技能吗？", shadowOf(ask).getMessage().toString());
		ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.idleUntil(() -> "删除成功".equals(toast()), 10000);
		assertEquals(1, list.getAdapter().getCount());
		JSONObject mine = api("c=product&a=user_product_list", "mobile", mobile, "userpwd", Utils.getMD5("123456"));
		assertEquals(1, mine.getJSONArray("list").length());
		assertEquals("修自行车", mine.getJSONArray("list").getJSONObject(0).getString("title"));
		assertEquals("error", api("c=product&a=detail", "id", second).getString("type"));
		main.findViewById(R.id.btn_publish).performClick();
		assertEquals(ProductAddActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void publishingASkillChecksEachFieldThenShowsItEverywhereWithItsPhotos() throws Exception {
		TestHost.start(TestHost.POSITION);
		String mobile = newMember(true);
		TestHost.signIn(mobile, "123456");
		image("DCIM/Camera/a.png");
		image("Pictures/b.png");
		MainActivity main = launch(MainActivity.class);
		main.findViewById(R.id.bottom_btn_publish).performClick();
		TestHost.idleUntil(() -> main.findViewById(R.id.btn_publish) != null && main.findViewById(R.id.btn_publish).getVisibility() == View.VISIBLE, 10000);
		main.findViewById(R.id.btn_publish).performClick();
		ProductAddActivity add = follow(main, ProductAddActivity.class);
		View save = add.findViewById(R.id.btn_product_save);
		String title = "湖边写生课" + mobile.substring(7);
		String[][] steps = { { "请输入技能描述标题", "edit_title", title }, { "请输入技能服务价格", "edit_price", "1.234" },
				{ "请输入技能服务价格", "edit_price", "88.5" }, { "请输入服务开始时间", "edit_start_time", "8:00" },
				{ "请输入服务结束时间", "edit_end_time", "17:30" } };
		((EditText) add.findViewById(R.id.edit_start_time)).setText("");
		((EditText) add.findViewById(R.id.edit_end_time)).setText("");
		for (String[] step : steps) {
			save.performClick();
			assertEquals(step[0], toast());
			((EditText) add.findViewById(add.getResources().getIdentifier(step[1], "id", add.getPackageName()))).setText(step[2]);
		}
		((EditText) add.findViewById(R.id.edit_unit)).setText("节");
		save.performClick();
		assertEquals("请选择技能分类", toast());

		add.findViewById(R.id.btn_select_category).performClick();
		SelectCategoryActivity category = follow(add, SelectCategoryActivity.class);
		ListView tops = (ListView) category.findViewById(R.id.list_category);
		TestHost.idleUntil(() -> tops.getChildCount() > 2, 10000);
		GridView children = (GridView) tops.getChildAt(1).findViewById(R.id.listview_item_gridview);
		assertEquals("运动健身", ((TextView) tops.getChildAt(1).findViewById(R.id.node_title)).getText().toString());
		TestHost.idleUntil(() -> children.getChildCount() == 3, 5000);
		children.getChildAt(1).performClick();
		assertTrue(category.isFinishing());
		returnResult(add, category);
		assertEquals("健身教练", ((TextView) add.findViewById(R.id.text_select_category)).getText().toString());
		save.performClick();
		assertEquals("请选择服务地点", toast());

		add.findViewById(R.id.btn_select_address).performClick();
		SelectAddressActivity place = follow(add, SelectAddressActivity.class);
		ListView places = (ListView) place.findViewById(R.id.list_address);
		TestHost.idleUntil(() -> places.getChildCount() > 2, 10000);
		assertEquals("断桥残雪", ((TextView) places.getChildAt(0).findViewById(R.id.address_title)).getText().toString());
		places.performItemClick(places.getChildAt(0), 0, 0);
		TestHost.idleUntil(() -> place.isFinishing(), 5000);
		returnResult(add, place);
		assertEquals("杭州市西湖区北山街1号 断桥残雪", ((TextView) add.findViewById(R.id.text_select_address)).getText().toString());
		save.performClick();
		assertEquals("请输入技能服务详情", toast());
		((EditText) add.findViewById(R.id.edit_content)).setText("带画板，教水彩。");

		add.findViewById(R.id.add_file_btn).performClick();
		PhotoPickerActivity picker = follow(add, PhotoPickerActivity.class);
		GridView photos = (GridView) picker.findViewById(R.id.photo_gridview);
		TestHost.idleUntil(() -> photos.getChildCount() == 3, 5000);
		photos.performItemClick(photos.getChildAt(1), 1, 1);
		photos.performItemClick(photos.getChildAt(2), 2, 2);
		assertEquals("完成(2/9)", ((TextView) picker.findViewById(R.id.commit)).getText().toString());
		picker.findViewById(R.id.commit).performClick();
		returnResult(add, picker);
		assertEquals(2, ((GridView) add.findViewById(R.id.thumbgridview)).getAdapter().getCount());
		save.performClick();
		TestHost.idleUntil(() -> add.isFinishing(), 10000);
		assertEquals("发布成功", toast());

		JSONObject found = api("c=product&a=search", "keyword", title).getJSONArray("list").getJSONObject(0);
		assertEquals("88.50", found.getString("price"));
		assertEquals("节", found.getString("unit"));
		assertEquals("8:00", found.getString("start_time"));
		assertEquals("17:30", found.getString("end_time"));
		assertEquals("健身教练", found.getString("nodename"));
		assertTrue(found.getString("thumb").contains("/uploads/"));
		assertEquals(2, api("c=product&a=detail", "id", found.getString("id")).getJSONArray("images").length());
		main.findViewById(R.id.bottom_btn_nearby).performClick();
		TestHost.idleUntil(() -> TestHost.screenTexts(main).contains(title), 10000);
		main.findViewById(R.id.bottom_btn_publish).performClick();
		TestHost.idleUntil(() -> main.findViewById(R.id.list_product) instanceof com.milevel.glide.GlideListView
				&& TestHost.screenTexts(main).contains(title), 10000);
	}

	/** A finger moving left over a view, then lifted; the row's slide settles meanwhile. */
	static void swipe(View view, float fromX, float toX) {
		long t = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, fromX, 20, 0));
		for (float x = fromX; x >= toX; x -= 50) {
			view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, x, 20, 0));
		}
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, toX, 20, 0));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
	}
}
