package com.gardatec.android.oneclickpay.open;

import android.widget.ScrollView;

/**
 * Scrolls the shown pages to their end, so the buttons at the bottom stay in sight.
 */
final class ScrollRunnable implements Runnable {
	private PayActivity activity;

	ScrollRunnable(PayActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		ScrollView[] pages = { activity.newCardLayout, activity.bindedPayLayout, activity.cardExpireLayout,
				activity.fillVerifyCodeLayout, activity.successLayout };
		for (ScrollView page : pages) {
			scrollToEnd(page);
		}
	}

	static void scrollToEnd(ScrollView page) {
		if (page.isShown() && page.getChildCount() > 0) {
			page.smoothScrollTo(0, page.getChildAt(0).getBottom());
		}
	}
}
