/*
 * Keeps FullscreenActivity.systemUiVisible in step with the window. The flag is true only when the
 * reported visibility equals SYSTEM_UI_FLAG_VISIBLE, meaning no flags are set, and false for any
 * other combination.
 */
package com.pritenix.core.ui;

import android.view.View;

class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    final FullscreenActivity activity;

    SystemUiVisibilityListener(FullscreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
            activity.systemUiVisible = true;
        } else {
            activity.systemUiVisible = false;
        }
    }
}
