/*
 * Receives the billing setup outcome for PreviewActivity. When result.c() is false it logs the
 * result at debug level, and for result code 3 it also logs an error blaming outdated Play
 * services.
 */
package com.pritenix.core.ui;

import android.util.Log;

class BillingSetupListener implements com.android.vending.billing.c.b {
    final PreviewActivity activity;

    BillingSetupListener(PreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(com.android.vending.billing.g result) {
        if (!result.c()) {
            Log.d(PreviewActivity.TAG, "Problem setting up In-app Billing: " + result);

            int errorCode = result.a();
            if (errorCode == 3) {
                Log.e(PreviewActivity.TAG, "Billing unavailable, this usually means the play services on this devices are out of date");
            }
        }
    }
}
