/*
 * Picasso callback for one preview grid cell. It hides that cell's progress wheel once the image
 * load ends, whether it succeeds or fails, and shows no error view.
 */
package com.pritenix.core.ui;

import android.view.View;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.squareup.picasso.Callback;

class GridImageLoadCallback implements Callback {
    final PreviewGridAdapter adapter;
    final ProgressWheel wheel;

    GridImageLoadCallback(PreviewGridAdapter adapter, ProgressWheel wheel) {
        this.adapter = adapter;
        this.wheel = wheel;
    }

    @Override
    public void onError() {
        // INVISIBLE rather than GONE keeps the wheel's space in the cell layout.
        wheel.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onSuccess() {
        wheel.setVisibility(View.INVISIBLE);
    }
}
