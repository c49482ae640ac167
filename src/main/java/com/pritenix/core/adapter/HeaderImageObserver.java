/*
 * Turns each change notice for the URI it is registered on, self-caused or not, into an
 * updateHeaderImage call, run on the handler's thread; it keeps no state but the controller.
 */
package com.pritenix.core.adapter;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Watches the header document's row; a stored feature image or PDF redraws the header.
 */
class HeaderImageObserver extends ContentObserver {
    final KioskHeaderController controller;

    HeaderImageObserver(KioskHeaderController controller, Handler handler) {
        super(handler);
        this.controller = controller;
    }

    @Override
    public void onChange(boolean selfChange) {
        controller.updateHeaderImage();
    }
}
