package com.gardatec.android.oneclickpay.open;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Re-evaluates the submit button of the expiry update page after every edit of its fields. Only the
 * after-change callback does any work.
 */
final class ExpireInputWatcher implements TextWatcher {
    private PayActivity activity;

    ExpireInputWatcher(PayActivity activity) {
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
