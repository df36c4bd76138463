package com.milevel.skill;

import static com.milevel.skill.MoneyTest.PAID;
import static com.milevel.skill.MoneyTest.call;
import static com.milevel.skill.MoneyTest.member;
import static com.milevel.skill.MoneyTest.user;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

/** The backend replacement's rules that the wallet, the deposit and my reviews rest on. */
public class MoneyServerTest extends AppTest {

	private static void refused(String message, JSONObject reply) throws Exception {
		assertEquals("error", reply.getString("type"));
		assertEquals(message, reply.getString("message"));
	}

	@Test
	public void withdrawingTakesTheAmountPlusTwoPercentFromTheBalanceAndNoMore() throws Exception {
		String mobile = member("100", false);
		refused("请先绑定提现账户", call(mobile, "reflect", "account_name", "alipay", "account_money", "10"));
		call(mobile, "account_bind", "account_username", "王五", "account_wechat", "ww_wx");
		refused("请选择提现方式", call(mobile, "reflect", "account_name", "bank", "account_money", "10"));
		refused("请先绑定提现账户", call(mobile, "reflect", "account_name", "alipay", "account_money", "10"));
		refused("请输入正确的提现金额", call(mobile, "reflect", "account_name", "wechat", "account_money", "-5"));
		refused("余额不足", call(mobile, "reflect", "account_name", "wechat", "account_money", "98.02"));
		assertEquals("success", call(mobile, "reflect", "account_name", "wechat", "account_money", "49").getString("type"));
		assertEquals("50.00", user(mobile).getString("money"));
		assertEquals("success", call(mobile, "reflect", "account_name", "wechat", "account_money", "49.01").getString("type"));
		assertEquals("0.00", user(mobile).getString("money"));
		refused("支付未完成", call(mobile, "recharge", "amount", "10"));
		refused("请输入正确的充值金额", call(mobile, "recharge", "amount", "1.001", "payresult", PAID));
	}

	@Test
	public void theDepositNeedsVerificationAndMoneyAndIsPaidAndRefundedOnce() throws Exception {
		String mobile = member("299.99", false);
		refused("身份认证之后才能交纳保证金", call(mobile, "cash_send"));
		TestHost.start(TestHost.POSITION).reviewIdcard(mobile, true);
		refused("余额不足，请先充值", call(mobile, "cash_send"));
		refused("没有可退的保证金", call(mobile, "cash_refound"));
		call(mobile, "recharge", "amount", "0.01", "payresult", PAID);
		assertEquals("success", call(mobile, "cash_send").getString("type"));
		refused("已交纳保证金", call(mobile, "cash_send"));
		JSONObject user = user(mobile);
		assertEquals("0.00", user.getString("money"));
		assertEquals("1", user.getString("cash_amount"));
		assertEquals("success", call(mobile, "cash_refound").getString("type"));
		refused("没有可退的保证金", call(mobile, "cash_refound"));
		user = user(mobile);
		assertEquals("300.00", user.getString("money"));
		assertEquals("0", user.getString("cash_amount"));
		assertEquals("1", user.getString("cash_refound"));
	}

	@Test
	public void anIdCardNeedsAPhotoAndIsNotResentOnceVerified() throws Exception {
		String mobile = member("0", false);
		refused("请上传身份证照片", call(mobile, "idcard"));
		TestHost.start(TestHost.POSITION).reviewIdcard(mobile, true);
		refused("已通过实名认证", call(mobile, "idcard"));
	}

	@Test
	public void reviewCountsCoverAllPagesOfTheirSide() throws Exception {
		String seller = member("0", false), buyer = member("0", false);
		for (int i = 0; i < 11; i++) {
			TestHost.start(TestHost.POSITION).addAssess(seller, buyer, i % 3 + 1, "跑腿", "第" + i + "次");
		}
		JSONObject page2 = call(seller, "assess_seller", "page", "2");
		assertEquals(1, page2.getJSONArray("list").length());
		assertEquals("第0次", page2.getJSONArray("list").getJSONObject(0).getString("content"));
		assertEquals("4 4 3", page2.getString("goodcount") + " " + page2.getString("middlecount") + " " + page2.getString("badcount"));
		JSONObject mine = call(buyer, "assess_buyer");
		assertEquals(10, mine.getJSONArray("list").length());
		assertEquals(seller, mine.getJSONArray("list").getJSONObject(0).getString("usernick"));
		assertEquals("4 4 3", mine.getString("goodcount") + " " + mine.getString("middlecount") + " " + mine.getString("badcount"));
		JSONObject none = call(buyer, "assess_seller");
		assertEquals(0, none.getJSONArray("list").length());
		assertEquals("0", none.getString("goodcount"));
	}
}
