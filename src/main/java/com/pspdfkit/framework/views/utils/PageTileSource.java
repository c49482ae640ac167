/*
 * Makes a fresh ARGB_8888 bitmap of the given size each time call runs, and emits it as a one-item
 * Observable.
 */
package com.pspdfkit.framework.views.utils;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import rx.Observable;
import rx.functions.Func0;

/** A new bitmap for a tile's render, made when subscribed; the shown one is left as it is until the render is done. */
public final class PageTileSource implements Func0<Observable<Bitmap>> {
    private final int width, height;

    public PageTileSource(@NonNull PageTile tile, int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public Observable<Bitmap> call() {
        // Four bytes per pixel: a 512 × 512 tile takes 1 MiB.
        return Observable.just(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }
}
