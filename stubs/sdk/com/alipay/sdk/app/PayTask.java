// Stand-in for the Alipay SDK's PayTask, written for this app; not the real SDK.
// There is no Alipay: pay answers unpaid (resultStatus 6001) unless a test has called
// PayTask.answerPaidForTests(true). App code must never call answerPaidForTests.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static volatile boolean paidForTests = false;

	public PayTask(Activity activity) {
	}

	/**
	 * TESTS ONLY: true makes every later pay(..) answer paid (resultStatus 9000) until it is
	 * set back to false. The default is unpaid.
	 */
	public static void answerPaidForTests(boolean paid) {
		paidForTests = paid;
	}

	/**
	 * Answers at once (the real call blocks, so call it off the main thread anyway):
	 * "resultStatus={6001};memo={用户取消};result={}" (unpaid, cancelled), or with the test
	 * switch on "resultStatus={9000};memo={};result={<orderInfo>}".
	 */
	public String pay(String orderInfo, boolean showPayLoading) {
		if (paidForTests) {
			return "resultStatus={9000};memo={};result={" + (orderInfo == null ? "" : orderInfo) + "}";
		}
		return "resultStatus={6001};memo={用户取消};result={}";
	}
}
