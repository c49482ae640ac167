/*
 * Run on the UI thread after inventory results are stored, so the kiosk grid redraws with the
 * stored values.
 */
package com.pritenix.core.ui;

class NotifyDataChangedRunnable implements Runnable {
    final InventoryReceivedListener parent;

    NotifyDataChangedRunnable(InventoryReceivedListener parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        this.parent.parent.fragment.animationAdapter.notifyDataSetChanged();
    }
}
