package com.gardatec.android.oneclickpay.open;

import android.text.Editable;
import android.view.View;
import android.widget.Button;

import com.gardatec.android.oneclickpay.open.util.CommonUtils;

/**
 * Types the pressed key into the keyboard's field at its cursor: a digit, X (mode 0), or deletes
 * the character before the cursor. In mode 1 the X key closes the keyboard.
 */
final class KeyboardClickListener implements View.OnClickListener {
	private MyKeyboardWindow keyboard;

	KeyboardClickListener(MyKeyboardWindow keyboard) {
		this.keyboard = keyboard;
	}

	@Override
	public final void onClick(View v) {
		if (keyboard.inputEditText == null) {
			return;
		}
		Editable text = keyboard.inputEditText.getText();
		int cursor = keyboard.inputEditText.getSelectionStart();
		if (cursor < 0) {
			cursor = text.length();
		}
		if (v.getId() == CommonUtils.getResourceId(keyboard.context, "tenpay_keyboard_d")) {
			if (cursor > 0) {
				text.delete(cursor - 1, cursor);
			}
		} else if (v.getId() == CommonUtils.getResourceId(keyboard.context, "tenpay_keyboard_x")) {
			if (keyboard.xMode == 0) {
				text.insert(cursor, "X");
			} else {
				keyboard.setVisibility(View.GONE);
			}
		} else {
			text.insert(cursor, ((Button) v).getText());
		}
	}
}
