/*
 * Dialog button listener that finishes the pay panel and then passes the stored retcode and
 * message to the merchant's callback.
 */
package com.gardatec.android.oneclickpay.open;

import android.content.DialogInterface;

/**
 * Closes the panel and reports the error to the merchant's callback.
 */
final class PayErrorListener implements DialogInterface.OnClickListener {
	private PayActivity activity;
	/**
	 * Both values are fixed at construction and reported unchanged.
	 */
	private final String retcode, message;

	PayErrorListener(PayActivity activity, String retcode, String message) {
		this.activity = activity;
		this.retcode = retcode;
		this.message = message;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.finish();
		Tenpay.callback.onPayCallback(retcode, message);
	}
}
