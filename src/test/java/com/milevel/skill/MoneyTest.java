/*
 * Robolectric tests of the wallet, the withdrawal, the deposit, the identity check and the reviews
 * list. Each test makes a fresh member on the test host through member() and call(), which go
 * straight to the server, then signs in and launches the screens. Results are checked both on
 * screen and in the server-side balance read back through user(). PayTask's paid answer is a
 * global switch, so the top-up test turns it off again in a finally block.
 */
package com.milevel.skill;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.milevel.member.AccountBindActivity;
import com.milevel.member.CaseAlipayActivity;
import com.milevel.member.IdcardActivity;
import com.milevel.member.MemberCaseActivity;
import com.milevel.member.MemberCashActivity;
import com.milevel.member.MemberPaymentActivity;
import com.milevel.member.MoneyActivity;
import com.milevel.member.MyAssessActivity;
import com.milevel.photopicker.PhotoPickerActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The wallet, the identity check and my reviews, as a signed-in member uses them. */
public class MoneyTest extends AppTest {
	/** The answer of a paid top-up, which a test alone may hand to the server. */
	static final String PAID = "resultStatus={9000};memo={};result={}";

	/** A new member (password 123456) with that money, verified or not. */
	static String member(String money, boolean verified) throws Exception {
		// A fresh mobile per call keeps balances and review states from carrying over between
		// tests.
		String mobile = TestHost.newMember();
		// Only the exact string "0" skips the top-up.
		if (!money.equals("0")) {
			assertEquals("success", call(mobile, "recharge", "amount", money, "payresult", PAID).getString("type"));
		}
		if (verified) {
			// Marks the member's identity as approved on the server.
			TestHost.start(TestHost.POSITION).reviewIdcard(mobile, true);
		}
		return mobile;
	}

	/** A member call c=member&a=.. as the app sends it. */
	static JSONObject call(String mobile, String a, String... kv) throws Exception {
		// kv alternates keys and values; call(m, "recharge", "amount", "50", "payresult", PAID)
		// sends a=recharge with amount=50 and payresult=PAID.
		return TestHost.as(mobile, "c=member&a=" + a, kv);
	}

	static JSONObject user(String mobile) throws Exception {
		// The balance comes back as a string with two decimals, such as "50.00".
		return call(mobile, "detail").getJSONObject("user");
	}

	private static void waitVisible(Activity activity, int id) throws InterruptedException {
		// These screens show their panels after loading from the server, so the test waits for
		// visibility.
		TestHost.idleUntil(() -> activity.findViewById(id).getVisibility() == View.VISIBLE, 10000);
	}

