package com.pritenix.core.events;

/**
 * Event fired when a PDF download has ended, carrying a message and a success flag.
 */
public class PDFDownloadEndedEvent extends PDFDownloadEvent {

    private String message;
    private boolean success;

    /**
     * documentId goes to the base class; message and success are kept with it.
     */
    public PDFDownloadEndedEvent(Integer documentId, String message, boolean success) {
        super(documentId);
        this.message = message;
        this.success = success;
    }
}
