package com.gardatec.android.oneclickpay.open;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Shows one of its children, the pages, at a time, and tells its indicator which one.
 */
public class FlowView extends FrameLayout {
	private FlowViewIndicator indicator;

	public FlowView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void setFlowViewIndicator(FlowViewIndicator indicator) {
		this.indicator = indicator;
	}

	public void showPage(int page) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(i == page ? View.VISIBLE : View.GONE);
		}
		if (indicator != null) {
			indicator.onPageShown(page);
		}
	}
}
