/*
 * Handles a tap in the credit-card list. The tapped position indexes the activity's creditCards
 * list, which the credit adapter was built from, and that entry is passed to showSelectedBank.
 */
package com.gardatec.android.oneclickpay.open;

import android.view.View;
import android.widget.AdapterView;

final class CreditCardClickListener implements AdapterView.OnItemClickListener {

    private BankListResultHandler handler;

    CreditCardClickListener(BankListResultHandler bankListResultHandler) {
        handler = bankListResultHandler;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent,
            View view, int position, long id) {
        PayActivity activity = this.handler.panel.activity;
        activity.showSelectedBank(activity.creditCards.get(position));
    }
}
