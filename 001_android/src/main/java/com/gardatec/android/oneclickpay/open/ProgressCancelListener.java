package com.gardatec.android.oneclickpay.open;

import android.content.DialogInterface;

/**
 * Stops loading the agreement when its loading dialog is cancelled.
 */
final class ProgressCancelListener implements DialogInterface.OnCancelListener {
	private ProtocolActivity activity;

	ProgressCancelListener(ProtocolActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.webView.stopLoading();
	}
}
