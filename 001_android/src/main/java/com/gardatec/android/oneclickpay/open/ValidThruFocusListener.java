package com.gardatec.android.oneclickpay.open;

import android.view.View;

/**
 * Shows the expiry icon as the right-hand drawable only while the field has focus.
 */
final class ValidThruFocusListener implements View.OnFocusChangeListener {

    private BankCardValidThruEditText editText;

    ValidThruFocusListener(BankCardValidThruEditText editText) {
        this.editText = editText;
    }

    @Override
    public final void onFocusChange(View view,
            boolean hasFocus) {
        // Index 2 is the right drawable. The left, top and bottom drawables (0, 1, 3) are passed
        // back unchanged.
        if (hasFocus)
            editText.setCompoundDrawables(
                    this.editText.getCompoundDrawables()[0],
                    this.editText.getCompoundDrawables()[1],
                    this.editText.validThruIcon,
                    this.editText.getCompoundDrawables()[3]);
        else
            editText.setCompoundDrawables(
                    this.editText.getCompoundDrawables()[0],
                    this.editText.getCompoundDrawables()[1], null,
                    this.editText.getCompoundDrawables()[3]);
    }

}
