/*
 * Mirrors sync status into the kiosk's refresh spinner. On any status change it turns refreshing
 * on while a sync is active and off otherwise, whatever the which value.
 */
package com.pritenix.core.ui;

import android.content.SyncStatusObserver;

import com.pritenix.core.SyncHelper;

class KioskSyncObserver implements SyncStatusObserver {
    final KioskFragment fragment;

    KioskSyncObserver(KioskFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onStatusChanged(int which) {
        if (SyncHelper.isSyncActive(fragment.getActivity())) {
            fragment.setRefreshingOn();
        } else {
            fragment.setRefreshingOff();
        }
    }
}
