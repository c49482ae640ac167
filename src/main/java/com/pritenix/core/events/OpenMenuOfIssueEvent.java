/*
 * Event that carries the view whose action menu should open and the issue document it belongs to.
 * Both are fixed at construction and read back through getters.
 */
package com.pritenix.core.events;

import android.view.View;

import com.pritenix.core.data.model.PublishedDocument;

/**
 * Event class for opening the action menu of an issue.
 */
public class OpenMenuOfIssueEvent {

    private final View view;
    private final PublishedDocument document;

    public OpenMenuOfIssueEvent(View view, PublishedDocument document) {
        this.view = view;
        this.document = document;
    }

    public PublishedDocument getDocument() {
        return document;
    }

    public View getView() {
        return view;
    }


}
