/*
 * Drawer toggle that runs the standard open and close handling and then invalidates the activity's
 * options menu. This makes onPrepareOptionsMenu run again, so action bar items can reflect the
 * drawer state.
 */
package com.pritenix.core.ui.navigation;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class ActivityDrawerToggle extends ActionBarDrawerToggle {

    /**
     * Kept only so its options menu can be invalidated on each drawer open or close.
     */
    private final Activity activity;

    public ActivityDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.activity = activity;
    }

    @Override
    public void onDrawerClosed(View view) {
        super.onDrawerClosed(view);
        activity.invalidateOptionsMenu();
    }

    @Override
    public void onDrawerOpened(View view) {
        super.onDrawerOpened(view);
        activity.invalidateOptionsMenu();
    }

}
