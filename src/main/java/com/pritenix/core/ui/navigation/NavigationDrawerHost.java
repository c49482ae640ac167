/*
 * Contract for the drawer fragment that BaseNavigationActivity drives: setUpDrawer wires it to the
 * layout and toolbar and returns the toggle, while isDrawerOpen and closeDrawer serve back and
 * item handling.
 */
package com.pritenix.core.ui.navigation;

import android.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;

public abstract class NavigationDrawerHost extends Fragment {

    public abstract ActionBarDrawerToggle setUpDrawer(int fragmentId,
                                                      DrawerLayout drawerLayout,
                                                      Toolbar toolbar);

    public abstract boolean isDrawerOpen();

    public abstract void closeDrawer();

}
