/*
 * Run on the UI thread by notifyDataChanged so the kiosk grid redraws its items.
 */
package com.pritenix.core.ui;

class NotifyAdapterRunnable implements Runnable {
    final KioskFragment fragment;

    NotifyAdapterRunnable(KioskFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.animationAdapter.notifyDataSetChanged();
    }
}
