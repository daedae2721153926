/*
 * Handles a tap in the debit-card list. The tapped position indexes the activity's debitCards
 * list, the same list behind the debit adapter, and that entry goes to showSelectedBank.
 */
package com.gardatec.android.oneclickpay.open;

import android.view.View;
import android.widget.AdapterView;

final class DebitCardClickListener implements AdapterView.OnItemClickListener {

    private BankListResultHandler handler;

    DebitCardClickListener(BankListResultHandler bankListResultHandler) {
        handler = bankListResultHandler;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent,
            View view, int position, long id)
	{
		PayActivity activity = this.handler.panel.activity;
		activity.showSelectedBank(activity.debitCards.get(position));
	}

}
