/*
 * Converts between dp and pixels and between page and view coordinates, and handles
 * platform-version differences in drawing and listener removal. transformRect and
 * transformRectInPlace are inverses: the forward path applies the render matrix and then the page
 * matrix, and the backward path undoes the page matrix and then the render matrix.
 */
package com.pspdfkit.framework.utilities;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Sizes and coordinates. A page view shows page coordinates (points, origin bottom left) through
 * its render matrix (page to page-bounds pixels) followed by its page matrix (pan and zoom).
 */
public final class DimenUtils {
    /** Smallest touch target of an annotation, in dp. */
    private static final int MIN_TOUCH_SIZE_DP = 24;

    public static int dpToPx(Context context, int dp) {
        // Rounded to the nearest pixel: 24 dp is 36 px at density 1.5 and 48 px at 2.0.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Before API 18, hardware drawing knows neither the multiply blending of the text highlight
     * nor clipping under a transformed canvas, so page views draw in software there.
     */
    public static void prepareView(View view) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @SuppressWarnings("deprecation")
    public static void removeOnGlobalLayoutListener(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Before API 16, removeGlobalOnLayoutListener is the only name.
            observer.removeOnGlobalLayoutListener(listener);
        } else {
            observer.removeGlobalOnLayoutListener(listener);
        }
    }

    /** The screen rect around the given bounds, grown to the smallest touch target. */
    public static Rect toViewRect(Context context, RectF bounds) {
        Rect rect = new Rect();
        // roundOut rounds outward, so the integer rect covers all of the bounds.
        bounds.roundOut(rect);
        int min = dpToPx(context, MIN_TOUCH_SIZE_DP);
        // A negative inset grows the rect on both sides: width 10 with min 48 insets by -19 per
        // side and ends at 48. Integer division truncates, so width 11 insets by -18 and ends at
        // 47.
        if (rect.width() < min) rect.inset((rect.width() - min) / 2, 0);
        if (rect.height() < min) rect.inset(0, (rect.height() - min) / 2);
        return rect;
    }

    /** Page coordinates to view coordinates. */
    public static void transformRect(Matrix renderMatrix, Matrix pageMatrix, RectF source, RectF target) {
        // Writes into target and leaves source unchanged, then applies the page matrix to target
        // in place.
        renderMatrix.mapRect(target, source);
        pageMatrix.mapRect(target);
    }

    /** View coordinates back to page coordinates, in place (top above bottom afterwards, as in the page). */
    public static void transformRectInPlace(Matrix renderMatrix, Matrix pageMatrix, RectF rect) {
        // One matrix is reused for both inversions; a matrix that cannot be inverted, such as a
        // zero scale, skips its step.
        Matrix inverse = new Matrix();
        if (pageMatrix.invert(inverse)) inverse.mapRect(rect);
        if (renderMatrix.invert(inverse)) inverse.mapRect(rect);
        // mapRect leaves top numerically below bottom; swapping them gives top above bottom, as
        // page coordinates with a bottom-left origin expect.
        rect.set(rect.left, rect.bottom, rect.right, rect.top);
    }
}
