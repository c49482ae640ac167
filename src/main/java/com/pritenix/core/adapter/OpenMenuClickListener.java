/*
 * Click handler for a kiosk cell's options button. It posts to the default EventBus an
 * OpenMenuOfIssueEvent that carries the clicked view and the document captured when the cell was
 * bound.
 */
package com.pritenix.core.adapter;

import android.view.View;

import com.pritenix.core.data.model.PublishedDocument;
import com.pritenix.core.events.OpenMenuOfIssueEvent;

import de.greenrobot.event.EventBus;

class OpenMenuClickListener implements View.OnClickListener {
    final KioskItemAdapter adapter;
    final PublishedDocument document;

    OpenMenuClickListener(KioskItemAdapter adapter, PublishedDocument document) {
        this.adapter = adapter;
        this.document = document;
    }

    @Override
    public void onClick(View view) {
        EventBus.getDefault().post(new OpenMenuOfIssueEvent(view, document));
    }
}
