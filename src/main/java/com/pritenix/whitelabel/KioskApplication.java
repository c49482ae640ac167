/*
 * Starts the kiosk app on top of the core application. After the parent's setup it sets the
 * preferred language, fills the singleton MenuItemManager with the drawer's entries, and registers
 * itself for activity lifecycle callbacks. Several menu listeners cast the activity they receive
 * to KioskActivity, so any activity that shows this menu must be one. When a
 * BaseNavigationActivity starts, the manager is told its data changed so the drawer can rebuild
 * from the items added here.
 */
package com.pritenix.whitelabel;

import android.app.Activity;
import android.os.Bundle;

import com.pritenix.core.PritenixConfig;
import com.pritenix.core.PritenixCoreApplication;
import com.pritenix.core.R;
import com.pritenix.core.ui.KioskActivity;
import com.pritenix.core.ui.menu.LoginLogoutMenuItem;
import com.pritenix.core.ui.menu.MenuItem;
import com.pritenix.core.ui.menu.MenuItemManager;
import com.pritenix.core.ui.menu.MenuItemOpenHtmlCallback;
import com.pritenix.core.ui.menu.MenuItemOpenUrlCallback;
import com.pritenix.core.ui.navigation.BaseNavigationActivity;

import java.util.Locale;

/**
 * The app's start: the library's application with this app's drawer items.
 */
public class KioskApplication extends PritenixCoreApplication implements android.app.Application.ActivityLifecycleCallbacks {

    @Override
    public void onCreate() {
        // The parent's setup runs before the config and menu singletons below are used.
        super.onCreate();
        // The kiosk shows linked issues in the device's language, else in the library's fallback.
        PritenixConfig.getInstance().setPreferredLanguage(Locale.getDefault().getLanguage());

        MenuItemManager menu = MenuItemManager.getInstance();
        // The login item gets both titles, one for each state. Its listener casts the host
        // activity to KioskActivity, which throws ClassCastException for any other activity type.
        menu.addMenuItem(new LoginLogoutMenuItem(this, getString(R.string.start_menu_login), getString(R.string.start_menu_logout), false,
                (item, activity) -> ((KioskActivity) activity).openLoginActivityOrLogout()));
        // showSeparatorAbove(true) starts a new group with the web page item. Its title and URL
        // both come from string resources.
        menu.addMenuItem(new MenuItem.Builder().title(getString(R.string.start_menu_web_page)).showSeparatorAbove(true)
                .addListener(new MenuItemOpenUrlCallback(getString(R.string.start_menu_web_page), getString(R.string.start_web_page_url), false)).build());
        menu.addMenuItem(new MenuItem.Builder().title(getString(R.string.start_menu_about))
                .addListener(new MenuItemOpenHtmlCallback(getString(R.string.start_menu_about), getString(R.string.start_about_html), true)).build());
        menu.addMenuItem(new MenuItem.Builder().title(getString(R.string.start_menu_feedback)).showSeparatorAbove(true)
                .addListener((item, activity) -> ((KioskActivity) activity).startFeedbackActivity(getString(R.string.start_feedback_address), getString(R.string.start_feedback_subject), "")).build());
        menu.addMenuItem(new MenuItem.Builder().title(getString(R.string.start_menu_browser))
                .addListener((item, activity) -> ((KioskActivity) activity).startOpenInBrowserActivity(getString(R.string.start_web_page_url))).build());

        // Registering after the items are added means the first onActivityStarted already finds
        // every entry in the manager.
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * The drawer shows the manager's items once told of a change; its fragment exists once the
     * navigation activity has been created.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        // Runs on every start, including a return from the background, so the drawer is refreshed
        // each time the navigation activity comes back into view.
        if (activity instanceof BaseNavigationActivity) {
            MenuItemManager.getInstance().callDatasetChanged();
        }
    }

    /**
     * These lifecycle callbacks are required by the interface and do nothing here.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityResumed(Activity activity) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }
}
