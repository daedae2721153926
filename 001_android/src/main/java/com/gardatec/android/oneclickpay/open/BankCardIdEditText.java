/*
 * Card-number input that, on each user edit, strips spaces, regroups the digits in blocks of four
 * and moves the caret past any spaces added or removed before it. The rewrite goes through
 * setText, which fires onTextChanged again, so the formatting flag makes that nested call clear
 * itself and return at once. getBankCardId reads the value back without spaces, and setupIcon
 * loads the icon and attaches a CardIdFocusListener.
 */
package com.gardatec.android.oneclickpay.open;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.EditText;

import com.gardatec.android.oneclickpay.open.util.CommonUtils;

/**
 * EditText for the bank card number; groups the digits by four and listens
 * for focus changes.
 * 
 */
public class BankCardIdEditText extends EditText {

	Drawable idIcon;

	public BankCardIdEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupIcon(context);
	}

	public BankCardIdEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupIcon(context);
	}

	/**
	 * Trims and then removes every space, so "6222 0200 12" gives "6222020012"; empty or all-blank
	 * input yields an empty string.
	 */
	public String getBankCardId() {
		String bankCardId = getText().toString().trim();
		if (bankCardId == null || bankCardId.length() == 0) {
			return "";
		} else {
			// remove the space
			bankCardId = bankCardId.replaceAll(" ", "");
		}
		return bankCardId;
	}

	private boolean formatting;

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		super.onTextChanged(s, start, before, count);

		String text = this.getText().toString();

		// return if called from the self calling at last
		if (formatting) {
			formatting = false;
			return;
		}

		if (text.length() == 0) {
			return;
		}

		// caret position after the change; count the spaces before it
		int specialCharCountBeforeCaret = 0;
		// start + count is the index just past the inserted characters, where the caret sits once
		// the edit is applied.
		int caret = start + count;
		if (caret <= text.length()) {
			String supText = text.substring(0, caret);
			String supTextWithoutSpace = supText.replaceAll(" ", "");
			specialCharCountBeforeCaret = supText.length()
					- supTextWithoutSpace.length();
		}

		// formatting to xxxx xxxx xxxx xxxx
		text = text.replaceAll(" ", "");
		StringBuffer tempStr = new StringBuffer();
		int i = 0;
		// The loop stops while five or fewer characters remain, so the last group of up to four
		// gets no trailing space: 9 digits give "1234 5678 9", and 8 digits give "1234 5678".
		for (int length = text.length(); i + 4 < length; i += 4) {
			tempStr.append(text.substring(i, i + 4));
			tempStr.append(" ");
		}
		tempStr.append(text.substring(i));

		text = tempStr.toString();
		int specialCharCountAfterSet;
		// When spaces were removed the new text can be shorter than caret; then every space in the
		// whole text is counted instead.
		if (caret <= text.length()) {
			String supText = text.substring(0, caret);
			String supTextWithoutSpaceAfterSet = supText.replaceAll(" ", "");
			specialCharCountAfterSet = supText.length()
					- supTextWithoutSpaceAfterSet.length();
		} else {
			String textWithoutSpace = text.replaceAll(" ", "");
			specialCharCountAfterSet = text.length()
					- textWithoutSpace.length();
		}

		// Example: "1234" plus a typed "5" gives start 4, count 1, caret 5 with no spaces before
		// it; the result "1234 5" has one space in its first 5 characters, so the caret moves to
		// 6, after the 5.
		caret += specialCharCountAfterSet - specialCharCountBeforeCaret;

		try {
			formatting = true;
			this.setText(text);
			this.setSelection(caret);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setupIcon(Context context) {
		idIcon = getResources().getDrawable(
				CommonUtils.getDrawableId(context,
						"com_gardatec_android_card_id"));
		idIcon.setBounds(0, 0, idIcon.getIntrinsicWidth(),
				idIcon.getIntrinsicHeight());

		this.setOnFocusChangeListener(new CardIdFocusListener(this));
	}
}
