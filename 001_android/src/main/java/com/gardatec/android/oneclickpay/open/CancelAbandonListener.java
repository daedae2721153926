package com.gardatec.android.oneclickpay.open;

import android.content.DialogInterface;

/**
 * Closes the abandon dialog and goes on with the payment.
 */
final class CancelAbandonListener implements DialogInterface.OnClickListener {
	private PayActivity activity;

	CancelAbandonListener(PayActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
