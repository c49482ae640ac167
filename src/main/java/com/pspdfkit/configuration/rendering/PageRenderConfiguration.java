/*
 * Immutable options for rendering one page, copied field by field from its Builder. By default the
 * whole page is rendered on white paper into a new bitmap, with the cache in use and no inversion
 * or grayscale. Calling region switches to partial rendering and sets all four region values at
 * once.
 */
package com.pspdfkit.configuration.rendering;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;

/** How PSPDFDocument renders a page into a bitmap. */
public final class PageRenderConfiguration {
    /** Rendered into instead of a new bitmap; must have the requested size. */
    @Nullable public final Bitmap reuseBitmap;
    /** Renders the page scaled to regionFullPageWidth x regionFullPageHeight with its top left corner at (regionX, regionY) of the bitmap. */
    public final boolean renderRegion;
    public final int regionX, regionY, regionFullPageWidth, regionFullPageHeight;
    @ColorInt public final int paperColor;
    public final boolean invertColors, toGrayscale;
    /** Takes and keeps whole-page renders in the bitmap cache. */
    public final boolean useCache;

    /**
     * Package-private, so configurations come only from Builder.build.
     */
    PageRenderConfiguration(Builder b) {
        reuseBitmap = b.reuseBitmap;
        renderRegion = b.renderRegion;
        regionX = b.regionX;
        regionY = b.regionY;
        regionFullPageWidth = b.regionFullPageWidth;
        regionFullPageHeight = b.regionFullPageHeight;
        paperColor = b.paperColor;
        invertColors = b.invertColors;
        toGrayscale = b.toGrayscale;
        useCache = b.useCache;
    }

    public static final class Builder {
        Bitmap reuseBitmap;
        /**
         * Stays false until region is called. The four region ints default to 0 and only matter
         * once it is true.
         */
        boolean renderRegion;
        int regionX, regionY, regionFullPageWidth, regionFullPageHeight;
        int paperColor = Color.WHITE;
        boolean invertColors, toGrayscale;
        boolean useCache = true;

        public Builder reuseBitmap(@Nullable Bitmap bitmap) {
            reuseBitmap = bitmap;
            return this;
        }

        /**
         * Example: region(-200, -300, 2000, 3000) into a 500 x 500 bitmap places the 2000 x 3000
         * page's corner at (-200, -300). The bitmap then shows page pixels 200 to 700 across and
         * 300 to 800 down.
         */
        public Builder region(int x, int y, int fullPageWidth, int fullPageHeight) {
            renderRegion = true;
            regionX = x;
            regionY = y;
            regionFullPageWidth = fullPageWidth;
            regionFullPageHeight = fullPageHeight;
            return this;
        }

        public Builder paperColor(@ColorInt int color) {
            paperColor = color;
            return this;
        }

        public Builder invertColors(boolean invert) {
            invertColors = invert;
            return this;
        }

        public Builder toGrayscale(boolean grayscale) {
            toGrayscale = grayscale;
            return this;
        }

        public Builder useCache(boolean cache) {
            useCache = cache;
            return this;
        }

        public PageRenderConfiguration build() {
            return new PageRenderConfiguration(this);
        }
    }
}
