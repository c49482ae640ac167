/*
 * Starts the header's hide animation, fading it to transparent at half its size; the
 * HeaderHideListener it attaches removes the view when the animation ends.
 */
package com.pritenix.core.adapter;

import android.view.ViewPropertyAnimator;

class HeaderHideRunnable implements Runnable {
    final KioskHeaderController controller;

    HeaderHideRunnable(KioskHeaderController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        ViewPropertyAnimator animation = controller.headerView.animate();

        animation.alpha(0f)
                .scaleX(0.5f)
                .scaleY(0.5f)
                .setListener(new HeaderHideListener(this));
    }
}
