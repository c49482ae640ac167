/*
 * Finishes hiding the kiosk header when the animation started by HeaderHideRunnable ends. It
 * detaches the header from the grid, puts the grid's top padding back to the item margin, and
 * clears the controller's headerView so the next FeatureImageUpdater run inflates a new header.
 */
package com.pritenix.core.adapter;

import android.animation.Animator;

import com.pritenix.core.R;

class HeaderHideListener implements Animator.AnimatorListener {
    final HeaderHideRunnable hideRunnable;

    HeaderHideListener(HeaderHideRunnable hideRunnable) {
        this.hideRunnable = hideRunnable;
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        hideRunnable.controller.gridView.removeHeaderView(hideRunnable.controller.headerView);
        int margin = hideRunnable.controller.activity.getResources().getDimensionPixelSize(R.dimen.kiosk_item_margins);

        hideRunnable.controller.gridView.setPadding(hideRunnable.controller.gridView.getPaddingLeft(), margin, hideRunnable.controller.gridView.getPaddingRight(), hideRunnable.controller.gridView.getPaddingBottom());
        hideRunnable.controller.gridView.scrollTo(0, -margin);

        // This is cleared only after the view has been removed from the grid.
        hideRunnable.controller.headerView = null;
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }

    @Override
    public void onAnimationStart(Animator animator) {
    }
}
