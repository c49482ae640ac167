/*
 * Wraps one page of a native document, opening the native page and its text parser only on first
 * use and releasing both in close. Because close clears both fields, a later getPage reopens the
 * page. The uid is built from the document uid and the page's index within that document.
 */
package com.pspdfkit.framework.model;

import com.pspdfkit.framework.jni.Document;
import com.pspdfkit.framework.jni.Page;
import com.pspdfkit.framework.jni.TextParser;
import com.pspdfkit.framework.utilities.Logger;

/**
 * Wraps a lazily-opened {@link com.pspdfkit.framework.jni.Page}.
 */
public final class ModelPage {
    private final Document document;
    private final int             pageIndex;
    private final int             globalIndex;
          final String            uid;
    private Page       page;
    private TextParser textParser;

    static ModelPage create(Document document, int pageIndex, int globalIndex, String uid) {
        return new ModelPage(document, pageIndex, globalIndex, uid);
    }

    private ModelPage(Document document, int pageIndex, int globalIndex, String uid) {
        this.document = document;
        this.pageIndex = pageIndex;
        this.globalIndex = globalIndex;
        // Example: a document uid of "doc" with pageIndex 2 gives "doc_p2"; pageIndex is the index
        // inside its own file, not globalIndex.
        this.uid = String.format("%s_p%d", uid, pageIndex);
    }

    public final Page getPage() {
        if (page == null) {
            page = document.getPage(pageIndex);
            Logger.log(1, "PSPDFKit.Page", "Loading page " + pageIndex);
        }
        return page;
    }

    final TextParser getTextParser() {
        if (textParser == null) {
            textParser = getPage().getTextParser();
        }
        return textParser;
    }

    /**
     * Does nothing if the page was never opened; otherwise the text parser, if any, is closed
     * before the page, and both fields are nulled so later calls load them again.
     */
    public final void close() {
        if (page != null) {
            Logger.log(1, "PSPDFKit.Page", "Closing page %d", pageIndex);
            if (textParser != null) {
                textParser.close();
                textParser = null;
            }
            page.close();
            page = null;
        }
    }
}
