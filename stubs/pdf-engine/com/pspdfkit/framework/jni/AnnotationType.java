// Stands in for the native PDF engine's annotation kinds, read from PDFBox's annotation subtypes.
package com.pspdfkit.framework.jni;

public enum AnnotationType {
    LINK, NOTE, FREETEXT, UNKNOWN;

    static AnnotationType of(String subtype) {
        if ("Link".equals(subtype)) return LINK;
        if ("Text".equals(subtype)) return NOTE;
        // Ink, Highlight and every other subtype fall to UNKNOWN here, though the engine itself
        // tells these kinds apart.
        return "FreeText".equals(subtype) ? FREETEXT : UNKNOWN;
    }
}
