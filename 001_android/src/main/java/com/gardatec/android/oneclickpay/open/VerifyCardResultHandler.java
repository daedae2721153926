/*
 * Runs the verify card answer on the panel's main thread: onResult stores it and posts this
 * object, then run either shows a retry dialog or opens the success page.
 */
package com.gardatec.android.oneclickpay.open;

import android.view.View;

import com.gardatec.android.oneclickpay.open.bankquery.PayResultCallback;
import com.gardatec.android.oneclickpay.open.bankquery.RequestHelper;

import org.json.JSONObject;

/**
 * Handles the verify card answer on the main thread: opens the success page and keeps the device
 * seed that the gateway hands over.
 */
final class VerifyCardResultHandler implements PayResultCallback, Runnable {
	private PayActivity activity;
	private JSONObject result;

	VerifyCardResultHandler(PayActivity activity) {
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
		if (RequestHelper.handleEmptyResponse(activity, result)) {
			return;
		}
		String retcode = result.optString("retcode");
		if (!"0".equals(retcode)) {
			activity.showRetryDialog(retcode, result.optString("retmsg"));
			return;
		}
		activity.showOnlyPage(activity.successLayout);
		// The saved-card tip is shown only when isPayInProgress and isSaveUserInfo are both set.
		boolean savedNewCard = activity.isPayInProgress && activity.isSaveUserInfo;
		activity.successNewCardTips.setVisibility(savedNewCard ? View.VISIBLE : View.GONE);
		// The seed is kept only when all four fields are present; the uin comes from the earlier
		// card request answer, so that answer must already be stored.
		if (result.has("safe_type") && result.has("sec_key") && result.has("seed_time")
				&& result.has("device_seed")) {
			activity.verifySecurity(activity.cardVerifyInfo.optString("uin"), result.optString("safe_type"),
					result.optString("sec_key"), result.optString("seed_time"), result.optString("device_seed"));
		}
	}
}
