/*
 * Base for the two ways of showing the selection actions. Subclasses inflate menuRes on show,
 * forward clicks to the listener and call destroyActionMode only when the menu closes without
 * dismiss.
 */
package com.pspdfkit.framework.views.page.utils;

import android.app.Activity;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;

/** The menu of actions on selected text, shown while a selection lasts. */
public abstract class TextSelectionMenu {

    public interface MenuItemClickListener {
        /** True when the item was handled. */
        boolean onMenuItemClicked(int itemId);

        /** The user closed the menu. */
        void destroyActionMode();
    }

    /**
     * The menu resource that both subclasses inflate on every show.
     */
    @MenuRes protected final int menuRes;
    @NonNull protected final MenuItemClickListener listener;

    protected TextSelectionMenu(@MenuRes int menuRes, @NonNull MenuItemClickListener listener) {
        this.menuRes = menuRes;
        this.listener = listener;
    }

    /** menuPosition is a Gravity for menus that float over the screen. */
    public abstract void show(@NonNull Activity activity, int menuPosition);

    /** Closes the menu without reporting it as closed by the user. */
    public abstract void dismiss();
}
