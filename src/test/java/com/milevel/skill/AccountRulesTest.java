/*
 * Checks the account input rules, the encrypted saved-member round trip and the countdown button
 * directly, without going through screens. The saved-member test writes through setAppSaveInfo and
 * reads back through getAppUser, as the app does.
 */
package com.milevel.skill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.milevel.utils.DesUtils;
import com.milevel.utils.TimeButton;
import com.milevel.utils.Utils;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules under the account jobs: input checks, the saved member and the send-code button. */
public class AccountRulesTest extends AppTest {
	@Before
	public void device() throws Exception {
		// TestHost.start runs before every test here.
		TestHost.start(TestHost.POSITION);
	}

	@Test
	public void mobileAmountAndMd5Checks() {
		assertTrue(Utils.isMobile("13800000001"));
		// Each rejected value breaks one rule: too short, too long, a leading 2, a letter, or a
		// leading space.
		for (String bad : new String[] { null, "", "1380000000", "138000000011", "23800000001", "1380000000a", " 13800000001" }) {
			assertFalse(bad, Utils.isMobile(bad));
		}
		for (String good : new String[] { "1", "0.5", "0.01", "12.30", "300" }) {
			assertTrue(good, Utils.isUDecmal(good));
		}
		// The rejected amounts cover zero, a negative, three decimals, a leading zero, a missing
		// integer or fraction part, and letters.
		for (String bad : new String[] { null, "", "0", "0.00", "-1", "1.234", "01", "1.", ".5", "abc" }) {
			assertFalse(bad, Utils.isUDecmal(bad));
		}
		assertEquals("e10adc3949ba59abbe56e057f20f883e", Utils.getMD5("123456"));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Utils.getMD5(""));
		assertEquals("699143b15a4fb272389722ad632724aa", Utils.getMD5("技能"));
	}

	@Test
	public void savedMemberRoundTripsThroughDesWithTheDeviceKey() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Takes the key from getAppUser so it is the same per-device key the app uses.
		String key = Utils.getAppUser(app).getDeskey();
		assertEquals(8, key.length());
		// The nick and thumb contain "&" and "=" to show that splitting on the field markers keeps
		// them whole.
		String info = "mobile=13800000001&userpwd=" + Utils.getMD5("123456") + "&nick=小&杭=1&thumb=http://h/u?a=1&b=2.png";
		String saved = DesUtils.encrypt(info, key);
		assertFalse(saved.contains("13800000001"));
		assertEquals(info, DesUtils.decrypt(saved, key));
		Utils.setAppSaveInfo(app, "milevel_skill_member", saved);
		AppUserEntity user = Utils.getAppUser(app);
		assertEquals("13800000001", user.getMobile());
		assertEquals(Utils.getMD5("123456"), user.getPassword());
		assertEquals("小&杭=1", user.getNick());
		assertEquals("http://h/u?a=1&b=2.png", user.getThumb());
		// Data encrypted with another key either fails to decrypt or yields text without the
		// marker, and both cases leave the mobile null.
		Utils.setAppSaveInfo(app, "milevel_skill_member", DesUtils.encrypt(info, "otherkey"));
		assertNull(Utils.getAppUser(app).getMobile());
	}

	@Test
	public void timeButtonCountsDownAndResets() {
		Activity activity = launch(Activity.class);
		TimeButton button = new TimeButton(activity);
		int[] clicks = { 0 };
		button.setOnClickListener(v -> clicks[0]++);
		// A length of 3000 ms makes the counts 3 and then 2, and the background resource is set
		// when the countdown ends.
		button.setTextAfter("秒后重新获取").setTextBefore("点击获取验证码").setLenght(3000).setEndResId(R.layout.button_sendsms);
		assertEquals("点击获取验证码", button.getText().toString());
		button.performClick();
		assertEquals(1, clicks[0]);
		assertFalse(button.isEnabled());
		// Just after the click 3000 ms are left, which shows 3.
		assertEquals("3秒后重新获取", button.getText().toString());
		// One second later 2000 ms are left, which shows 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("2秒后重新获取", button.getText().toString());
		// reset ends the countdown early, enables the button again and restores the before-text.
		button.reset();
		assertTrue(button.isEnabled());
		assertEquals("点击获取验证码", button.getText().toString());
		button.performClick();
		// Three seconds covers a whole new countdown, so finish has run on its own by this point.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(button.isEnabled());
		assertEquals("点击获取验证码", button.getText().toString());
		// The listener ran once per click, and the reset did not call it.
		assertEquals(2, clicks[0]);
	}

}
