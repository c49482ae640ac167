// Stands in for the native PDF engine's link annotation data, handing on to PDFBox.
package com.pspdfkit.framework.jni;

public final class LinkAnnotationExt {
    private final PDFAction action;

    LinkAnnotationExt(PDFAction action) {
        this.action = action;
    }

    /** The link's target (go to page, URI or named action), or null when it has none. */
    public PDFAction getAction() {
        return action;
    }
}
