package com.gardatec.android.oneclickpay.open;

/**
 * Hides the number keyboard when focus has left all the number fields.
 */
final class NoFieldFocusTask implements Runnable {
	private CardFieldFocusListener listener;

	NoFieldFocusTask(CardFieldFocusListener listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
		PayActivity activity = listener.activity;
		if (!activity.cardNumberEdt.isFocused() && !activity.cardExpireEdt.isFocused()
				&& !activity.cardCvvEdt.isFocused() && !activity.peopleIdEdt.isFocused()
				&& !activity.mobilePhoneEdt.isFocused()) {
			activity.hideKeyboard(false);
		}
	}
}
