/*
 * Immutable holder of the grid's background colour. Instances come only from the Builder, which
 * starts from the colour resource resolved through the given context and lets callers override it
 * before build.
 */
package com.pspdfkit.configuration.theming;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.pspdfkit.R;

/** Colours of the thumbnail grid. */
public final class ThumbnailGridThemeConfiguration {
    @ColorInt private final int backgroundColor;

    /**
     * Package-private, so the Builder is the only way to create one.
     */
    ThumbnailGridThemeConfiguration(@ColorInt int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @ColorInt
    public int getBackgroundColor() {
        return backgroundColor;
    }

    public static final class Builder {
        private int backgroundColor;

        public Builder(@NonNull Context context) {
            backgroundColor = ContextCompat.getColor(context, R.color.pspdf__thumbnail_grid_background);
        }

        public Builder backgroundColor(@ColorInt int color) {
            backgroundColor = color;
            return this;
        }

        public ThumbnailGridThemeConfiguration build() {
            return new ThumbnailGridThemeConfiguration(backgroundColor);
        }
    }
}
