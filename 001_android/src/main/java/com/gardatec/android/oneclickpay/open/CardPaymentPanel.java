package com.gardatec.android.oneclickpay.open;

import com.gardatec.android.oneclickpay.open.bankquery.PayResultCallback;

import org.json.JSONObject;

/**
 * Posts the order and card info answer to the panel's main thread.
 */
final class CardPaymentPanel implements PayResultCallback {
	PayActivity activity;

	CardPaymentPanel(PayActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onResult(JSONObject result) {
		activity.handler.post(new CardInfoResultHandler(this, result));
	}
}
