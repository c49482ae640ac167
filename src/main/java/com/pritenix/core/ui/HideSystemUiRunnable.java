/*
 * FullscreenActivity's handler posts this with a delay to hide the system bars again.
 */
package com.pritenix.core.ui;

class HideSystemUiRunnable implements Runnable {
    final FullscreenActivity activity;

    HideSystemUiRunnable(FullscreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.hideSystemUi();
    }
}
