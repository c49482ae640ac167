/*
 * Holds one page's tile state: fixed render inputs set at construction, the visible rectangle and
 * scale a render is made for, and the rendered bitmap with its anchor. A PageTileCallback fills
 * bitmap, anchor, fadeStart and ready on the main thread when a render arrives; recycle undoes all
 * of that and cancels the pending render. Sizes for new bitmaps go through alignWidth and
 * alignHeight.
 */
package com.pspdfkit.framework.views.utils;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.pspdfkit.framework.model.DocumentModel;

import java.util.concurrent.atomic.AtomicBoolean;

import rx.Subscription;

/**
 * The sharp render of a zoomed page's visible part, drawn over the page's whole bitmap. The bitmap
 * shows the page at {@link #scale} with the page's corner at (anchorX, anchorY) of the bitmap;
 * x and y follow the page's translation on screen.
 */
public final class PageTile {
    @NonNull public final View view;
    @NonNull public final DocumentModel documentModel;
    public final int pageIndex;
    public final int backgroundColor;
    /** The page bounds in the view at scale 1. */
    @NonNull public final Rect pageRect;
    public final boolean invertColors, grayscale;
    @NonNull public final Rect visibleRect = new Rect();
    @NonNull public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Set to true by the callback on the main thread, and back to false by recycle.
     */
    @NonNull public final AtomicBoolean ready = new AtomicBoolean(false);
    public float scale = 1f;
    public int x, y, anchorX, anchorY;
    /** The canvas's limits, -1 until the first draw. */
    public int maxBitmapWidth = -1, maxBitmapHeight = -1;
    /** Start of the fade-in, -1 when none runs. */
    public long fadeStart = -1;
    @Nullable public Bitmap bitmap;
    @Nullable public Subscription loadSubscription;

    public PageTile(@NonNull View view, @NonNull DocumentModel documentModel, int pageIndex, int backgroundColor,
                    @NonNull Rect pageRect, boolean invertColors, boolean grayscale) {
        this.view = view;
        this.documentModel = documentModel;
        this.pageIndex = pageIndex;
        this.backgroundColor = backgroundColor;
        // Copied, so later changes to the caller's Rect do not move this tile.
        this.pageRect = new Rect(pageRect);
        this.invertColors = invertColors;
        this.grayscale = grayscale;
    }

    public int alignWidth(int width) {
        return align(width, maxBitmapWidth);
    }

    public int alignHeight(int height) {
        return align(height, maxBitmapHeight);
    }

    /** Rounds up to whole 64-pixel blocks, within the canvas limit once it is known. */
    private static int align(int size, int max) {
        // Adding 63 and masking off the low six bits rounds up: 100 becomes 128, 0 becomes 64.
        int aligned = (Math.max(size, 1) + 63) & ~63;
        // Under a limit the result can fall off the 64 grid: 128 with a limit of 100 gives 100; -1
        // means no limit.
        return max > 0 ? Math.min(aligned, max) : aligned;
    }

    /** Stops loading and drops the render. */
    public void recycle() {
        // Unsubscribing first keeps a render still in flight from filling the tile after it was
        // cleared.
        if (loadSubscription != null) {
            loadSubscription.unsubscribe();
            loadSubscription = null;
        }
        ready.set(false);
        bitmap = null;
        fadeStart = -1;
    }
}
