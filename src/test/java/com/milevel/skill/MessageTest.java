/*
 * Robolectric tests of the app's instant-messaging side, driven through the JMessageClient API
 * that the app uses. The IM session is global to the process, so the @Before and @After methods
 * log out, reset the client and clear the fixed clock. The imUser and send helpers switch that
 * session to other users, which is why tests log back in as the member before launching a screen.
 * The tests cover IM sign-in and registration, pushing the nick and avatar, error toasts, the
 * conversation list, live chat, the notification tap and the time labels of TimeFormat.
 */
package com.milevel.skill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.Configs;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;

import com.milevel.member.ModifyNickActivity;
import com.milevel.server.SkillServer;
import com.milevel.message.HandleResponseCode;
import com.milevel.message.MessageListActivity;
import com.milevel.message.MessageViewActivity;
import com.milevel.message.TimeFormat;
import com.milevel.utils.HttpUtils;
import com.milevel.utils.Utils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MessageTest extends AppTest {
	/**
	 * One password shared by every skill_ IM account the helpers create.
	 */
	private static final String PWD = "IM_PASSWORD_PLACEHOLDER";
	/**
	 * Member mobiles; their IM user names are these with the "skill_" prefix.
	 */
	private static final String ME = "13800000001", SELLER = "13800000004";

	@Before
	public void device() throws Exception {
		TestHost.start(TestHost.POSITION);
		// Starts each test with no IM session, so one test's sign-in cannot leak into the next.
		JMessageClient.logout();
	}

	@After
	public void clearIm() {
		JMessageClient.resetStandIn();
		// Clearing the fixed clock lets later tests format times against the real time again.
		Configs.nowForTests = null;
	}

	/** Another device: registers skill_<mobile> (when new), signs in, sets the nick. */
	private static void imUser(String mobile, String nick) {
		// The registration result is not checked, so the same mobile can be passed again in a
		// later call and the helper goes on to the login.
		JMessageClient.register("skill_" + mobile, PWD, null);
		JMessageClient.login("skill_" + mobile, PWD, null);
		// The nick is set on the signed-in user's info object and only then pushed with
		// updateMyInfo.
		UserInfo info = JMessageClient.getMyInfo();
		info.setNickname(nick);
		JMessageClient.updateMyInfo(UserInfo.Field.nickname, info, null);
	}

	private static void send(String from, String to, String text) {
		// Logging in as the sender replaces the current IM session; callers log back in as the
		// receiver afterwards.
		JMessageClient.login("skill_" + from, PWD, null);
		JMessageClient.sendMessage(JMessageClient.createSingleTextMessage("skill_" + to, text));
	}

	private static File cachedThumb() {
		String thumb = Utils.getAppUser(RuntimeEnvironment.getApplication()).getThumb();
		// The path is <external storage>/com.milevel.skill/<MD5 of the thumb URL><extension>; for
		// a thumb ending in "a.jpg" the name is the MD5 followed by ".jpg". The thumb must contain
		// a dot, or substring(-1) throws.
		return new File(new File(Environment.getExternalStorageDirectory(), "com.milevel.skill"),
				Utils.getMD5(thumb) + thumb.substring(thumb.lastIndexOf(".")));
	}

	@Test
	public void screensSignTheMemberInToImRegisteringFirstAndPushNickAndAvatar() throws Exception {
		TestHost.signIn("13800000003", "123456");
		launch(MainActivity.class);
		// The first member is expected to reach IM with the nick from their app profile.
		TestHost.idleUntil(() -> JMessageClient.getMyInfo() != null && "西湖阿美".equals(JMessageClient.getMyInfo().getNickname()), 10000);
		assertEquals("skill_13800000003", JMessageClient.getMyInfo().getUserName());

		JMessageClient.logout();
		TestHost.signIn(ME, "123456");
		String thumb = Utils.getAppUser(RuntimeEnvironment.getApplication()).getThumb();
		// The avatar is downloaded into the cache folder first, so the avatar the list screen
		// pushes is expected to be that cached file's path.
		HttpUtils.getImageURI(thumb, cachedThumb().getParentFile());
		launch(MessageListActivity.class);
		TestHost.idleUntil(() -> JMessageClient.getMyInfo() != null && JMessageClient.getMyInfo().getAvatar() != null, 10000);
		assertEquals("skill_" + ME, JMessageClient.getMyInfo().getUserName());
		assertEquals("小杭", JMessageClient.getMyInfo().getNickname());
		assertEquals(cachedThumb().getAbsolutePath(), JMessageClient.getMyInfo().getAvatar());
	}

	@Test
	public void imErrorsToastTheirTexts() throws Exception {
		TestHost.signIn(ME, "123456");
		// With the cached avatar deleted, the list screen's IM setup is expected to end in the
		// 800002 error toast.
		cachedThumb().delete();
		Activity list = launch(MessageListActivity.class);
		TestHost.idleUntil(() -> list.getString(R.string.server_800002).equals(ShadowToast.getTextOfLatestToast()), 10000);

		// a skill's seller who never used IM: the message can't be sent
		Intent intent = new Intent(list, MessageViewActivity.class).putExtra("friendmobile", "13800000002").putExtra("friendnick", "x");
		// The chat is built with the friend's mobile and nick as extras, the same extras the other
		// screens put on the chat intent.
		MessageViewActivity chat = launch(Robolectric.buildActivity(MessageViewActivity.class, intent));
		type(chat, R.id.text_sendmessage, "在吗");
		chat.findViewById(R.id.chat_btn_send).performClick();
		TestHost.idleUntil(() -> chat.getString(R.string.server_801003).equals(ShadowToast.getTextOfLatestToast()), 5000);

		// A code with no text of its own falls back to the generic failure text with the code
		// appended.
		HandleResponseCode.onHandle(chat, 123, false);
		assertEquals("操作失败，错误码：123", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void registeringInTheAppLetsTheMemberSignInToIm() throws Exception {
		final String mobile = "13908000001";
		SkillServer server = TestHost.start(TestHost.POSITION);
		FragmentActivity main = launch(MainActivity.class);
		main.findViewById(R.id.bottom_btn_user).performClick();
		TestHost.idleUntil(() -> true, 0);
		main.findViewById(R.id.btn_register).performClick();
		TestHost.idleUntil(() -> true, 0);
		// The registration form lives in the fragment inside content_main, so its fields are
		// looked up in that fragment's view.
		View form = main.getSupportFragmentManager().findFragmentById(R.id.content_main).getView();
		type(form, R.id.edit_mobile, mobile);
		form.findViewById(R.id.btn_sendsms).performClick();
		// The code is null until the host has handled the SMS request, so the test waits for it
		// before typing.
		TestHost.idleUntil(() -> server.smsCode(mobile) != null, 10000);
		type(form, R.id.edit_mobilecode, server.smsCode(mobile));
		type(form, R.id.edit_userpwd, "654321");
		type(form, R.id.edit_reuserpwd, "654321");
		form.findViewById(R.id.btn_register).performClick();
		// Registering in the app should leave IM signed in as skill_<mobile>.
		TestHost.idleUntil(() -> JMessageClient.getMyInfo() != null, 10000);
		assertEquals("skill_" + mobile, JMessageClient.getMyInfo().getUserName());
	}

	@Test
	public void aSavedNickReachesIm() throws Exception {
		String mobile = "13908000002";
		Map<String, String> query = new HashMap<String, String>();
		query.put("mobile", mobile);
		query.put("smstype", "register");
		// The member is registered straight through HTTP, as the app does it: the SMS request
		// first, then register with that code and the password as its MD5.
		HttpUtils.post("http://service.example/index.php?m=android&a=sendsms", query);
		query.put("mobilecode", TestHost.start(TestHost.POSITION).smsCode(mobile));
		query.put("userpwd", Utils.getMD5("123456"));
		HttpUtils.post("http://service.example/index.php?m=android&c=member&a=register", query);
		TestHost.signIn(mobile, "123456");
		// The IM nick starts out equal to the mobile, so the later match can only come from the
		// nick saved on the screen.
		imUser(mobile, mobile);
		Activity modify = launch(ModifyNickActivity.class);
		type(modify, R.id.edit_text_nick, "湖边小马");
		modify.findViewById(R.id.btn_list).performClick();
		TestHost.idleUntil(() -> "湖边小马".equals(JMessageClient.getMyInfo().getNickname()), 10000);
		// After saving, the nick screen finishes itself.
		assertTrue(modify.isFinishing());
	}

	@Test
	public void messageListShowsConversationsAndOpensTheChat() throws Exception {
		imUser("13800000002", null);
		TestHost.signIn("13800000002", "123456");
		Activity empty = launch(MessageListActivity.class);
		TestHost.idleUntil(() -> JMessageClient.getMyInfo() != null, 5000);
		// A member with no conversations sees the empty-list text.
		assertTrue(TestHost.screenTexts(empty).contains(empty.getString(R.string.member_message_empty)));

		imUser(ME, "小杭");
		imUser(SELLER, "老张师傅");
		send(SELLER, ME, "你好");
		send(SELLER, ME, "明天有空吗");
		// SELLER is still signed in after sending, so the test logs out and lets the list screen
		// sign ME in itself.
		JMessageClient.logout();
		TestHost.signIn(ME, "123456");
		MessageListActivity list = launch(MessageListActivity.class);
		ListView rows = (ListView) list.findViewById(R.id.list_message);
		// Both messages belong to one conversation, so there should be exactly one row.
		TestHost.idleUntil(() -> rows.getChildCount() == 1, 5000);
		Conversation conversation = JMessageClient.getConversationList().get(0);
		String texts = TestHost.screenTexts(list);
		// The row reads title, nick, time label, last message and unread count (2 for two
		// messages). The label is computed with the same TimeFormat from the conversation's last
		// date, so the test does not depend on the clock.
		assertTrue(texts, texts.contains("我的消息\n老张师傅\n" + new TimeFormat(list, conversation.getLastMsgDate()).getTime() + "\n明天有空吗\n2\n"));
		// The messages were sent today, so the list label is a time-of-day word, a space, then
		// HH:mm.
		assertTrue(texts.matches("(?s).*(凌晨|上午|下午|晚上) \\d\\d:\\d\\d.*"));

		rows.performItemClick(rows.getChildAt(0), 0, 0);
		// started() returns the intent the tap launched, which must carry the seller's mobile and
		// nick.
		Intent chat = started(list, MessageViewActivity.class);
		assertEquals(SELLER, chat.getStringExtra("friendmobile"));
		assertEquals("老张师傅", chat.getStringExtra("friendnick"));
	}

	@Test
	public void contactOpensTheChatWithBothSidesLiveMessagesAndNoUnread() throws Exception {
		imUser(ME, "小杭");
		imUser(SELLER, "老张师傅");
		send(SELLER, ME, "在吗");
		JMessageClient.logout();
		TestHost.signIn(ME, "123456");
		// "contact" on the seller's skill
		ProductViewActivity detail = launch(Robolectric.buildActivity(ProductViewActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ProductViewActivity.class).putExtra("infoid", "8")));
		// Waits until the detail of product 8 has loaded before tapping contact, so the button has
		// a seller to use.
		TestHost.idleUntil(() -> TestHost.screenTexts(detail).contains("跑腿代买"), 5000);
		detail.findViewById(R.id.btn_product_link).performClick();
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(SELLER, intent.getStringExtra("friendmobile"));
		// The intent from the contact button is used as is to open the chat.
		MessageViewActivity chat = launch(Robolectric.buildActivity(MessageViewActivity.class, intent));
		ListView rows = (ListView) chat.findViewById(R.id.chat_view);
		TestHost.idleUntil(() -> rows.getChildCount() == 1, 5000);
		assertEquals("老张师傅", text(chat, R.id.head_title));
		// Opening the chat marks the earlier message as read.
		assertEquals(0, JMessageClient.getSingleConversation("skill_" + SELLER).getUnReadMsgCnt());
		assertRow(rows, 0, "在吗", Gravity.LEFT);
		// Chat rows show the time label without the space that the list label has.
		assertTrue(text(rows.getChildAt(0), R.id.chat_sendtime)
				.matches("(凌晨|上午|下午|晚上)\\d\\d:\\d\\d"));

		type(chat, R.id.text_sendmessage, "在的");
		chat.findViewById(R.id.chat_btn_send).performClick();
		TestHost.idleUntil(() -> rows.getChildCount() == 2, 5000);
		assertRow(rows, 1, "在的", Gravity.RIGHT);
		// The input box is cleared after a send.
		assertEquals("", text(chat, R.id.text_sendmessage));

		send(SELLER, ME, "明天见");
		// send signs IM in as SELLER, so ME signs back in; the open chat then gets the message
		// live and keeps the unread count at 0.
		JMessageClient.login("skill_" + ME, PWD, null);
		TestHost.idleUntil(() -> rows.getChildCount() == 3, 5000);
		assertRow(rows, 2, "明天见", Gravity.LEFT);
		assertEquals(0, JMessageClient.getSingleConversation("skill_" + SELLER).getUnReadMsgCnt());
	}

	private static void assertRow(ListView rows, int index, String text, int side) {
		TextView content = (TextView) rows.getChildAt(index).findViewById(R.id.chat_content);
		assertEquals(text, content.getText().toString());
		// Only the horizontal bits of the parent's gravity are compared, so LEFT|CENTER_VERTICAL
		// still counts as LEFT: incoming rows are LEFT and own rows are RIGHT.
		assertEquals(side, ((LinearLayout) content.getParent()).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
	}

	@Test
	public void tappingAMessageNotificationOpensThatChat() throws Exception {
		imUser(ME, "小杭");
		imUser(SELLER, "老张师傅");
		send(SELLER, ME, "你好");
		JMessageClient.login("skill_" + ME, PWD, null);
		Message received = JMessageClient.getSingleConversation("skill_" + SELLER).getLatestMessage();
		// Taps a notification for the seller's latest message.
		JMessageClient.simulateNotificationClick(received);
		TestHost.idleUntil(() -> true, 0);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MessageViewActivity.class.getName(), intent.getComponent().getClassName());
		// The chat is started from the application context rather than an activity, which Android
		// only allows with FLAG_ACTIVITY_NEW_TASK.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals(SELLER, intent.getStringExtra("friendmobile"));
		assertEquals("老张师傅", intent.getStringExtra("friendnick"));
		// The member is signed in before the chat opens from that intent, so it can load the
		// conversation.
		TestHost.signIn(ME, "123456");
		MessageViewActivity chat = launch(Robolectric.buildActivity(MessageViewActivity.class, intent));
		TestHost.idleUntil(() -> ((ListView) chat.findViewById(R.id.chat_view)).getChildCount() == 1, 5000);
	}

	@SuppressWarnings("deprecation")
	@Test
	public void timeLabels() {
		Context context = RuntimeEnvironment.getApplication();
		// The deprecated Date constructor counts years from 1900 and months from 0; fixing "now"
		// makes every label below deterministic.
		Configs.nowForTests = new Date(125, 2, 1, 10, 0).getTime(); // Saturday 2025-03-01 10:00
		// Each case holds "year,month,day,hour,minute" in that same form, the short label from
		// getTime and the detailed one from getDetailTime. They run from the same day (by
		// time-of-day word) to the previous day, earlier in the week (weekday name), older in the
		// same year (month and day) and an earlier year (full date).
		String[][] cases = {
			{ "125,2,1,3,5", "凌晨 03:05", "凌晨03:05" }, { "125,2,1,9,0", "上午 09:00", "上午09:00" },
			{ "125,2,1,13,30", "下午 13:30", "下午13:30" }, { "125,2,1,20,0", "晚上 20:00", "晚上20:00" },
			{ "125,1,28,20,0", "昨天", "昨天 晚上20:00" }, { "125,1,26,8,0", "星期三", "2月26日 上午08:00" },
			{ "125,0,29,10,0", "1月29日", "1月29日 上午10:00" }, { "125,1,22,10,0", "2月22日", "2月22日 上午10:00" },
			{ "124,2,1,10,0", "2024-03-01 10:00", "2024年03月01日 上午10:00" },
			{ "124,11,31,19,0", "2024-12-31 19:00", "2024年12月31日 晚上19:00" },
		};
		for (String[] c : cases) {
			String[] f = c[0].split(",");
			long t = new Date(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4])).getTime();
			// The raw case string is the assertion message, so a failure names its case.
			assertEquals(c[0], c[1], new TimeFormat(context, t).getTime());
			assertEquals(c[0], c[2], new TimeFormat(context, t).getDetailTime());
		}
	}
}
