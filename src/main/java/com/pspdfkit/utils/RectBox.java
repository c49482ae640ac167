/*
 * Pairs a rectangle in page coordinates with its on-screen position; set changes only the page
 * rectangle, and screenRect follows only when updateScreenRect is called.
 */
package com.pspdfkit.utils;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.support.annotation.NonNull;

/** A rectangle in page coordinates together with where it is shown on screen. */
public final class RectBox {
    @NonNull public final RectF pdfRect = new RectF();
    @NonNull public final RectF screenRect = new RectF();

    public void set(float left, float top, float right, float bottom) {
        pdfRect.set(left, top, right, bottom);
    }

    /** Maps the page rectangle through the render matrix, then the page matrix. */
    public void updateScreenRect(@NonNull Matrix renderMatrix, @NonNull Matrix pageMatrix) {
        // Order matters: the render matrix is applied first, then the page matrix maps the result
        // in place.
        renderMatrix.mapRect(screenRect, pdfRect);
        pageMatrix.mapRect(screenRect);
    }
}
