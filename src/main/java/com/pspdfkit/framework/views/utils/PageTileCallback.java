/*
 * Receives a finished tile bitmap on the render's thread and moves it onto the tile on the main
 * thread. The scale captured at construction acts as a version check, so a render made for an
 * earlier zoom is thrown away.
 */
package com.pspdfkit.framework.views.utils;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.view.animation.AnimationUtils;

import com.pspdfkit.framework.utilities.Logger;

import rx.Subscriber;

/** Shows a finished tile render on the main thread, unless the page was zoomed meanwhile. */
public final class PageTileCallback extends Subscriber<Bitmap> {
    @NonNull private final PageTile tile;
    private final int anchorX, anchorY;
    private final float scale;

    public PageTileCallback(@NonNull PageTile tile, int anchorX, int anchorY) {
        this.tile = tile;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        // Captured now, so a zoom that changes tile.scale before the result arrives marks this
        // render stale.
        this.scale = tile.scale;
    }

    @Override
    public void onNext(final Bitmap bitmap) {
        // View.post runs the update on the main thread, where drawing reads the tile fields.
        tile.view.post(new Runnable() {
            @Override
            public void run() {
                // Stale render: it is dropped and the tile keeps whatever it showed before.
                if (tile.scale != scale) {
                    return;
                }
                tile.bitmap = bitmap;
                tile.anchorX = anchorX;
                tile.anchorY = anchorY;
                // Starts the fade-in from this frame; the invalidate below schedules the first
                // frame to draw it.
                tile.fadeStart = AnimationUtils.currentAnimationTimeMillis();
                tile.ready.set(true);
                ViewCompat.postInvalidateOnAnimation(tile.view);
            }
        });
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        // Only logged; the tile stays as it was and is not marked ready.
        Logger.error("PSPDFKit.PageTile", e, "Failed to render a page tile.");
    }
}
