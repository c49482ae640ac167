/*
 * Forwards system UI visibility changes to a TouchImageView, calling onSystemUiShown only when the
 * new visibility has no flags set.
 */
package com.pritenix.core.ui.widget;

import android.view.View;

class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {

    final TouchImageView touchImageView;

    SystemUiVisibilityListener(TouchImageView touchImageView) {
        this.touchImageView = touchImageView;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
            touchImageView.onSystemUiShown();
        }
    }
}
