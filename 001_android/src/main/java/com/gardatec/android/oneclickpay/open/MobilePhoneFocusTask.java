package com.gardatec.android.oneclickpay.open;

/**
 * Scrolls the new card page to its end once the keyboard is up for the phone field.
 */
final class MobilePhoneFocusTask implements Runnable {
	private CardFieldFocusListener listener;

	MobilePhoneFocusTask(CardFieldFocusListener listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
		ScrollRunnable.scrollToEnd(listener.activity.newCardLayout);
	}
}
