/*
 * Checks the kiosk's navigation drawer: the page or intent each row opens, how rows render titles,
 * separators and the login subtitle, and that the drawer follows the shared MenuItemManager. Rows
 * are clicked through LoginTest.clickDrawerRow, which returns the intent the click started.
 * Web-page rows are then opened as WebViewActivity with that intent. MenuItemManager is reached
 * through getInstance from every activity, so items changed in one step show in kiosks built
 * later.
 */
package com.pritenix.core.ui;

import android.content.Intent;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pritenix.core.AndroidHost;
import com.pritenix.core.PritenixPreferences;
import com.pritenix.core.R;
import com.pritenix.core.ui.menu.LoginLogoutMenuItem;
import com.pritenix.core.ui.menu.MenuItem;
import com.pritenix.core.ui.menu.MenuItemManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerMenuTest {
    @Rule public final AndroidHost.AppWithServer host = new AndroidHost.AppWithServer();
    private KioskActivity kiosk;

    @Before
    public void setUp() {
        // Every test starts from a freshly set-up kiosk.
        kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
    }

    /**
     * Row 0 is the login row, so row 1 is Website and row 2 is About. The click must target
     * WebViewActivity before that activity is built from the intent.
     */
    private WebViewActivity openPage(int row) {
        Intent intent = LoginTest.clickDrawerRow(kiosk, row);
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    @Test
    public void drawerItemsOpenTheirPages() {
        WebViewActivity website = openPage(1);
        ShadowWebView web = shadowOf(website.webView);
        assertEquals("Website", website.getSupportActionBar().getTitle().toString());
        assertEquals(kiosk.getString(R.string.start_web_page_url), web.getLastLoadedUrl());
        // A host-lookup error makes the web view load the bundled error page in place of the site.
        web.getWebViewClient().onReceivedError(website.webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", web.getLastLoadedUrl());
        assertEquals("file:///android_asset/webview_error.html", web.getLastLoadedUrl());
        // With history present, back goes back inside the web view and leaves the activity open.
        web.setCanGoBack(true);
        website.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(website.isFinishing());

        WebViewActivity about = openPage(2);
        assertEquals("About", about.getSupportActionBar().getTitle().toString());
        // The About page loads HTML from a string resource rather than from a URL.
        assertEquals(kiosk.getString(R.string.start_about_html), shadowOf(about.webView).getLastLoadDataWithBaseURL().data);
        shadowOf(about.webView).setCanGoBack(true);
        about.onBackPressed(); // back as up
        assertTrue(about.isFinishing());

        Intent chooser = LoginTest.clickDrawerRow(kiosk, 3);
        // Feedback opens a chooser around a mailto intent with a fixed, encoded subject and an
        // empty body.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:feedback@example.com?subject=Kiosk%20feedback&body=", mail.getDataString());

        Intent browser = LoginTest.clickDrawerRow(kiosk, 4);
        // Open in browser hands the website URL to a VIEW intent.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(kiosk.getString(R.string.start_web_page_url), browser.getDataString());
    }

    @Test
    public void rowsShowTitlesSubtitlesAndSeparators() {
        ListView list = (ListView) kiosk.findViewById(R.id.navigationList);
        ListAdapter adapter = list.getAdapter();
        String seen = "";
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // Each row adds "|" when its separator line is visible, then its text and ";", so the
            // whole list becomes one string.
            seen += (row.findViewById(R.id.line).getVisibility() == View.VISIBLE ? "|" : "") + ((TextView) row.findViewById(R.id.menuItemTextView)).getText() + ";";
            assertEquals(View.GONE, row.findViewById(R.id.menuItemIcon).getVisibility());
        }
        // The separators therefore sit above Website and Feedback, and no row shows an icon.
        assertEquals("Log in;|Website;About;|Feedback;Open in browser;", seen);
        // a recycled row drops the separator of the item it showed before
        assertEquals(View.GONE, adapter.getView(0, adapter.getView(1, null, list), list).findViewById(R.id.line).getVisibility());

        // With a token and a sent username, item 0 reads "Log out" plus three spaces and the name.
        // "Log out   " is 10 characters, so the smaller span covers the four-letter name from 10
        // to 14.
        PritenixPreferences.setUserToken(kiosk, "token");
        PritenixPreferences.setSentLoginData(kiosk, Collections.singletonMap("username", "anna"));
        SpannableString text = MenuItemManager.getInstance().getMenuItemAtIndex(0).getText();
        assertEquals("Log out   anna", text.toString());
        RelativeSizeSpan small = text.getSpans(0, text.length(), RelativeSizeSpan.class)[0];
        assertEquals(10, text.getSpanStart(small));
        assertEquals(14, text.getSpanEnd(small));
        ((LoginLogoutMenuItem) MenuItemManager.getInstance().getMenuItemAtIndex(0)).setLogoutSubTitle("member");
        assertEquals("Log out   member", MenuItemManager.getInstance().getMenuItemAtIndex(0).getText().toString());
    }

    @Test
    public void drawerFollowsTheManagersItems() {
        ListView list = (ListView) kiosk.findViewById(R.id.navigationList);
        // Clearing the items and calling callDatasetChanged empties the list, so the drawer reads
        // the manager on each change.
        MenuItemManager.getInstance().clearMenuItems();
        MenuItemManager.getInstance().callDatasetChanged();
        assertEquals(0, list.getCount());

        // an item added while no other kiosk is open shows in the next one
        Robolectric.buildActivity(KioskActivity.class).setup().pause().stop().destroy();
        MenuItemManager.getInstance().addMenuItem(new MenuItem.Builder().title("Extra").build());
        KioskActivity next = Robolectric.buildActivity(KioskActivity.class).setup().get();
        assertEquals("Extra", LoginTest.drawerRow(next, 0));
    }
}
