/*
 * Closes the agreement page when its back button is clicked; the listener holds the page it
 * closes.
 */
package com.gardatec.android.oneclickpay.open;

import android.view.View;

/**
 * Closes the agreement page.
 */
final class BackButtonClickListener implements View.OnClickListener {
	private ProtocolActivity activity;

	BackButtonClickListener(ProtocolActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.finish();
	}
}
