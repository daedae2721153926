/*
 * Numeric on-screen keypad view: it inflates a keyboard layout into itself, finds twelve keys
 * (digits 0 to 9, an X key and a delete image button) by resource name and routes each click to
 * one shared KeyboardClickListener built with this view. The target EditText is not known at
 * construction; callers set it with setInputEditText, and it is kept with xMode in package-visible
 * fields. setXMode switches the X key between a letter-X label and a done label.
 */
package com.gardatec.android.oneclickpay.open;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.gardatec.android.oneclickpay.open.util.CommonUtils;

public class MyKeyboardWindow extends LinearLayout {
	/**
	 * Target field for the keys; it stays null until setInputEditText is called.
	 */
	EditText inputEditText;
	Context context;
	/**
	 * Starts at 0, and the X key keeps whatever label the layout gives it until setXMode runs.
	 */
	int xMode = 0;// 0 for X, 1 for Ok

	private Button key1Button;
	private Button key2Button;
	private Button key3Button;
	private Button key4Button;
	private Button key5Button;
	private Button key6Button;
	private Button key7Button;
	private Button key8Button;
	private Button key9Button;
	private Button keyXButton;
	private Button key0Button;
	private ImageButton deleteButton;

	public MyKeyboardWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View myKeyboardView = layoutInflater.inflate(CommonUtils
				.getLayoutId(this.context,
						"com_gardatec_android_number_keyboard"), this, true);
		this.key1Button = (Button) myKeyboardView.findViewById(CommonUtils
				.getResourceId(context, "tenpay_keyboard_1"));
		this.key2Button = (Button) myKeyboardView.findViewById(CommonUtils
				.getResourceId(context, "tenpay_keyboard_2"));
		this.key3Button = (Button) myKeyboardView.findViewById(CommonUtils
				.getResourceId(context, "tenpay_keyboard_3"));
		this.key4Button = (Button) myKeyboardView.findViewById(CommonUtils
				.getResourceId(context, "tenpay_keyboard_4"));
		this.key5Button = (Button) myKeyboardView.findViewById(CommonUtils
				.getResourceId(context, "tenpay_keyboard_5"));
		this.key6Button = (Button) myKeyboardView.findViewById(CommonUtils
				.getResourceId(context, "tenpay_keyboard_6"));
		this.key7Button = (Button) myKeyboardView.findViewById(CommonUtils
				.getResourceId(context, "tenpay_keyboard_7"));
		this.key8Button = (Button) myKeyboardView.findViewById(CommonUtils
				.getResourceId(context, "tenpay_keyboard_8"));
		this.key9Button = (Button) myKeyboardView.findViewById(CommonUtils
				.getResourceId(context, "tenpay_keyboard_9"));
		this.keyXButton = (Button) myKeyboardView.findViewById(CommonUtils
				.getResourceId(context, "tenpay_keyboard_x"));
		this.key0Button = (Button) myKeyboardView.findViewById(CommonUtils
				.getResourceId(context, "tenpay_keyboard_0"));
		this.deleteButton = (ImageButton) myKeyboardView.findViewById(CommonUtils
				.getResourceId(context, "tenpay_keyboard_d"));

		// A single listener instance serves all twelve keys and holds a reference to this
		// keyboard, so any per-key behaviour depends on which view it receives.
		KeyboardClickListener keyClickListener = new KeyboardClickListener(
				this);
		this.key1Button.setOnClickListener(keyClickListener);
		this.key2Button.setOnClickListener(keyClickListener);
		this.key3Button.setOnClickListener(keyClickListener);
		this.key4Button.setOnClickListener(keyClickListener);
		this.key5Button.setOnClickListener(keyClickListener);
		this.key6Button.setOnClickListener(keyClickListener);
		this.key7Button.setOnClickListener(keyClickListener);
		this.key8Button.setOnClickListener(keyClickListener);
		this.key9Button.setOnClickListener(keyClickListener);
		this.keyXButton.setOnClickListener(keyClickListener);
		this.key0Button.setOnClickListener(keyClickListener);
		this.deleteButton.setOnClickListener(keyClickListener);
	}

	/**
	 * Replaces the target field, so one keypad can be pointed at different inputs in turn.
	 */
	public void setInputEditText(EditText input) {
		this.inputEditText = input;
	}

	public void setXMode(int mode) {
		// Any value other than 0 or 1 is ignored, leaving both the mode and the key label
		// unchanged.
		if (mode != 0 && mode != 1) {
			return;
		}

		this.xMode = mode;
		// The label and xMode are changed together so they stay in step: mode 0 shows the letter-X
		// label, mode 1 the done label.
		if (mode == 0) {
			this.keyXButton.setText("字母X");
		} else {
			this.keyXButton.setText("完成");
		}
	}
}
