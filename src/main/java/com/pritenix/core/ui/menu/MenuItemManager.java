/*
 * Keeps one shared, ordered list of menu rows and tells a single registered listener when the list
 * changes. Adding, removing and replacing a row each notify the listener, but clearMenuItems does
 * not, so a caller that clears must call callDatasetChanged itself. getMenuItems hands out the
 * live list, which the drawer adapter binds to directly.
 */
package com.pritenix.core.ui.menu;

import java.util.ArrayList;

public class MenuItemManager {

    public interface Callbacks {
        void menuItemMangerDatasetChanged();
    }

    /**
     * Created on the first call to getInstance; the drawer fragment uses only this shared
     * instance.
     */
    private static MenuItemManager instance = null;

    /**
     * Holds one listener only: setting a new one replaces the old one, and null stops
     * notifications.
     */
    private Callbacks callbacks;

    private ArrayList<MenuItem> menuItems;

    public MenuItemManager() {
        menuItems = new ArrayList<MenuItem>();
    }

    public static MenuItemManager getInstance() {
        if (MenuItemManager.instance == null) {
            synchronized (MenuItemManager.class) {
                if (MenuItemManager.instance == null) {
                    MenuItemManager.instance = new MenuItemManager();
                }
            }
        }

        return MenuItemManager.instance;
    }

    public void addMenuItem(MenuItem item) {
        menuItems.add(item);
        callDatasetChanged();
    }

    public void callDatasetChanged() {
        if (this.callbacks != null) {
            this.callbacks.menuItemMangerDatasetChanged();
        }
    }

    public void clearMenuItems() {
        menuItems.clear();
    }

    /**
     * An out-of-range index, for example 5 in a list of 3, gives null instead of throwing.
     */
    public MenuItem getMenuItemAtIndex(int index) {
        MenuItem menuItem = null;

        int count = menuItems.size();

        if (index >= 0 && index < count) {
            menuItem = menuItems.get(index);
        }

        return menuItem;
    }

    public ArrayList<MenuItem> getMenuItems() {
        return menuItems;
    }

    public Integer menuItemsCount() {
        return menuItems.size();
    }

    /**
     * Removes only the first equal item; an absent item changes nothing and sends no notification.
     */
    public void removeMenuItem(MenuItem item) {
        if (menuItems.contains(item)) {
            menuItems.remove(item);

            callDatasetChanged();
        }
    }

    public void replaceItemAtIndex(int index, MenuItem item) {
        int count = menuItems.size();

        if (index >= 0 && index < count) {
            menuItems.set(index, item);

            callDatasetChanged();
        }
    }

    public void setListener(Callbacks listener) {
        this.callbacks = listener;
    }

}
