/*
 * When a row is chosen, opens WebViewActivity showing the given HTML. The title, HTML and
 * back-as-up flag are fixed at construction and passed as intent extras; the selected item is not
 * used.
 */
package com.pritenix.core.ui.menu;

import android.app.Activity;
import android.content.Intent;

import com.pritenix.core.ui.WebViewActivity;

public class MenuItemOpenHtmlCallback implements MenuItemCallbacks {

    private final String title;

    private final String htmlContent;

    private final boolean webViewBackAsUp;

    public MenuItemOpenHtmlCallback(String title, String htmlContent, boolean webViewBackAsUp) {
        this.title = title;
        this.htmlContent = htmlContent;
        this.webViewBackAsUp = webViewBackAsUp;
    }

    @Override
    public void menuItemSelected(MenuItem item, Activity activity) {
        // Started from the given activity, so the web view is placed on that task's back stack.
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("ACTIVITY_TITLE_EXTRA", title);
        intent.putExtra("ACTIVITY_HTML_EXTRA", htmlContent);
        intent.putExtra("ACTIVITY_WEBVIEW_BACK_AS_UP_EXTRA", webViewBackAsUp);
        activity.startActivity(intent);
    }

}
