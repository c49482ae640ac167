// Stands in for the native PDF engine's note annotation data, handing on to PDFBox.
package com.pspdfkit.framework.jni;

public final class NoteAnnotationExt {
}
