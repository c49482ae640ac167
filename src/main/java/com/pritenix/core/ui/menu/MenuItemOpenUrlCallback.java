/*
 * When a row is chosen, opens WebViewActivity on a URI. The title, URI and back-as-up flag are
 * fixed at construction and passed as extras; the selected item is ignored.
 */
package com.pritenix.core.ui.menu;

import android.app.Activity;
import android.content.Intent;

import com.pritenix.core.ui.WebViewActivity;

public class MenuItemOpenUrlCallback implements MenuItemCallbacks {

    private final String title;

    private final String uri;

    private final boolean webViewBackAsUp;

    public MenuItemOpenUrlCallback(String title, String uri, boolean webViewBackAsUp) {
        this.title = title;
        this.uri = uri;
        this.webViewBackAsUp = webViewBackAsUp;
    }

    @Override
    public void menuItemSelected(MenuItem item, Activity activity) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("ACTIVITY_TITLE_EXTRA", title);
        // The URI goes under its own extra key, separate from the HTML extra.
        intent.putExtra("ACTIVITY_URI_EXTRA", uri);
        intent.putExtra("ACTIVITY_WEBVIEW_BACK_AS_UP_EXTRA", webViewBackAsUp);
        activity.startActivity(intent);
    }
}
