// Stands in for the native PDF engine's annotation drawing options; PDFBox draws appearances with the page.
package com.pspdfkit.framework.jni;

public final class AnnotationRenderingConfig {
}
