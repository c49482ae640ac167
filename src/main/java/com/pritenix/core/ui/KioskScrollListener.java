/*
 * Turns the fragment's pull-to-refresh on only while the grid shows its first item fully at the
 * top.
 */
package com.pritenix.core.ui;

import android.widget.AbsListView;

class KioskScrollListener implements AbsListView.OnScrollListener {
    final KioskFragment fragment;

    KioskScrollListener(KioskFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Pull-to-refresh enabling code
        int topRowVerticalPosition =
                (fragment.getGridView() == null || fragment.getGridView().getChildCount() == 0) ? 0 : fragment.getGridView().getChildAt(0).getTop() - fragment.getGridView().getPaddingTop();
        // Example: with 8 px top padding, a first child at top 8 gives offset 0 and enables
        // refresh; at top 3 the offset is -5 and refresh is disabled.
        fragment.refreshLayout.setEnabled(topRowVerticalPosition >= 0 && firstVisibleItem == 0);
    }
}
