/*
 * Turns every change notice, self-caused or not, into a refreshHeader call on the controller, run
 * on the thread of the handler given at construction.
 */
package com.pritenix.core.adapter;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Watches the documents table and lets the controller pick the header document again.
 */
class DocumentObserver extends ContentObserver {
    final KioskHeaderController controller;

    DocumentObserver(KioskHeaderController controller, Handler handler) {
        super(handler);
        this.controller = controller;
    }

    @Override
    public void onChange(boolean selfChange) {
        controller.refreshHeader();
    }
}
