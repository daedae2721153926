package com.gardatec.android.oneclickpay.open;

import android.view.View;
import android.widget.EditText;

/**
 * Points the number keyboard at a field and shows it: the X key types X for the ID number and
 * closes the keyboard for the other fields.
 */
final class FocusRunnable implements Runnable {
	private PayActivity activity;
	private EditText editText;

	FocusRunnable(PayActivity activity, EditText editText) {
		this.activity = activity;
		this.editText = editText;
	}

	@Override
	public final void run() {
		activity.numKeyboard.setInputEditText(editText);
		activity.numKeyboard.setXMode(editText == activity.peopleIdEdt ? 0 : 1);
		activity.numKeyboard.setVisibility(View.VISIBLE);
	}
}
