package com.gardatec.android.oneclickpay.open;

import android.content.DialogInterface;

/**
 * Closes the update dialog and stays on the bound card page.
 */
final class CancelUpdateListener implements DialogInterface.OnClickListener {
	private PayActivity activity;

	CancelUpdateListener(PayActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
