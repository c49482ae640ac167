/*
 * Handles the end of an in-app purchase attempt for the preview activity. When result.c() is true,
 * the stored value for the key purchase.b() is written back through setDataFull together with a
 * true flag, purchase.d() and purchase.e(), and then the activity is notified. Otherwise the code
 * from result.a() chooses between logging only, showing a toast, and also resetting the
 * application's first-resume state.
 */
package com.pritenix.core.ui;

import android.util.Log;

import com.pritenix.core.PritenixCoreApplication;
import com.pritenix.core.R;

/**
 * Callback to fire when purchase has finished
 */
class PurchaseFinishedListener implements com.android.vending.billing.c.a {

	private final PreviewActivity activity;

	PurchaseFinishedListener(PreviewActivity owner) {
		activity = owner;
	}

	@Override
	public void a(com.android.vending.billing.g result, com.android.vending.billing.i purchase) {
		if (result.c()) {
			Log.d(PreviewActivity.TAG, "Purchase of " + purchase.b() + " successful");
			// The previous value is read first so that setDataFull receives it unchanged alongside
			// the new arguments.
			String oldData = PritenixCoreApplication.getInstance().getDataValue(purchase.b());
			PritenixCoreApplication.getInstance().setDataFull(purchase.b(), oldData, true, purchase.d(), purchase.e());
			activity.onPurchaseSucceeded();
		} else {
			// Oh noes, there was a problem.
			Log.d(PreviewActivity.TAG, "Error purchasing: " + result);
			// Codes -1005 and 8 are only logged, and codes 2 and 4 show a failure toast. Codes 5,
			// 6 and 7, and any code not listed, show a toast and also reset first resume.
			if (result.a() == -1005) {
				Log.d(PreviewActivity.TAG, "Purchase request cancelled or item unavailable");
			} else if (result.a() == 2) {
				SuperToastFactory.createFailureToast(activity, activity.getString(R.string.no_internet_toast_message)).show();
				Log.e(PreviewActivity.TAG, "Network error during IAB!");
			} else if (result.a() == 4) {
				SuperToastFactory.createFailureToast(activity, activity.getString(R.string.iab_item_not_available)).show();
			}
			else if (result.a() == 5
					|| result.a() == 6) {
				SuperToastFactory.createFailureToast(activity, activity.getString(R.string.iab_unknown_error)).show();
				PritenixCoreApplication.getInstance().resetFirstResume();
			} else if (result.a() == 7) {
				Log.d(PreviewActivity.TAG, "Item already owned");
				SuperToastFactory.createSuccessToast(activity, activity.getString(R.string.iab_item_already_owned)).show();
				PritenixCoreApplication.getInstance().resetFirstResume();
			} else if (result.a() == 8) {
				Log.e(PreviewActivity.TAG, "Item not owned: " + purchase.b() + " check you in app billing settings, this item should not be consumable");
			} else {
				Log.e(PreviewActivity.TAG, "Unkown error occured");
				SuperToastFactory.createFailureToast(activity, activity.getString(R.string.iab_unknown_error)).show();
				PritenixCoreApplication.getInstance().resetFirstResume();
			}
		}
	}
}
