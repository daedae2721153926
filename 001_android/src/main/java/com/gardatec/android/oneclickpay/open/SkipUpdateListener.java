package com.gardatec.android.oneclickpay.open;

import android.content.DialogInterface;

/**
 * Pays on with the card that is close to expiry, without the warning.
 */
final class SkipUpdateListener implements DialogInterface.OnClickListener {
	private PayActivity activity;

	SkipUpdateListener(PayActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.isExpiryWarningShown = false;
		activity.confirmPayBtn.performClick();
	}
}
