/*
 * Lists what a page view hands an overlay: a starting point, its touch events, each change of its
 * two matrices and its canvas.
 */
package com.pspdfkit.framework.views.page;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.support.annotation.NonNull;
import android.view.MotionEvent;

/** A mode that takes over a page view's touches and draws over it, such as text selection. */
public interface PageOverlay {
    void enterSelectionMode(@NonNull PDFInternalPageView pageView, int x, int y);

    /** True when the overlay consumed the event. */
    boolean onTouchEvent(@NonNull MotionEvent event);

    /** Follows the page's render matrix and page matrix. */
    void transformSelection(@NonNull Matrix renderMatrix, @NonNull Matrix pageMatrix);

    void draw(Canvas canvas);
}
