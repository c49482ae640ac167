/*
 * Runs on the UI thread after a server-forced logout: shows a failure toast, then runs the
 * activity's shared logout steps.
 */
package com.pritenix.core.ui.navigation;

import com.pritenix.core.R;
import com.pritenix.core.ui.SuperToastFactory;

class ForcedLogoutRunnable implements Runnable {

    final BaseNavigationActivity activity;

    ForcedLogoutRunnable(BaseNavigationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run(){
        SuperToastFactory.createFailureToast(activity, activity.getString(R.string.logout_forced_by_server)).show();
        activity.performLogoutTasks();
    }

}
