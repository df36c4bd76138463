/*
 * Drives the account screens end to end in Robolectric against the test host: login, registration,
 * password recovery, the member tab, the profile pages, settings, security and the booking note.
 * Each test starts signed out on a host started by TestHost.start, and then creates or signs in
 * its own member when it needs one. Results are checked both on screen and on the server through
 * the member detail API. Work that finishes later is polled with TestHost.idleUntil under a time
 * limit.
 */
package com.milevel.skill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import cn.jpush.im.android.api.JMessageClient;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.milevel.auth.QQLoginActivity;
import com.milevel.auth.WeChatLoginActivity;
import com.milevel.member.*;
import com.milevel.message.MessageListActivity;
import com.milevel.server.SkillServer;
import com.milevel.utils.Utils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account jobs: log in, register, forgotten password, me tab, profile, settings, security, booking note. */
public class AccountTest extends AppTest {
	/**
	 * The host handle, used to read the SMS code the server recorded for a mobile.
	 */
	private SkillServer server;

	@Before
	public void signedOut() throws Exception {
		server = TestHost.start(TestHost.POSITION);
		JMessageClient.resetStandIn();
		// Clearing the saved member and the static userMobile makes every test begin signed out.
		Utils.setAppSaveInfo(RuntimeEnvironment.getApplication(), "milevel_skill_member", "");
		MainActivity.userMobile = "";
		// the app's image cache folder, as a device has it (Robolectric's decodeFile makes a missing path a file)
		new File(Environment.getExternalStorageDirectory(), "com.milevel.skill").mkdirs();
	}

	/** A member registered for this test alone (password 123456), signed in on the device. */
	private String newMember() throws Exception {
		// Registers a new mobile on the server and signs it in with password 123456, so tests that
		// change a member do not affect each other.
		String mobile = TestHost.newMember();
		TestHost.signIn(mobile, "123456");
		return mobile;
	}

	static JSONObject detail(String mobile, String password) throws Exception {
		// The password is sent as its MD5, which is the form the app saves and sends.
		return TestHost.api("c=member&a=detail", "mobile", mobile, "userpwd", Utils.getMD5(password));
	}

	/** A key of the member's detail on the server ("" when the call fails). */
	static String field(String mobile, String key) {
		// Any failure yields "", so idleUntil conditions can keep polling until the server shows
		// the change.
		try {
			return detail(mobile, "123456").getJSONObject("user").getString(key);
		} catch (Exception e) {
			return "";
		}
	}

	static AppUserEntity saved() {
		// Reads the preferences again on each call, so it always reflects the latest write.
		return Utils.getAppUser(RuntimeEnvironment.getApplication());
	}

	private static View view(Activity screen) {
		return screen.getWindow().getDecorView();
	}

	private static View top(MainActivity main) {
		// The view of the fragment currently in content_main, which is the page the main screen
		// shows.
		return main.getSupportFragmentManager().findFragmentById(R.id.content_main).getView();
	}

	private static void click(View root, int id) throws InterruptedException {
		root.findViewById(id).performClick();
		// The condition is already true and the limit is 0, which gives the click's queued work a
		// chance to run before the next assertion.
		TestHost.idleUntil(() -> true, 0);
	}

	private static PopupWindow popup() {
		// The most recent PopupWindow, taken from the shadow application.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private MainActivity meTab() throws InterruptedException {
		MainActivity main = launch(MainActivity.class);
		click(view(main), R.id.bottom_btn_user);
		return main;
	}

