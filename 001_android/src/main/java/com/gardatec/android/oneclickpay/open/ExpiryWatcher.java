package com.gardatec.android.oneclickpay.open;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Re-evaluates the verify button state after every edit of the expiry field. Only the after-change
 * callback does any work.
 */
final class ExpiryWatcher implements TextWatcher {
    private PayActivity activity;

    ExpiryWatcher(PayActivity activity) {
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
        activity.updateVerifyButtonState();
    }
}
