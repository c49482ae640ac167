/*
 * Runs on the UI thread and asks the fragment's billing helper for inventory of the given product
 * ids, with InventoryReceivedListener taking the reply.
 */
package com.pritenix.core.ui;

import android.util.Log;

import java.util.List;

class InventoryLoadRunnable implements Runnable {
    final KioskFragment fragment;
    final List documents;

    InventoryLoadRunnable(KioskFragment fragment, List documents) {
        this.fragment = fragment;
        this.documents = documents;
    }

    @Override
    public void run() {

        try {
            fragment.billing.a(true, documents, new InventoryReceivedListener(this));
        } catch (IllegalStateException ise) {
            Log.d(KioskFragment.TAG, ise.getMessage());
        }
    }
}
