package com.pritenix.core.events;

import android.view.View;

/**
 * Event class for opening the action menu of a featured issue.
 */
public class OpenMenuOfFeaturedIssueEvent {

    private final View view;

    /**
     * Carries only the view; no document goes with this event.
     */
    public OpenMenuOfFeaturedIssueEvent(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }
}
