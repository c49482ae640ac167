package com.pritenix.core.events;

import com.pritenix.core.data.model.PublishedDocument;

/**
 * Event class for opening a document in the preview
 */
public class OpenDocumentInPreviewEvent {

    private PublishedDocument document;

    /**
     * Carries the document to open in the preview, stored as given.
     */
    public OpenDocumentInPreviewEvent(PublishedDocument document) {
        this.document = document;
    }

    public PublishedDocument getDocument() {
        return document;
    }
}
