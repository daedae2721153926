package com.gardatec.android.oneclickpay.open;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * Modal dialog showing a spinning progress bar while a request runs.
 */
final class ProgressDialog extends Dialog {
	ProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(new ProgressBar(getContext()));
	}
}
