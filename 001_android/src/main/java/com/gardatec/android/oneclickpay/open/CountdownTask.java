/*
 * Reposts itself every 1000 ms on the panel's handler, showing the remaining seconds, until the
 * count reaches 0 and the button is enabled again.
 */
package com.gardatec.android.oneclickpay.open;

/**
 * Counts the send-again button down once a second and enables it at 0.
 */
final class CountdownTask implements Runnable {
	private PayActivity activity;
	private int seconds;

	CountdownTask(PayActivity activity, int seconds) {
		this.activity = activity;
		this.seconds = seconds;
	}

	@Override
	public final void run() {
		if (seconds <= 0) {
			activity.sendAgainVerifyBtn.setText("重新发送");
			activity.sendAgainVerifyBtn.setClickable(true);
			activity.sendAgainVerifyBtn.setEnabled(true);
			return;
		}
		activity.sendAgainVerifyBtn.setText("重新发送(" + seconds + ")");
		// Starting at 3, the label reads 3, 2, 1 and then the final text; zero or a negative start
		// goes straight to the final text.
		seconds--;
		activity.handler.postDelayed(this, 1000L);
	}
}
