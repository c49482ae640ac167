/*
 * Callback interface for a shown document's life: one of the load methods reports the outcome,
 * then taps and page changes follow. onPageClick's return value decides whether a tapped link's
 * own action still runs.
 */
package com.pspdfkit.listeners;

import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.document.PSPDFDocument;

/** Events of a shown document: loading, taps on pages and page changes. */
public interface DocumentListener {
    void onDocumentLoaded(@NonNull PSPDFDocument document);

    void onDocumentLoadFailed(Throwable exception);

    /**
     * A tap on a page; the point is in page coordinates. Returning false lets a tapped annotation
     * (a link) run its action.
     */
    boolean onPageClick(@NonNull PSPDFDocument document, int pageIndex, @Nullable MotionEvent event, @Nullable PointF viewCoordinates, @Nullable Annotation clickedAnnotation);

    void onPageChanged(@NonNull PSPDFDocument document, int pageIndex);
}
