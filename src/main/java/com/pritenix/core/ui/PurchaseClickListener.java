/*
 * Handles the preview's purchase button. Offline it shows a no-internet warning. Online it opens
 * the document if it is already purchased; otherwise it starts the purchase flow for the
 * activity's product id through the billing helper, and the activity's purchaseFinishedListener
 * receives the outcome.
 */
package com.pritenix.core.ui;

import android.util.Log;
import android.view.View;

import com.pritenix.core.PritenixCoreApplication;
import com.pritenix.core.R;

class PurchaseClickListener implements View.OnClickListener {
    final PreviewActivity activity;

    PurchaseClickListener(PreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (PritenixCoreApplication.getInstance().isNetworkAvailable()) {
            if (activity.isPurchased()) {
                activity.openPurchasedDocument();
            } else {
                try {
                    activity.billingHelper.a(activity, activity.getProductId(), 1, activity.purchaseFinishedListener);
                } catch (IllegalStateException ise) {
                    Log.e(PreviewActivity.TAG, ise.getLocalizedMessage());
                    SuperToastFactory.createFailureToast(activity, activity.getString(R.string.iab_billing_unavailable)).show();
                }
            }
        } else {
            SuperToastFactory.createWarningToast(activity, activity.getString(R.string.no_internet_toast_message)).show();
        }
    }
}
