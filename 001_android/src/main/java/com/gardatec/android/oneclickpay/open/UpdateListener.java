/*
 * Dialog button listener that switches the pay panel to the expiry update page, where the card's
 * new expiry and CVV are entered.
 */
package com.gardatec.android.oneclickpay.open;

import android.content.DialogInterface;

/**
 * Opens the expiry update page.
 */
final class UpdateListener implements DialogInterface.OnClickListener {
	private PayActivity activity;

	UpdateListener(PayActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.showExpireUpdateView();
	}
}
