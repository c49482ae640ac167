/*
 * Callback for the life of a text selection on one page: start, changes, end.
 */
package com.pspdfkit.listeners;

import com.pspdfkit.document.PSPDFDocument;

/** Text selection on a page; offsets are character indexes, the end exclusive. */
public interface TextSelectionListener {
    /** Returning false cancels the selection. */
    boolean onTextSelectionStarted(PSPDFDocument document, int pageIndex, int startOffset, int endOffset);

    /**
     * Offsets 3 and 7 cover four characters, indexes 3 to 6.
     */
    void onTextSelectionChanged(PSPDFDocument document, int pageIndex, int startOffset, int endOffset);

    void onTextSelectionEnded(int pageIndex);
}
