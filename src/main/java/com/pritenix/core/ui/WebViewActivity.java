/*
 * Builds its WebView in code as the whole content view and loads either the HTML extra or the URI
 * extra. Back and up are overridden so that either can leave the screen, and WebErrorClient
 * receives the page callbacks.
 */
package com.pritenix.core.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

/**
 * Shows a web page (ACTIVITY_URI_EXTRA) or inline HTML (ACTIVITY_HTML_EXTRA) under the title of
 * ACTIVITY_TITLE_EXTRA. With ACTIVITY_WEBVIEW_BACK_AS_UP_EXTRA, back leaves the screen as up does;
 * without it, back first goes back through the pages visited here.
 */
public class WebViewActivity extends ThemedActivity {

    /**
     * Created in onCreate; onBackPressed relies on it being set.
     */
    WebView webView;

    private boolean backAsUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        backAsUp = intent.getBooleanExtra("ACTIVITY_WEBVIEW_BACK_AS_UP_EXTRA", false);
        setTitle(intent.getStringExtra("ACTIVITY_TITLE_EXTRA"));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        webView = new WebView(this);
        webView.setWebViewClient(new WebErrorClient(this));
        setContentView(webView);

        String html = intent.getStringExtra("ACTIVITY_HTML_EXTRA");
        // HTML takes precedence: when both extras are present, the URI is ignored. It loads with
        // no base URL, so relative links in the HTML have nothing to resolve against.
        if (html != null) {
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        } else {
            // Reached only without HTML; the URI extra is then expected to be present.
            webView.loadUrl(intent.getStringExtra("ACTIVITY_URI_EXTRA"));
        }
    }

    @Override
    public void onBackPressed() {
        if (!backAsUp && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up always closes the screen, even while the web view has history.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
