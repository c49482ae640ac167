/*
 * Action run when a menu row is chosen, given the item and an Activity.
 */
package com.pritenix.core.ui.menu;

import android.app.Activity;

public interface MenuItemCallbacks {

    void menuItemSelected(MenuItem item, Activity activity);

}
