/*
 * Shows the selection actions in the support action bar and reports item clicks and user dismissal
 * to the listener. dismiss clears its field before finishing the mode, so the destroy callback
 * that follows is not reported.
 */
package com.pspdfkit.framework.views.page.utils;

import android.app.Activity;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/** The text menu as the support action bar's contextual action mode. */
public final class ActionBarTextSelectionMenu extends TextSelectionMenu implements ActionMode.Callback {
    private ActionMode actionMode;

    public ActionBarTextSelectionMenu(@MenuRes int menuRes, @NonNull MenuItemClickListener listener) {
        super(menuRes, listener);
    }

    @Override
    public void show(@NonNull Activity activity, int menuPosition) {
        // Requires an AppCompatActivity, otherwise the cast throws; menuPosition is not used here.
        actionMode = ((AppCompatActivity) activity).startSupportActionMode(this);
    }

    @Override
    public void dismiss() {
        ActionMode mode = actionMode;
        // Cleared before finish, so onDestroyActionMode sees null and does not call
        // destroyActionMode.
        actionMode = null;
        if (mode != null) {
            mode.finish();
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(menuRes, menu);
        // Returning true lets the mode start; false would cancel it.
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Nothing changes after creation, so false tells the mode that no refresh is needed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return listener.onMenuItemClicked(item.getItemId());
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Non-null only when the mode ended other than through dismiss, such as when the user
        // closed it.
        if (actionMode != null) {
            actionMode = null;
            listener.destroyActionMode();
        }
    }
}
