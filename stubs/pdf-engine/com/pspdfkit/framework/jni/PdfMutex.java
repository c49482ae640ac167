// Stands in for the native PDF engine's global lock (the engine hands on to PDFBox, which is not thread-safe).
package com.pspdfkit.framework.jni;

public final class PdfMutex {
    private static final Object LOCK = new Object();

    public static Object get() {
        return LOCK;
    }
}
