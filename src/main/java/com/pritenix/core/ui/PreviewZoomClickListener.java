/*
 * On click, zooms the preview to its current zoomLevel capped at 5, so 7 gives 5 and 3 stays 3.
 */
package com.pritenix.core.ui;

import android.view.View;

class PreviewZoomClickListener implements View.OnClickListener {
    final PreviewActivity activity;

    PreviewZoomClickListener(PreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.zoomTo(Math.min(activity.zoomLevel, 5));
    }
}
