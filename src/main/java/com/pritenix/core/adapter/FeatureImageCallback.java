/*
 * Picasso callback for the kiosk header image: when the image loads, it hides the header's
 * progress indicator and shows its options menu through the controller's headerView.
 */
package com.pritenix.core.adapter;

import android.view.View;

import com.pritenix.core.R;
import com.squareup.picasso.Callback;

class FeatureImageCallback implements Callback {
    final FeatureImageUpdater updater;

    FeatureImageCallback(FeatureImageUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void onSuccess() {
        updater.controller.headerView.findViewById(R.id.header_image_progress).setVisibility(View.INVISIBLE);
        updater.controller.headerView.findViewById(R.id.item_options_menu).setVisibility(View.VISIBLE);
    }

    @Override
    public void onError() {
    }
}
