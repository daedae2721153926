package com.gardatec.android.oneclickpay.open;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Closes the loading dialog when the agreement has loaded and keeps links in the same WebView.
 */
final class ProtocolWebViewClient extends WebViewClient {
	private ProtocolActivity activity;

	ProtocolWebViewClient(ProtocolActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}

	@Override
	public final void onPageFinished(WebView view, String url) {
		activity.progressDialog.dismiss();
	}
}
