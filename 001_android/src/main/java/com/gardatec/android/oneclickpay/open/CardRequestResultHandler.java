/*
 * Runs the card request answer on the panel's main thread: onResult stores the answer and posts
 * this object, then run clears the progress dialog, shows any error, and on success fills the SMS
 * code page and starts the send-again countdown.
 */
package com.gardatec.android.oneclickpay.open;

import android.view.View;

import com.gardatec.android.oneclickpay.open.bankquery.PayResultCallback;
import com.gardatec.android.oneclickpay.open.bankquery.RequestHelper;

import org.json.JSONObject;

/**
 * Handles the card request answer on the main thread: opens the SMS code page and starts the
 * send-again countdown; a send-again answer only restarts the countdown.
 */
final class CardRequestResultHandler implements PayResultCallback, Runnable {
	private PayActivity activity;
	private JSONObject result;

	CardRequestResultHandler(PayActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onResult(JSONObject result) {
		this.result = result;
		activity.handler.post(this);
	}

	@Override
	public final void run() {
		activity.dismissProgressDialog();
		// When the helper reports the answer as handled, nothing else runs.
		if (RequestHelper.handleEmptyResponse(activity, result)) {
			return;
		}
		String retcode = result.optString("retcode");
		if (!"0".equals(retcode)) {
			activity.showRetryDialog(retcode, result.optString("retmsg"));
			// Send-again is re-enabled so the user can ask for another code after a failure.
			activity.sendAgainVerifyBtn.setClickable(true);
			activity.sendAgainVerifyBtn.setEnabled(true);
			return;
		}
		// With a code already pending, the page and the stored answer are left untouched.
		if (!activity.isVerifyPending) {
			activity.cardVerifyInfo = result;
			activity.showOnlyPage(activity.fillVerifyCodeLayout);
			activity.verifyInfoTxt.setText("短信验证码已发送至手机：" + result.optString("mobile"));
			// With isPayInProgress set the tail comes from the typed card number, otherwise from
			// the selected bank's card_tail; only the last four digits are kept, so
			// 6225880212341234 shows as 1234.
			String cardTail = activity.isPayInProgress ? activity.cardNumberEdt.getBankCardId()
					: activity.selectedBankInfo.optString("card_tail");
			if (cardTail.length() > 4) {
				cardTail = cardTail.substring(cardTail.length() - 4);
			}
			activity.verifyCardInfoTxt.setText(activity.cardName + " 尾号" + cardTail);
			boolean cardVerify = "1".equals(result.optString("card_verify"));
			activity.oldCardWithBankVerifyLayout.setVisibility(cardVerify ? View.VISIBLE : View.GONE);
			activity.verifyCodeEdt.setText("");
			activity.verifyCodeEdt.requestFocus();
		}
		// The button stays disabled until the countdown reaches 0.
		activity.sendAgainVerifyBtn.setClickable(false);
		activity.sendAgainVerifyBtn.setEnabled(false);
		activity.handler.post(new CountdownTask(activity, activity.countdownSeconds));
	}
}
