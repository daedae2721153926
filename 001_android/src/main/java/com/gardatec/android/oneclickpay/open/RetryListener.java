package com.gardatec.android.oneclickpay.open;

import android.content.DialogInterface;

/**
 * Hands the failed answer on; the safety-period codes close the panel.
 */
final class RetryListener implements DialogInterface.OnClickListener {
	private PayActivity activity;
	private final String retcode, message;

	RetryListener(PayActivity activity, String retcode, String message) {
		this.activity = activity;
		this.retcode = retcode;
		this.message = message;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.handlePayResult(retcode, message);
	}
}
