/*
 * Wraps PreviewActivity.updatePreview so it can be posted or scheduled as a Runnable.
 */
package com.pritenix.core.ui;

class PreviewUpdateRunnable implements Runnable {
    final PreviewActivity activity;

    PreviewUpdateRunnable(PreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.updatePreview();
    }
}
