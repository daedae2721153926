package com.gardatec.android.oneclickpay.open;

/**
 * Selects the tab of the bank list page that is shown: page 0 credit cards, page 1 debit cards.
 */
final class FlowViewIndicator {
	private PayActivity activity;

	FlowViewIndicator(PayActivity activity) {
		this.activity = activity;
	}

	final void onPageShown(int page) {
		activity.creditTab.setSelected(page == 0);
		activity.debitTab.setSelected(page == 1);
	}
}
