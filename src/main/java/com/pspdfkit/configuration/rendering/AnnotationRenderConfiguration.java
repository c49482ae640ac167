/*
 * Immutable holder of the link highlight colour. The Builder starts from the library's colour
 * resource, so callers only set what they change, while the public constructor takes a colour
 * directly.
 */
package com.pspdfkit.configuration.rendering;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.pspdfkit.R;

/** How annotations are drawn over the page: the colour of a pressed link. */
public final class AnnotationRenderConfiguration {
    @ColorInt public final int linkHighlightColor;

    public AnnotationRenderConfiguration(@ColorInt int linkHighlightColor) {
        this.linkHighlightColor = linkHighlightColor;
    }

    public static final class Builder {
        private int linkHighlightColor;

        public Builder(@NonNull Context context) {
            // Resolved once through ContextCompat when the builder is created, using the given
            // context's resources.
            linkHighlightColor = ContextCompat.getColor(context, R.color.pspdf__link_highlight);
        }

        public Builder linkHighlightColor(@ColorInt int color) {
            linkHighlightColor = color;
            return this;
        }

        public AnnotationRenderConfiguration build() {
            return new AnnotationRenderConfiguration(linkHighlightColor);
        }
    }
}
