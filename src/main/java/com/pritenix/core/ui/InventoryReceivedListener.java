/*
 * Handles the inventory reply requested by InventoryLoadRunnable. When result.d() is false, it
 * walks the same product id list and skips ids that have no details in the inventory. For each
 * other id it stores skuDetails.b() in the application, with a true flag plus the purchase's d()
 * and e() values when inventory.c() holds for that id, and with a false flag otherwise.
 */
package com.pritenix.core.ui;

import android.app.Activity;

import com.pritenix.core.PritenixCoreApplication;

class InventoryReceivedListener implements com.android.vending.billing.c.c_2 {
    final InventoryLoadRunnable parent;

    InventoryReceivedListener(InventoryLoadRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void a(com.android.vending.billing.g result, com.android.vending.billing.h inventory) {
        if (!result.d()) {
            for (Object documentId : this.parent.documents) {
                com.android.vending.billing.k skuDetails;
                skuDetails = inventory.a((String) documentId);

                if (skuDetails != null) {
                    if (inventory.c((String) documentId)) {
                        com.android.vending.billing.i purchase = inventory.b((String) documentId);
                        PritenixCoreApplication.getInstance().setDataFull((String) documentId, skuDetails.b(), true, purchase.d(), purchase.e());
                    } else {
                        PritenixCoreApplication.getInstance().setDataValueAndFlag((String) documentId, skuDetails.b(), false);
                    }
                }
            }

            // getActivity() returns null once the fragment is detached, so the grid refresh is
            // dropped instead of failing.
            Activity activity = this.parent.fragment.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new NotifyDataChangedRunnable(this));
            }
        }
    }
}
