/*
 * Shows the selection actions in a PopupMenu anchored to the activity's content view. Item clicks
 * go to the listener, and a dismissal not started by dismiss() is reported as the user closing the
 * menu.
 */
package com.pspdfkit.framework.views.page.utils;

import android.app.Activity;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.view.MenuItem;
import android.widget.PopupMenu;

/** The text menu as a popup over the activity's content. */
public final class PopupTextSelectionMenu extends TextSelectionMenu implements PopupMenu.OnMenuItemClickListener, PopupMenu.OnDismissListener {
    private PopupMenu popupMenu;

    public PopupTextSelectionMenu(@MenuRes int menuRes, @NonNull MenuItemClickListener listener) {
        super(menuRes, listener);
    }

    @Override
    public void show(@NonNull Activity activity, int menuPosition) {
        // menuPosition is the popup's gravity relative to the content view; each show builds a new
        // popup.
        popupMenu = new PopupMenu(activity, activity.findViewById(android.R.id.content), menuPosition);
        popupMenu.inflate(menuRes);
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.setOnDismissListener(this);
        popupMenu.show();
    }

    @Override
    public void dismiss() {
        PopupMenu menu = popupMenu;
        // Cleared first, so the onDismiss this triggers finds null and reports nothing.
        popupMenu = null;
        if (menu != null) {
            menu.dismiss();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return listener.onMenuItemClicked(item.getItemId());
    }

    @Override
    public void onDismiss(PopupMenu menu) {
        // Reports destroyActionMode once for any dismissal not started by dismiss().
        if (popupMenu != null) {
            popupMenu = null;
            listener.destroyActionMode();
        }
    }
}
