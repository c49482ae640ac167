/*
 * Deferred call that syncs a MenuDrawerFragment's toggle with the drawer state, posted so that it
 * runs after state restore.
 */
package com.pritenix.core.ui.navigation;

class DrawerSyncRunnable implements Runnable {

    final MenuDrawerFragment fragment;

    DrawerSyncRunnable(MenuDrawerFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Sync the state of the drawer
     */
    @Override
    public void run() {
        fragment.drawerToggle.syncState();
    }

}
