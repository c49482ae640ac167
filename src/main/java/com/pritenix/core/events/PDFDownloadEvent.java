/*
 * Common base for PDF download events, holding the id of the document being downloaded.
 */
package com.pritenix.core.events;

public abstract class PDFDownloadEvent {

    private Integer documentId;

    public PDFDownloadEvent(Integer documentId) {
        this.documentId = documentId;
    }

    public Integer getDocumentId() {
        return documentId;
    }
}