	@Test
	public void loginRefusesBadInputThenSavesTheMemberAndOpensItsPage() throws Exception {
		MainActivity main = meTab();
		View login = top(main);
		// The checks run in order: a 10-digit mobile fails the format check, then an empty
		// password fails, then a wrong password gets the server's message.
		type(login, R.id.username, "1380000000");
		click(login, R.id.btn_login);
		waitToast(main.getString(R.string.error_format_mobile));
		type(login, R.id.username, "13800000001");
		click(login, R.id.btn_login);
		waitToast(main.getString(R.string.error_empty_password));
		type(login, R.id.userpwd, "654321");
		click(login, R.id.btn_login);
		waitToast("手机号或密码错误");
		type(login, R.id.userpwd, "123456");
		click(login, R.id.btn_login);
		// The login page is replaced only after the server accepts the login.
		TestHost.idleUntil(() -> top(main) != login, 10000);
		assertEquals("13800000001", saved().getMobile());
		// The password is saved as its MD5, not as plain text.
		assertEquals(Utils.getMD5("123456"), saved().getPassword());
		assertEquals("小杭", saved().getNick());
		assertEquals("小杭", text(top(main), R.id.text_member_username));


		// signed out again, the 订单 and 发布 tabs log in to their own page, which covers the pages under it
		for (int tab : new int[] {R.id.bottom_btn_order, R.id.bottom_btn_publish}) {
			// Clears the signed-in state before each tab, so each tab shows its own login page.
			Utils.setAppSaveInfo(main, "milevel_skill_member", "");
			MainActivity.userMobile = "";
			click(view(main), tab);
			View from = top(main);
			type(from, R.id.username, "13800000001");
			type(from, R.id.userpwd, "123456");
			click(from, R.id.btn_login);
			TestHost.idleUntil(() -> top(main) != from, 10000);
			Object page = main.getSupportFragmentManager().findFragmentById(R.id.content_main);
			// The order tab lands on OrderFragment after login, and the publish tab lands on
			// ProductFragment.
			assertEquals(tab == R.id.bottom_btn_order ? OrderFragment.class : ProductFragment.class, page.getClass());
			assertTrue(((ViewGroup) top(main)).getChildAt(0).isClickable());
		}

		// another tab tapped while the login is under way: its answer finds no login page and is dropped
		Utils.setAppSaveInfo(main, "milevel_skill_member", "");
		MainActivity.userMobile = "";
		click(view(main), R.id.bottom_btn_user);
		View left = top(main);
		type(left, R.id.username, "13800000001");
		type(left, R.id.userpwd, "123456");
		// No idle after this click, so the login request is still pending when another tab is
		// tapped.
		left.findViewById(R.id.btn_login).performClick();
		main.findViewById(R.id.bottom_btn_nearby).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		settle(500);
		// The nearby tab's page stays, which shows the late login answer did not replace it.
		assertEquals(HomeFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.content_main).getClass());
	}

	@Test
	public void registerSendsACodeChecksTheFormAndSignsTheMemberIn() throws Exception {
		MainActivity main = meTab();
		click(top(main), R.id.btn_register);
		View page = top(main);
		assertEquals("注册", text(page, R.id.head_title));
		type(page, R.id.edit_mobile, "13800000001");
		click(page, R.id.btn_sendsms);
		// The registered mobile is refused before any code is sent.
		waitToast("该手机号已注册");
		String mobile = TestHost.freshMobile();
		type(page, R.id.edit_mobile, mobile);
		click(page, R.id.btn_sendsms);
		// The countdown starts near 180 seconds, and the pattern allows 170 to 189 for time
		// already passed.
		assertTrue(text(page, R.id.btn_sendsms).matches("1[78]\\d秒后重新获取"));
		assertFalse(page.findViewById(R.id.btn_sendsms).isEnabled());
		// Waits until the server has recorded the code sent to that mobile.
		TestHost.idleUntil(() -> server.smsCode(mobile) != null, 10000);
		type(page, R.id.edit_userpwd, "abc123");
		type(page, R.id.edit_reuserpwd, "abc124");
		click(page, R.id.btn_register);
		waitToast("两次密码输入不一致");
		type(page, R.id.edit_reuserpwd, "abc123");
		// Picks a code that cannot match: 111111 if the real code is 000000, otherwise 000000.
		type(page, R.id.edit_mobilecode, "000000".equals(server.smsCode(mobile)) ? "111111" : "000000");
		click(page, R.id.btn_register);
		waitToast("手机验证码不正确");
		type(page, R.id.edit_mobilecode, server.smsCode(mobile));
		click(page, R.id.btn_register);
		TestHost.idleUntil(() -> top(main) != page, 10000);
		assertEquals(mobile, saved().getMobile());
		assertEquals(mobile, text(top(main), R.id.text_member_mobile));
		click(view(main), R.id.bottom_btn_user);
		// After registering, the me tab opens the member page, not the login page.
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof MemberFragment);
	}

	@Test
	public void forgetResetsThePasswordWithTheSmsCodeAndReturnsToLogin() throws Exception {
		String mobile = newMember();
		// The member exists on the server, but the device is signed out.
		Utils.setAppSaveInfo(RuntimeEnvironment.getApplication(), "milevel_skill_member", "");
		MainActivity main = meTab();
		click(top(main), R.id.btn_forget);
		View page = top(main);
		assertEquals("忘记密码", text(page, R.id.head_title));
		type(page, R.id.edit_mobile, TestHost.freshMobile());
		click(page, R.id.btn_sendsms);
		// An unregistered mobile is refused for recovery.
		waitToast("该手机号未注册");
		type(page, R.id.edit_mobile, mobile);
		click(page, R.id.btn_sendsms);
		TestHost.idleUntil(() -> server.smsCode(mobile) != null, 10000);
		type(page, R.id.edit_userpwd, "newpass");
		type(page, R.id.edit_reuserpwd, "newpass");
		click(page, R.id.btn_forget);
		// Submitting without the code gives the empty-code message before anything is sent.
		waitToast(main.getString(R.string.error_empty_mobilecode));
		type(page, R.id.edit_mobilecode, server.smsCode(mobile));
		click(page, R.id.btn_forget);
		waitToast(main.getString(R.string.success_modify_pwd));
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof LoginFragment);
		// The server now accepts the new password for that mobile.
		assertEquals("success", detail(mobile, "newpass").getString("type"));
	}

	@Test
	public void weChatIsNotInstalledAndQqSignInFails() throws Exception {
		MainActivity main = meTab();
		click(top(main), R.id.btn_auth_wechat);
		// The first auth button only shows a toast and starts no activity.
		assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		click(top(main), R.id.btn_auth_qq);
		QQLoginActivity qq = follow(main, QQLoginActivity.class);
		// QQLoginActivity finishes with the auth_failure toast.
		waitToast(main.getString(R.string.auth_failure));
		assertTrue(qq.isFinishing());
		ShadowToast.reset();
		// Launching WeChatLoginActivity directly also finishes at once with the same toast.
		assertTrue(launch(WeChatLoginActivity.class).isFinishing());
		assertEquals(main.getString(R.string.auth_failure), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void meTabShowsTheMemberTheCachedAvatarTheExtendCodeAndOpensEveryRow() throws Exception {
		TestHost.signIn("13800000001", "123456");
		String thumb = saved().getThumb();
		File cache = new File(Environment.getExternalStorageDirectory(), "com.milevel.skill");
		// Places the avatar under the name HttpUtils.cacheFile builds, MD5 of the URL plus its
		// extension, so the tab can show it from the cache.
		TestHost.image("com.milevel.skill/" + Utils.getMD5(thumb) + thumb.substring(thumb.lastIndexOf(".")));
		MainActivity main = meTab();
		View page = top(main);
		assertEquals("小杭", text(page, R.id.text_member_username));
		assertEquals("13800000001", text(page, R.id.text_member_mobile));
		assertNotNull(((ImageView) page.findViewById(R.id.img_userthumb)).getDrawable());
		TestHost.idleUntil(() -> page.findViewById(R.id.btn_member_extend).getVisibility() == View.VISIBLE, 10000);
		// Non-breaking spaces are turned into spaces before matching the code and user-count line.
		assertTrue(text(page, R.id.text_member_extend).replace('\u00a0', ' ').matches("推广码：880001 +用户数：\\d+"));
		Object[][] rows = { { R.id.btn_member_modify, ModifyActivity.class }, { R.id.btn_member_money, MoneyActivity.class },
				{ R.id.btn_member_notice, MessageListActivity.class }, { R.id.btn_member_assess, MyAssessActivity.class },
				{ R.id.btn_member_identification, IdcardActivity.class }, { R.id.btn_member_book, BookActivity.class },
				{ R.id.btn_member_setting, SettingActivity.class } };
		// Each row of the member page must start its matching activity.
		for (Object[] row : rows) {
			click(page, (Integer) row[0]);
			started(main, (Class<?>) row[1]);
		}
	}

	@Test
	public void profileSavesSexBirthdayNickAndSignature() throws Exception {
		String mobile = newMember();
		// The controller is kept so that pause and resume can later make the page reload its data.
		ActivityController<ModifyActivity> controller = Robolectric.buildActivity(ModifyActivity.class);
		ModifyActivity modify = launch(controller);
		View page = view(modify);
		click(page, R.id.btn_modify_sex);
		View popup = popup().getContentView();
		// Picking the radio button saves the choice and closes the popup, and the server then
		// holds 女.
		click(popup, R.id.radioWoman);
		TestHost.idleUntil(() -> !popup().isShowing(), 10000);
		assertEquals("女", text(page, R.id.text_member_sex));
		assertEquals("女", field(mobile, "sex"));

		click(page, R.id.btn_modify_birthday);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months count from 0 here, so month 4 is May and the page shows 1990-05-06.
		picker.updateDate(1990, 4, 6);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		TestHost.idleUntil(() -> true, 0);
		assertEquals("1990-05-06", text(page, R.id.text_member_birthday));
		// The birthday reaches the server later, so it is polled.
		TestHost.idleUntil(() -> "1990-05-06".equals(field(mobile, "birthday")), 10000);

		click(page, R.id.btn_modify_nick);
		ModifyNickActivity nick = follow(modify, ModifyNickActivity.class);
		// A nick of only whitespace counts as empty.
		type(view(nick), R.id.edit_text_nick, " ");
		click(view(nick), R.id.btn_list);
		waitToast("昵称不能为空");
		type(view(nick), R.id.edit_text_nick, "阿杰");
		click(view(nick), R.id.btn_list);
		TestHost.idleUntil(nick::isFinishing, 10000);
		assertEquals("阿杰", saved().getNick());
		// Pausing and resuming makes the profile page reread the saved nick.
		controller.pause().resume();
		assertEquals("阿杰", text(page, R.id.text_member_username));

		// Sets an old signature on the server so the page has something to load.
		TestHost.api("c=member&a=sign", "mobile", mobile, "userpwd", Utils.getMD5("123456"), "sign", "旧签名");
		click(page, R.id.btn_modify_sign);
		ModifySignActivity sign = follow(modify, ModifySignActivity.class);
		View signPage = view(sign);
		EditText edit = (EditText) signPage.findViewById(R.id.edit_text_sign);
		TestHost.idleUntil(() -> "旧签名".equals(edit.getText().toString()), 10000);
		// The counter shows the characters left: 30 minus the 3 of 旧签名 gives 27.
		assertEquals("27 ", text(signPage, R.id.textView_show));
		for (int i = 0; i < 28; i++) {
			edit.getText().insert(edit.getSelectionEnd(), i < 10 ? "乐" : "a");
		}
		// Inserting 28 more characters would give 31, so the field holds at most 30.
		assertEquals(30, edit.getText().length());
		edit.setText("每天都开心");
		// The 5 characters of 每天都开心 leave 25.
		assertEquals("25 ", text(signPage, R.id.textView_show));
		click(signPage, R.id.btn_list);
		TestHost.idleUntil(sign::isFinishing, 10000);
		assertEquals("每天都开心", field(mobile, "signature"));
	}

	@Test
	public void avatarUploadsThePickedPhotoAndQrcodeAndMobileRowsOpen() throws Exception {
		String mobile = newMember();
		ActivityController<ModifyActivity> controller = Robolectric.buildActivity(ModifyActivity.class);
		ModifyActivity modify = launch(controller);
		View page = view(modify);
		click(page, R.id.btn_thumb);
		Intent pick = shadowOf(modify).getNextStartedActivityForResult().intent;
		File photo = TestHost.image("DCIM/me.png");
		ArrayList<String> result = new ArrayList<String>();
		result.add(photo.getPath());
		// Returns the photo path under picker_result, as a picker result would.
		shadowOf(modify).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("picker_result", result));
		MemberThumbActivity thumb = follow(modify, MemberThumbActivity.class);
		assertNotNull(((ImageView) thumb.findViewById(R.id.img_thumb)).getDrawable());
		click(view(thumb), R.id.btn_savethumb);
		TestHost.idleUntil(thumb::isFinishing, 10000);
		String url = saved().getThumb();
		assertEquals(url, field(mobile, "thumb"));
		// The uploaded image is cached under the MD5 of its new URL with .png.
		assertTrue(new File(thumb.appfilecache, Utils.getMD5(url) + ".png").exists());
		controller.pause().resume();
		ImageView avatar = (ImageView) page.findViewById(R.id.img_userthumb);
		// After resume the avatar loads again and is waited for until it is a bitmap.
		TestHost.idleUntil(() -> avatar.getDrawable() instanceof BitmapDrawable, 10000);
		Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
		// The corner pixel of the shown avatar must be the opaque colour 0xff3366cc.
		assertEquals(0xff3366cc, shown.getPixel(0, 0));

		click(page, R.id.btn_modify_qrcode);
		MemberQrcodeActivity qrcode = follow(modify, MemberQrcodeActivity.class);
		Bitmap code = ((BitmapDrawable) ((ImageView) qrcode.findViewById(R.id.img_myqrcode)).getDrawable()).getBitmap();
		int[] pixels = new int[code.getWidth() * code.getHeight()];
		code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels);
		// ZXing decodes the displayed QR bitmap, and it must contain the member's mobile.
		assertEquals(mobile, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());

		click(page, R.id.btn_modify_mobile);
		assertEquals("修改手机号", text(view(follow(modify, ModifyMobileActivity.class)), R.id.head_title));
	}

	@Test
	public void settingOpensAboutSecurityAndHelpAndLogsOut() throws Exception {
		newMember();
		SettingActivity setting = launch(SettingActivity.class);
		View page = view(setting);
		click(page, R.id.btn_setting_about);
		assertEquals("技能 1.0", text(view(follow(setting, AboutActivity.class)), R.id.text_version));

		click(page, R.id.btn_setting_security);
		assertEquals("账户安全", text(view(follow(setting, SecurityActivity.class)), R.id.head_title));

		click(page, R.id.btn_setting_help);
		WebView web = (WebView) follow(setting, NetworkActivity.class).findViewById(R.id.webView);
		// The help row loads the help page into the WebView.
		assertEquals("http://api.example/index.php?m=wap&c=apphelp", shadowOf(web).getLastLoadedUrl());
		ConnectivityManager network = (ConnectivityManager) setting.getSystemService(Activity.CONNECTIVITY_SERVICE);
		// With no active network, the page shows the network error text instead.
		shadowOf(network).setActiveNetworkInfo(null);
		NetworkActivity offline = launch(NetworkActivity.class);
		assertTrue(TestHost.screenTexts(offline).contains(setting.getString(R.string.error_role_network)));

		// Logging out clears the saved member and the messaging user, then returns to
		// MainActivity.
		click(page, R.id.btn_loginout);
		assertTrue(setting.isFinishing());
		assertEquals("", Utils.getAppSaveInfo(setting, "milevel_skill_member"));
		assertNull(JMessageClient.getMyInfo());
		MainActivity main = follow(setting, MainActivity.class);
		click(view(main), R.id.bottom_btn_order);
		// The order tab now needs a login again.
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof LoginFragment);
	}

	@Test
	public void securityChangesTheLoginPasswordAndSetsThenResetsThePayPassword() throws Exception {
		String mobile = newMember();
		SecurityActivity security = launch(SecurityActivity.class);
		View rows = view(security);
		click(rows, R.id.btn_setting_loginpwd);
		PopupWindow popup = popup();
		type(popup.getContentView(), R.id.edit_text_pwd, "000000");
		click(popup.getContentView(), R.id.btn_loginpwd);
		// The wrong current password is refused, and the popup stays open for another try.
		assertEquals("密码输入错误", ShadowToast.getTextOfLatestToast());
		type(popup.getContentView(), R.id.edit_text_pwd, "123456");
		click(popup.getContentView(), R.id.btn_loginpwd);
		SecurityLoginPwdActivity login = follow(security, SecurityLoginPwdActivity.class);
		View page = view(login);
		type(page, R.id.edit_text_pwd, "pass88");
		type(page, R.id.edit_text_repwd, "pass89");
		click(page, R.id.btn_newpwd_submit);
		// Mismatched new passwords are refused.
		assertEquals(login.getString(R.string.error_equal_password), ShadowToast.getTextOfLatestToast());
		type(page, R.id.edit_text_repwd, "pass88");
		click(page, R.id.btn_newpwd_submit);
		TestHost.idleUntil(login::isFinishing, 10000);
		// The new login password is saved as its MD5, and the server accepts it.
		assertEquals(Utils.getMD5("pass88"), saved().getPassword());
		assertEquals("success", detail(mobile, "pass88").getString("type"));

		// back on the security screen, the pay password row takes the new login password
		click(rows, R.id.btn_setting_paypwd);
		// Uses the same popup variable as before and enters the new login password.
		type(popup.getContentView(), R.id.edit_text_pwd, "pass88");
		click(popup.getContentView(), R.id.btn_loginpwd);
		SecurityPayPwdActivity pay = follow(security, SecurityPayPwdActivity.class);
		page = view(pay);
		// With no pay password set yet, the old-password row is hidden.
		assertEquals(View.GONE, page.findViewById(R.id.view_paypwd_oldpwd).getVisibility());
		type(page, R.id.pwd_newpwd, "12345");
		click(page, R.id.btn_newpwd_submit);
		// A 5-digit pay password is refused with the new-password hint.
		assertEquals(pay.getString(R.string.member_security_paypwd_tpis_newpwd), ShadowToast.getTextOfLatestToast());
		type(page, R.id.pwd_newpwd, "123456");
		type(page, R.id.pwd_renewpwd, "123456");
		click(page, R.id.btn_newpwd_submit);
		TestHost.idleUntil(pay::isFinishing, 10000);

		SecurityActivity reopened = launch(SecurityActivity.class);
		// Once a pay password is set, the row text changes to reset, which is loaded from the
		// server.
		TestHost.idleUntil(() -> "重置支付密码".equals(text(view(reopened), R.id.text_setting_paypwd)), 10000);
		SecurityPayPwdActivity reset = launch(SecurityPayPwdActivity.class);
		View again = view(reset);
		// The old-password row appears once the server reports that a pay password exists.
		TestHost.idleUntil(() -> again.findViewById(R.id.view_paypwd_oldpwd).getVisibility() == View.VISIBLE, 10000);
		type(again, R.id.pwd_oldpwd, "000000");
		type(again, R.id.pwd_newpwd, "654321");
		type(again, R.id.pwd_renewpwd, "654321");
		click(again, R.id.btn_newpwd_submit);
		// A wrong old pay password is refused by the server.
		waitToast("原支付密码不正确");
		type(again, R.id.pwd_oldpwd, "123456");
		click(again, R.id.btn_newpwd_submit);
		TestHost.idleUntil(reset::isFinishing, 10000);
	}

	@Test
	public void bookingNoteLoadsAndSaves() throws Exception {
		newMember();
		BookActivity book = launch(BookActivity.class);
		View page = view(book);
		// The empty note shows the hint text.
		assertEquals(book.getString(R.string.member_book_content_hint), ((EditText) page.findViewById(R.id.edit_content)).getHint().toString());
		type(page, R.id.edit_content, "工作日晚上可约");
		click(page, R.id.btn_book_save);
		TestHost.idleUntil(book::isFinishing, 10000);
		View reopened = view(launch(BookActivity.class));
		// A new BookActivity loads the saved note from the server.
		TestHost.idleUntil(() -> "工作日晚上可约".equals(text(reopened, R.id.edit_content)), 10000);
	}
}
