/*
 * Builds a tab header out of a title text placed above a flag image, and gives it a selected look
 * and a pressed look. The flag stored by setSelected decides the text colour and whether the flag
 * image shows. onTouchEvent overrides both while the tab is pressed, and restores them from that
 * stored flag on release or cancel.
 */
package com.gardatec.android.oneclickpay.open;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardatec.android.oneclickpay.open.util.CommonUtils;

public class TabTitle extends LinearLayout
{
	private TextView titleText;
	private ImageView flagImage;
	private boolean selected;
	
	public TabTitle(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		this.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		this.titleText = new TextView(context);
		titleText.setTextSize(18);
		titleText.setTextColor(0xff5d5d5d);
		flagImage = new ImageView(context);
		flagImage.setBackgroundResource(CommonUtils.getDrawableId(context , "com_gardatec_android_current_bank_flag"));
		
		LinearLayout.LayoutParams flagImageParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		flagImageParam.setMargins(0, 3, 0, 0);
		
		this.addView(titleText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		this.addView(flagImage, flagImageParam);
		// INVISIBLE rather than GONE keeps the flag's space reserved, so the title does not shift
		// when selection changes.
		flagImage.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * The stored flag is what onTouchEvent reads to restore the right look after a press.
	 */
	@Override
	public void setSelected(boolean b)
	{
		this.selected = b;
		if (b)
		{
			titleText.setTextColor(0xff2aacdc);
			flagImage.setVisibility(View.VISIBLE);
		}
		else
		{
			titleText.setTextColor(0xff5d5d5d);
			flagImage.setVisibility(View.INVISIBLE);
		}
	}

	public void setText(String string) 
	{
		titleText.setText(string);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		switch (event.getAction()) 
		{
		case MotionEvent.ACTION_DOWN:
			// While pressed, the tab gets a translucent blue background and white text, and the
			// flag is hidden whatever the selection state.
			setBackgroundColor(0x9933B5E5);
			titleText.setTextColor(0xFFFFFFFF);
			flagImage.setVisibility(View.INVISIBLE);
			break;
		
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Release and cancel both reset the background to opaque white, then restore the
			// colour and flag from the stored selection.
			setBackgroundColor(0xFFFFFFFF);
			titleText.setTextColor(selected ? 0xff2aacdc : 0xff5d5d5d);
			flagImage.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
			break;
		}
		// The event is still passed to the base View so that its own touch handling runs.
		return super.onTouchEvent(event);
	}
}
