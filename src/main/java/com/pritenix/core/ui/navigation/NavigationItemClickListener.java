/*
 * Forwards the position of a clicked drawer row to the fragment's selection listener, which is the
 * host activity set in onAttach. Clicks after detach, when that listener is null, are dropped.
 */
package com.pritenix.core.ui.navigation;

import android.view.View;
import android.widget.AdapterView;

class NavigationItemClickListener implements AdapterView.OnItemClickListener {

    final MenuDrawerFragment fragment;

    NavigationItemClickListener(MenuDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (fragment.itemSelectedListener != null) {
            fragment.itemSelectedListener.onMenuDrawerItemSelected(position);
        }
    }

}
