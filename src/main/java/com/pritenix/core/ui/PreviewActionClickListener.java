/*
 * Click listener that hands the preview action to PreviewActivity.performPreviewAction.
 */
package com.pritenix.core.ui;

import android.view.View;

class PreviewActionClickListener implements View.OnClickListener {
    final PreviewActivity activity;

    PreviewActionClickListener(PreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.performPreviewAction();
    }
}
