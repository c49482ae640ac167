/*
 * Holds one search hit's page-space rectangles and converts them to view space whenever the page's
 * matrices change. It paints them with a shared, multiply-blended yellow paint whose alpha carries
 * the fade progress. updateDisplay must run before drawing has anything to paint.
 */
package com.pspdfkit.framework.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.support.annotation.NonNull;

import com.pspdfkit.framework.model.PageElement;
import com.pspdfkit.framework.utilities.DimenUtils;

import java.util.ArrayList;
import java.util.List;

/** Found text on a page, highlighted over it; the one to scroll to is animated in. */
public final class SearchResult implements PageElement {
    /**
     * Shared by every instance; each draw sets the alpha first, so an earlier fade value never
     * carries into the next draw.
     */
    private static final Paint paint = new Paint();

    public final int pageIndex;
    /** The text's rectangles in page coordinates. */
    @NonNull public final List<RectF> rects;
    public final boolean scrollToResult;
    /**
     * Rebuilt from rects on every updateDisplay, and empty until the first call.
     */
    private final List<RectF> screenRects = new ArrayList<>();

    static {
        paint.setColor(Color.rgb(255, 230, 0));
        // Multiply darkens the text under the highlight instead of covering it, so the text stays
        // readable.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
    }

    public SearchResult(int pageIndex, @NonNull List<RectF> rects, boolean scrollToResult) {
        this.pageIndex = pageIndex;
        // The list is kept, not copied.
        this.rects = rects;
        this.scrollToResult = scrollToResult;
    }

    @Override
    public void updateDisplay(Matrix renderMatrix, Matrix pageMatrix) {
        screenRects.clear();
        for (RectF rect : rects) {
            RectF screenRect = new RectF();
            DimenUtils.transformRect(renderMatrix, pageMatrix, rect, screenRect);
            screenRects.add(screenRect);
        }
    }

    @Override
    public void draw(Context context, Canvas canvas) {
        drawWithProgress(context, canvas, 1);
    }

    /** Fades the highlight in; progress runs from 0 to 1. */
    public void drawWithProgress(Context context, Canvas canvas, float progress) {
        // Clamped to 0..1, then scaled and truncated: 0.5 gives alpha 127, 1.5 gives 255 and -0.2
        // gives 0.
        paint.setAlpha((int) (255 * Math.max(0, Math.min(1, progress))));
        for (RectF rect : screenRects) {
            canvas.drawRect(rect, paint);
        }
    }
}
