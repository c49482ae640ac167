/*
 * Holds its KioskFragment, and when a() is called with a result whose c() is true, sets the
 * fragment's readyToLoad and starts loadDocuments if a reload is pending or this is the first
 * resume. When c() is false it only logs.
 */
package com.pritenix.core.ui;

import android.util.Log;

import com.pritenix.core.PritenixCoreApplication;

/**
 * Listener to observe whether setup of in-app billing service was succesfull
 */
class KioskBillingSetupListener implements com.android.vending.billing.c.b {

	private final KioskFragment owner;

	KioskBillingSetupListener(KioskFragment owner) {
		this.owner = owner;
	}

	@Override
	public void a(com.android.vending.billing.g result) {
		// On this branch readyToLoad is left unchanged and nothing is loaded.
		if (!result.c()) {
			Log.d(KioskFragment.TAG, "Problem setting up In-app Billing: " + result);
			// The value 3 gets an extra error-level log; any other value gets only the debug line.
			if (result.a() == 3) {
				Log.e(KioskFragment.TAG, "Billing unavailable, this usually means the play services on this devices are out of date");
			}
		} else {
			// readyToLoad stays true whether or not a load starts in this call.
			owner.readyToLoad = true;
			// consumeFirstResume is only called when no reload is pending. The pending flag is
			// cleared before loading.
			if (owner.pendingReload || PritenixCoreApplication.getInstance().consumeFirstResume()) {
				owner.pendingReload = false;
				owner.loadDocuments();
			}
		}
	}
}
