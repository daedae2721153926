/*
 * Keeps the payment form's field icons and soft keyboard in step with focus. Each focus change
 * first strips the right-hand icon from the card number, expiry and CVV fields, then checks which
 * field of the shared PayActivity now has focus and gives only that field its icon and keyboard.
 * The check reads the activity's focus state, not the view passed in, so one instance can serve
 * every field it is attached to, and a loss of focus goes through the same pass as a gain.
 */
package com.gardatec.android.oneclickpay.open;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.gardatec.android.oneclickpay.open.util.CommonUtils;

final class CardFieldFocusListener implements View.OnFocusChangeListener {
    PayActivity activity;

    CardFieldFocusListener(PayActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        // Index 2 of getCompoundDrawables is the right slot; left, top and bottom are passed back
        // unchanged, so only the right icon is cleared.
        activity.cardNumberEdt.setCompoundDrawables(activity.cardNumberEdt.getCompoundDrawables()[0],
                activity.cardNumberEdt.getCompoundDrawables()[1], null,
                activity.cardNumberEdt.getCompoundDrawables()[3]);
        activity.cardExpireEdt.setCompoundDrawables(activity.cardExpireEdt.getCompoundDrawables()[0],
                activity.cardExpireEdt.getCompoundDrawables()[1], null,
                activity.cardExpireEdt.getCompoundDrawables()[3]);
        activity.cardCvvEdt.setCompoundDrawables(activity.cardCvvEdt.getCompoundDrawables()[0],
                activity.cardCvvEdt.getCompoundDrawables()[1], null,
                activity.cardCvvEdt.getCompoundDrawables()[3]);
        if (activity.cardNumberEdt.isFocused()) {
            // When saved user info is enabled, the card number field hides the keyboard instead of
            // showing it.
            if (activity.isSaveUserInfoEnabled) {
                activity.hideKeyboard(false);
            } else {
                activity.showKeyboardFor(activity.cardNumberEdt);
            }
            Drawable d = activity.getResources().getDrawable(CommonUtils.getDrawableId(activity.appContext,
                    "com_gardatec_android_card_id"));
            // setCompoundDrawables draws with the drawable's current bounds, so without this the
            // icon would have zero size and would not appear.
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            activity.cardNumberEdt.setCompoundDrawables(activity.cardNumberEdt.getCompoundDrawables()[0],
                    activity.cardNumberEdt.getCompoundDrawables()[1], d,
                    activity.cardNumberEdt.getCompoundDrawables()[3]);
        } else if (activity.cardExpireEdt.isFocused()) {
            activity.showKeyboardFor(activity.cardExpireEdt);
            Drawable d = activity.getResources().getDrawable(CommonUtils.getDrawableId(activity.appContext,
                    "com_gardatec_android_card_valid_thru"));
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            activity.cardExpireEdt.setCompoundDrawables(activity.cardExpireEdt.getCompoundDrawables()[0],
                    activity.cardExpireEdt.getCompoundDrawables()[1], d,
                    activity.cardExpireEdt.getCompoundDrawables()[3]);
        } else if (activity.cardCvvEdt.isFocused()) {
            activity.showKeyboardFor(activity.cardCvvEdt);
            Drawable d = activity.getResources().getDrawable(CommonUtils.getDrawableId(activity.appContext,
                    "com_gardatec_android_card_cvv"));
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            activity.cardCvvEdt.setCompoundDrawables(activity.cardCvvEdt.getCompoundDrawables()[0],
                    activity.cardCvvEdt.getCompoundDrawables()[1], d,
                    activity.cardCvvEdt.getCompoundDrawables()[3]);
        } else if (activity.peopleIdEdt.isFocused()) {
            activity.showKeyboardFor(activity.peopleIdEdt);
        } else if (activity.mobilePhoneEdt.isFocused()) {
            activity.showKeyboardFor(activity.mobilePhoneEdt);
            // After the keyboard call, the phone field also schedules MobilePhoneFocusTask on the
            // activity's handler to run 400 ms later.
            activity.handler.postDelayed(new MobilePhoneFocusTask(this), 400);
        } else {
            // No tracked field has focus here, so no icon is set and NoFieldFocusTask runs after
            // 200 ms.
            activity.handler.postDelayed(new NoFieldFocusTask(this), 200);
        }
    }
}
