package com.gardatec.android.oneclickpay.open;

import com.gardatec.android.oneclickpay.open.bankquery.PayResultCallback;

import org.json.JSONObject;

/**
 * Posts the bank list answer to the panel's main thread.
 */
final class PayPanel implements PayResultCallback {
	PayActivity activity;

	PayPanel(PayActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onResult(JSONObject result) {
		activity.handler.post(new BankListResultHandler(this, result));
	}
}