	@Test
	public void theWalletShowsTheBalanceAndItsRowsOpenTheirScreens() throws Exception {
		String mobile = member("50", false);
		TestHost.signIn(mobile, "123456");
		MoneyActivity activity = launch(MoneyActivity.class);
		TestHost.idleUntil(() -> "￥50.00".equals(text(activity, R.id.text_member_money)), 10000);
		int[] rows = { R.id.btn_money_payment, R.id.btn_money_case, R.id.btn_money_cash, R.id.btn_money_account };
		Class<?>[] screens = { MemberPaymentActivity.class, MemberCaseActivity.class, MemberCashActivity.class, AccountBindActivity.class };
		// Row i must open screens[i]; getNextStartedActivity takes each started intent off the
		// queue, so every pass sees only its own click.
		for (int i = 0; i < rows.length; i++) {
			activity.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void topUpIsRefusedUnpaidAndAddsTheAmountOnlyWhenPaid() throws Exception {
		String mobile = member("0", false);
		TestHost.signIn(mobile, "123456");
		MemberPaymentActivity activity = launch(MemberPaymentActivity.class);
		// An amount with three decimals is refused at once with a toast, before any payment.
		type(activity, R.id.account_money, "1.234");
		activity.findViewById(R.id.btn_payment_operate).performClick();
		assertEquals("请输入正确的充值金额", ShadowToast.getTextOfLatestToast());
		type(activity, R.id.account_money, "100");
		// Choosing WeChat without it installed stops at a toast.
		activity.findViewById(R.id.btn_payment_weixin).performClick();
		activity.findViewById(R.id.btn_payment_operate).performClick();
		assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.btn_payment_alipay).performClick();
		activity.findViewById(R.id.btn_payment_operate).performClick();
		waitToast("支付未完成，余额未变");
		// An Alipay answer that is not paid leaves the server balance at 0.00.
		assertEquals("0.00", user(mobile).getString("money"));
		// The paid answer is switched on for this one click and off again in finally, so other
		// tests still see unpaid answers.
		PayTask.answerPaidForTests(true);
		try {
			activity.findViewById(R.id.btn_payment_operate).performClick();
			waitToast("充值成功");
		} finally {
			PayTask.answerPaidForTests(false);
		}
		assertTrue(activity.isFinishing());
		assertEquals("100.00", user(mobile).getString("money"));
	}

	@Test
	public void boundAccountsAreCheckedSavedAndShownOnTheNextVisit() throws Exception {
		String mobile = member("0", false);
		TestHost.signIn(mobile, "123456");
		AccountBindActivity activity = launch(AccountBindActivity.class);
		waitVisible(activity, R.id.view_account_bind);
		// The checks run in order: name first, then account, one toast each.
		activity.findViewById(R.id.btn_account_submit).performClick();
		assertEquals("请输入提现姓名", ShadowToast.getTextOfLatestToast());
		type(activity, R.id.edit_account_username, "张三");
		activity.findViewById(R.id.btn_account_submit).performClick();
		assertEquals("请输入提现账号", ShadowToast.getTextOfLatestToast());
		type(activity, R.id.edit_account_alipay, "zs@alipay");
		activity.findViewById(R.id.btn_account_submit).performClick();
		waitVisible(activity, R.id.view_account_text);
		assertEquals(View.GONE, activity.findViewById(R.id.view_account_bind).getVisibility());
		assertEquals("zs@alipay", text(activity, R.id.text_account_alipay));

		// A second launch must read the saved account back from the server and open on the text
		// panel.
		AccountBindActivity again = launch(AccountBindActivity.class);
		waitVisible(again, R.id.view_account_text);
		assertEquals("张三", text(again, R.id.text_account_username));
		assertEquals("zs@alipay", text(again, R.id.text_account_alipay));
		assertEquals(View.GONE, again.findViewById(R.id.view_account_bind).getVisibility());
	}

	@Test
	public void withdrawingNeedsABoundAccountAndAnAmountWithinTheBalance() throws Exception {
		String mobile = member("100", false);
		// The account is bound straight on the server, so the withdrawal screens find it.
		call(mobile, "account_bind", "account_username", "李四", "account_alipay", "ls@alipay");
		TestHost.signIn(mobile, "123456");
		MemberCaseActivity cases = launch(MemberCaseActivity.class);
		TestHost.idleUntil(() -> "￥100.00".equals(text(cases, R.id.text_myaccount)), 10000);
		cases.findViewById(R.id.btn_pay_weixin).performClick();
		// The WeChat route has no account and toasts; the Alipay route opens the withdrawal
		// screen.
		assertEquals("请先设置体现账户", ShadowToast.getTextOfLatestToast());
		cases.findViewById(R.id.btn_pay_alipay).performClick();

		CaseAlipayActivity activity = follow(cases, CaseAlipayActivity.class);
		EditText money = (EditText) activity.findViewById(R.id.account_money);
		// With a balance of 100.00 the hint offers at most 98.0, so 99 below is refused and the
		// balance is left alone.
		TestHost.idleUntil(() -> "您最多可以提现98.0".equals(String.valueOf(money.getHint())), 10000);
		assertEquals("ls@alipay", text(activity, R.id.text_account_name));
		type(activity, R.id.account_money, "1.234");
		activity.findViewById(R.id.btn_case_submit).performClick();
		assertEquals("请输入正确的提现金额", ShadowToast.getTextOfLatestToast());
		type(activity, R.id.account_money, "99");
		activity.findViewById(R.id.btn_case_submit).performClick();
		waitToast("余额不足");
		assertEquals("100.00", user(mobile).getString("money"));
		// This control fills in the largest allowed amount, 98.0.
		activity.findViewById(R.id.text_setmoney).performClick();
		assertEquals("98.0", money.getText().toString());
		activity.findViewById(R.id.btn_case_submit).performClick();
		TestHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		assertEquals("提现申请已提交，98.00元将在1-3个工作日内到账",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Withdrawing 98.00 from 100.00 leaves a server balance of 0.00.
		assertEquals("0.00", user(mobile).getString("money"));
	}

	@Test
	public void theDepositNeedsVerificationAndTheAgreementAndIsRefunded() throws Exception {
		String mobile = member("200", false);
		TestHost.signIn(mobile, "123456");
		MemberCashActivity first = launch(MemberCashActivity.class);
		waitVisible(first, R.id.view_cash_upload);
		first.findViewById(R.id.btn_cash_submit).performClick();
		// A member who is not verified cannot pay the deposit.
		assertEquals("身份认证之后才能交纳保证金", ShadowToast.getTextOfLatestToast());

		TestHost.start(TestHost.POSITION).reviewIdcard(mobile, true);
		// A fresh launch after approval, so the screen loads the new status.
		MemberCashActivity activity = launch(MemberCashActivity.class);
		waitVisible(activity, R.id.view_cash_upload);
		activity.findViewById(R.id.btn_cash_submit).performClick();
		assertEquals("请先同意保证金管理协议", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.cb_agree).performClick();
		activity.findViewById(R.id.btn_cash_submit).performClick();
		// 200 is not enough; after a top-up of 300 the balance is 500, and paying the deposit
		// leaves 200.00.
		waitToast("余额不足，请先充值");
		call(mobile, "recharge", "amount", "300", "payresult", PAID);
		activity.findViewById(R.id.btn_cash_submit).performClick();
		waitVisible(activity, R.id.view_cash_success);
		assertEquals(View.GONE, activity.findViewById(R.id.view_cash_upload).getVisibility());
		assertEquals("200.00", user(mobile).getString("money"));
		activity.findViewById(R.id.btn_cash_refund).performClick();
		waitVisible(activity, R.id.view_cash_refound);
		assertEquals(View.GONE, activity.findViewById(R.id.view_cash_success).getVisibility());
		// The refund brings the balance back to 500.00.
		assertEquals("500.00", user(mobile).getString("money"));

		MemberCashActivity later = launch(MemberCashActivity.class);
		// Later visits open on the refunded panel, not the upload form.
		waitVisible(later, R.id.view_cash_refound);
		assertEquals(View.GONE, later.findViewById(R.id.view_cash_upload).getVisibility());
	}

	@Test
	public void theIdPhotoIsPickedUploadedAndTheViewsFollowTheReview() throws Exception {
		String mobile = member("0", false);
		TestHost.signIn(mobile, "123456");
		IdcardActivity activity = launch(IdcardActivity.class);
		waitVisible(activity, R.id.view_idcard_upload);
		activity.findViewById(R.id.btn_idcard_submit).performClick();
		assertEquals("请上传身份认证图片", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.img_idcard).performClick();
		Intent pick = started(activity, PhotoPickerActivity.class);
		// The picker is asked for select mode 0.
		assertEquals(0, pick.getIntExtra("select_mode", -1));

		File photo = TestHost.image("DCIM/idcard.png");
		byte[] original = Files.readAllBytes(photo.toPath());
		ArrayList<String> picked = new ArrayList<String>();
		picked.add(photo.getPath());
		// Returns the picked path the way the picker does, as a one-item list under picker_result.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("picker_result", picked));
		activity.findViewById(R.id.btn_idcard_submit).performClick();
		waitVisible(activity, R.id.view_idcard_success);
		assertEquals(View.GONE, activity.findViewById(R.id.view_idcard_upload).getVisibility());
		// Status 1 is what the server reports once the photo is submitted.
		assertEquals(1, user(mobile).getInt("idcard_status"));
		// The upload must leave the picked file unchanged on disk.
		assertArrayEquals(original, Files.readAllBytes(photo.toPath()));

		// A refusal shows the not-verified panel, and resubmitting swaps it for the upload form.
		TestHost.start(TestHost.POSITION).reviewIdcard(mobile, false);
		IdcardActivity refused = launch(IdcardActivity.class);
		waitVisible(refused, R.id.view_idcard_noverify);
		refused.findViewById(R.id.btn_idcard_resubmit).performClick();
		assertEquals(View.VISIBLE, refused.findViewById(R.id.view_idcard_upload).getVisibility());
		assertEquals(View.GONE, refused.findViewById(R.id.view_idcard_noverify).getVisibility());

		TestHost.start(TestHost.POSITION).reviewIdcard(mobile, true);
		// After approval the screen opens on the verified panel.
		waitVisible(launch(IdcardActivity.class), R.id.view_idcard_verify);
	}

	@Test
	public void myReviewsShowTheirCountsAndPageOnScrolling() throws Exception {
		String seller = member("0", false), buyer = member("0", false);
		for (int i = 0; i < 12; i++) {
			// Of the 12 reviews, i 0 to 8 give 9 of grade 1, i 9 to 10 give 2 of grade 2 and i 11
			// gives 1 of grade 3, matching the counts asserted below.
			TestHost.start(TestHost.POSITION).addAssess(seller, buyer, i < 9 ? 1 : i < 11 ? 2 : 3, "健身", "评价" + i);
		}
		TestHost.start(TestHost.POSITION).addAssess(buyer, seller, 3, "遛狗", "迟到了");
		TestHost.signIn(seller, "123456");
		MyAssessActivity activity = launch(MyAssessActivity.class);
		ListView list = (ListView) activity.findViewById(R.id.list_assess);
		// The first page holds 10 of the 12 reviews.
		TestHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10, 10000);
		assertEquals("好评:9，中评:2，差评:1", text(activity, R.id.text_assess_tips));
		// The list's scroll listener is private, so it is read by reflection. onScroll with first
		// 5, visible 5 and total 10 reaches the end, and the idle state then asks for the next
		// page.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		scroll.onScroll(list, 5, 5, 10);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		TestHost.idleUntil(() -> list.getAdapter().getCount() == 12, 10000);
		// After settling, the count must still be 12, so no page was loaded twice.
		settle(500);
		assertEquals(12, list.getAdapter().getCount());

		// the buyer tab tapped while the seller tab still loads shows the buyer reviews alone
		activity.findViewById(R.id.btn_assess_seller).performClick();
		activity.findViewById(R.id.btn_assess_buyer).performClick();
		TestHost.idleUntil(() -> list.getAdapter().getCount() == 1, 10000);
		settle(500);
		// Still 1 after settling, so the late seller load did not overwrite the buyer tab.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("好评:0，中评:0，差评:1", text(activity, R.id.text_assess_tips));
		assertTrue(TestHost.screenTexts(activity).contains("评价：迟到了"));
	}
}
