/*
 * Card-face view that inflates a layout into itself and keeps the logo image and three text views
 * it finds by resource name. The setters push values straight into those views, and the logo URL
 * is handed to the ImageLoader instance for display.
 */
package com.gardatec.android.oneclickpay.open;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardatec.android.oneclickpay.open.util.CommonUtils;
import com.gardatec.android.oneclickpay.open.util.ImageLoader;

/**
 * 显示银行卡信息的卡面View
 * 
 */
public class BankCardView extends LinearLayout {
	private Context context = null;

	private ImageView bankLogo;
	private TextView bankName;
	private TextView bankType;
	private TextView cardTail;

	public BankCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// Layout and view ids are resolved by name through CommonUtils rather than by generated
		// constants, so these names must match resources that exist at runtime.
		LayoutInflater
				.from(this.context)
				.inflate(
						CommonUtils.getLayoutId(this.context,
								"com_gardatec_android_bank_card"), this, true);

		bankLogo = (ImageView) findViewById(CommonUtils.getResourceId(
				this.context, "tenpay_bankcard_logo"));
		bankName = (TextView) findViewById(CommonUtils.getResourceId(
				this.context, "tenpay_bankcard_bank_name"));
		bankType = (TextView) findViewById(CommonUtils.getResourceId(
				this.context, "tenpay_bankcard_bank_type"));
		cardTail = (TextView) findViewById(CommonUtils.getResourceId(
				this.context, "tenpay_bankcard_tail"));
	}

	/**
	 * The image is not set directly; the URL goes to the ImageLoader instance obtained for this
	 * view's context, together with the target ImageView.
	 */
	public void setBankLogo(String url) {
		ImageLoader.getInstance(context).displayImage(url, bankLogo);
	}

	public void setBankName(String name) {
		bankName.setText(name);
	}

	public void setBankType(String type) {
		bankType.setText(type);
	}

	public void setBankCardTail(String tail) {
		cardTail.setText(tail);
	}
}
