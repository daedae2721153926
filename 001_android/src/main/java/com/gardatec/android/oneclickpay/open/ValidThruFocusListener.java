package com.gardatec.android.oneclickpay.open;

import android.graphics.drawable.Drawable;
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
    public final void onFocusChange(View view, boolean hasFocus) {
        Drawable[] drawables = editText.getCompoundDrawables();
        editText.setCompoundDrawables(drawables[0], drawables[1], hasFocus ? editText.validThruIcon : null, drawables[3]);
    }
}
