package com.gardatec.android.oneclickpay.open;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Message dialog with a positive button and, when a negative listener is set, a negative one.
 */
public class MessageDialog extends AlertDialog {
	private String positiveText = "确定";
	private String negativeText = "取消";
	private DialogInterface.OnClickListener positiveListener;
	private DialogInterface.OnClickListener negativeListener;

	public MessageDialog(Context context, int theme) {
		super(context, theme);
	}

	public void setTitleText(String title) {
		setTitle(title);
	}

	public void setMessageText(String message) {
		setMessage(message);
	}

	public void setPositiveText(String text) {
		positiveText = text;
	}

	public void setNegativeText(String text) {
		negativeText = text;
	}

	public void setPositiveListener(DialogInterface.OnClickListener listener) {
		positiveListener = listener;
	}

	public void setNegativeListener(DialogInterface.OnClickListener listener) {
		negativeListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The buttons must be set before the alert builds its content.
		setButton(BUTTON_POSITIVE, positiveText, positiveListener);
		if (negativeListener != null) {
			setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
		}
		super.onCreate(savedInstanceState);
	}
}
