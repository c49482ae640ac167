/*
 * Click listener that posts an OpenMenuOfFeaturedIssueEvent carrying the clicked view to the
 * default EventBus, for whichever subscriber opens the menu.
 */
package com.pritenix.core.ui.widget;

import android.view.View;

import com.pritenix.core.events.OpenMenuOfFeaturedIssueEvent;

import de.greenrobot.event.EventBus;

class OpenMenuClickListener implements View.OnClickListener {

    final HeaderGridView.HeaderGridItem owner;

    OpenMenuClickListener(HeaderGridView.HeaderGridItem owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        EventBus.getDefault().post(new OpenMenuOfFeaturedIssueEvent(view));
    }
}
