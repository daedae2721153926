package com.gardatec.android.oneclickpay.open;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Re-evaluates the expiry button state after every edit of the card number. Only the after-change
 * callback does any work.
 */
final class CardNumberWatcher implements TextWatcher {
    private PayActivity activity;

    CardNumberWatcher(PayActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        activity.updateExpireButtonState();
    }
}
