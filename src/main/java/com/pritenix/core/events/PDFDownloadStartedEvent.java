package com.pritenix.core.events;

/**
 * Event fired when a PDF download has started.
 */
public class PDFDownloadStartedEvent extends PDFDownloadEvent {

    /**
     * Adds nothing beyond the document id held by the base class.
     */
    public PDFDownloadStartedEvent(Integer documentId) {
        super(documentId);
    }

}
