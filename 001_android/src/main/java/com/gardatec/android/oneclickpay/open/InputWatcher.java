package com.gardatec.android.oneclickpay.open;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Re-evaluates the next button of the new card page after every edit of its fields.
 */
final class InputWatcher implements TextWatcher {
    private PayActivity activity;

    InputWatcher(PayActivity activity) {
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
        activity.updateNextButtonState();
    }
}
