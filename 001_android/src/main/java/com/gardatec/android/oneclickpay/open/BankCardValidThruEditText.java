/*
 * Expiry-date input that rewrites the digits into MM/yy form, with the slash after the second
 * digit, and reorders the value when it is read. onTextChanged strips any slash, adjusts the
 * digits and caret for deletions and two-character states, then writes the result back with
 * setText; the formatting flag makes the nested onTextChanged call that setText triggers return
 * without reformatting. getValidThru strips the slash and, for four digits, swaps the halves.
 * setupIcon loads the icon and attaches a ValidThruFocusListener.
 */
package com.gardatec.android.oneclickpay.open;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.EditText;

import com.gardatec.android.oneclickpay.open.util.CommonUtils;

/**
 * EditText for the bank card valid-thru date; formats the input as MM/yy and
 * listens for focus changes.
 * 
 */
public class BankCardValidThruEditText extends EditText {

	Drawable validThruIcon;

	public BankCardValidThruEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupIcon(context);
	}

	public BankCardValidThruEditText(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setupIcon(context);
	}

	private void setupIcon(Context context) {
		validThruIcon = getResources().getDrawable(
				CommonUtils.getDrawableId(context,
						"com_gardatec_android_card_valid_thru"));
		validThruIcon.setBounds(0, 0, validThruIcon.getIntrinsicWidth(),
				validThruIcon.getIntrinsicHeight());

		this.setOnFocusChangeListener(new ValidThruFocusListener(this));
	}

	private boolean formatting;

	@Override
	protected void onTextChanged(CharSequence s, int start, int before, int count) {
		super.onTextChanged(s, start, before, count);

		String text = this.getText().toString();

		// return if called from the self calling at last
		if (formatting) {
			formatting = false;
			return;
		}

		try {
			final int strLen = text.length();
			// nothing to format for fewer than two characters
			if (strLen == 0 || strLen == 1) {
				return;
			}

			int cursorPos = this.getSelectionStart();
			String digits = text.replace("/", "");

			// if in delete retain the correct position
			if (cursorPos == 2) {
				if (count < before) {
					if (digits.length() > 2)
						digits = digits.substring(0, 1) + digits.substring(2);
					else
						digits = digits.substring(0, 1);
				}
			}

			// Two characters containing a slash, such as "1/", are reduced to the single digit "1"
			// with the caret at 1.
			if (strLen == 2 && text.contains("/")) {
				cursorPos = 1;
			} else {
				if (strLen == 2) {
					// Two characters without a slash: after typing, the caret goes to 3, past the
					// slash added below; after a deletion, e.g. "12/" with the slash removed,
					// digits shrink to "1" and the caret goes to 1.
					cursorPos = (count > before) ? 3 : 1;
				}

				final int length = digits.length();

				if (length == 1) {
					// a single digit stays as it is
				} else {
					StringBuilder sb = new StringBuilder();

					sb.append(digits.substring(0, 2));
					sb.append("/");
					if (digits.length() > 2)
						sb.append(digits.substring(2));
					digits = sb.toString();
				}
			}

			formatting = true;
			this.setText(digits);
			this.setSelection(cursorPos);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Example: "08/27" becomes "2708"; text of any other length is returned with only the slash
	 * removed.
	 */
	public String getValidThru() {
		String validThruStr = getText().toString().trim();
		if (validThruStr == null || validThruStr.length() == 0) {
			return "";
		} else {
			// remove the /
			validThruStr = validThruStr.replaceAll("/", "");
			// reorder MMyy to yyMM
			if (validThruStr != null && validThruStr.length() == 4) {
				String mmStr = validThruStr.substring(0, 2);
				String yyStr = validThruStr.substring(2);
				validThruStr = yyStr + mmStr;
			}
		}
		return validThruStr;
	}
}
