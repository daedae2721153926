package com.gardatec.android.oneclickpay.open;

import android.content.DialogInterface;

/**
 * Closes the panel and reports that the user cancelled the payment.
 */
final class AbandonListener implements DialogInterface.OnClickListener {
	private PayActivity activity;

	AbandonListener(PayActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.finish();
		Tenpay.callback.onPayCallback("-5", "用户取消支付");
	}
}
