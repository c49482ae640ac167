package com.pritenix.core.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pritenix.core.R;

class WebErrorClient extends WebViewClient {
    final WebViewActivity activity;

	WebErrorClient(WebViewActivity activity) {
        this.activity = activity;
    }

	/**
	 * Any load error replaces the content with the page named by the pritenix_webview_error_page
	 * string.
	 */
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		activity.webView.loadUrl( activity.getString(R.string.pritenix_webview_error_page) );
	}
}
