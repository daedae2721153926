/*
 * Builds a CVV input field that, from either constructor, loads a drawable looked up by resource
 * name, sizes it to its intrinsic bounds and installs a CvvFocusListener that is given this field.
 */
package com.gardatec.android.oneclickpay.open;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.EditText;

import com.gardatec.android.oneclickpay.open.util.CommonUtils;

/**
 * EditText for the bank card CVV; loads the CVV icon and listens for focus
 * changes.
 * 
 */
public class BankCardCvvEditText extends EditText {

	Drawable cvvIcon;

	public BankCardCvvEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupIcon(context);
	}

	public BankCardCvvEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupIcon(context);
	}

	private void setupIcon(Context context) {
		cvvIcon = getResources().getDrawable(
				CommonUtils.getDrawableId(context,
						"com_gardatec_android_card_cvv"));
		// A Drawable needs bounds before it can be drawn; setupIcon only stores the icon in the
		// package-visible field and does not attach it to the view itself.
		cvvIcon.setBounds(0, 0, cvvIcon.getIntrinsicWidth(),
				cvvIcon.getIntrinsicHeight());

		this.setOnFocusChangeListener(new CvvFocusListener(this));
	}
}
