/*
 * Immutable viewer settings assembled through a mutable Builder, whose field values are the
 * effective defaults: horizontal per-page scrolling fitted to the screen, a white background,
 * logging on, a 15 MiB memory cache and a 50 MiB disk cache. writeToParcel and CREATOR must write
 * and read the same fields in the same order. Enums travel as ordinals, so reordering an enum's
 * constants breaks parcels that were already written. The annotation render configuration is
 * reduced to its link colour plus a flag saying whether it exists.
 */
package com.pspdfkit.configuration;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pspdfkit.configuration.page.PageFitMode;
import com.pspdfkit.configuration.page.PageScrollDirection;
import com.pspdfkit.configuration.page.PageScrollMode;
import com.pspdfkit.configuration.rendering.AnnotationRenderConfiguration;

/**
 * Settings of a PSPDFKitFragment: the licence key, page layout and colours, logging and cache
 * sizes. Built with {@link Builder}; it travels in the fragment's arguments.
 */
public final class PSPDFKitConfiguration implements Parcelable {
    @NonNull private final String licenseKey;
    @NonNull private final PageScrollDirection scrollDirection;
    @NonNull private final PageScrollMode scrollMode;
    @NonNull private final PageFitMode fitMode;
    @ColorInt private final int backgroundColor;
    private final boolean invertColors, toGrayscale, loggingEnabled;
    private final int memoryCacheSize, diskCacheSize;
    @Nullable private final AnnotationRenderConfiguration annotationRenderConfiguration;

    /**
     * Package-private, so instances come only from Builder.build or CREATOR. Values are copied as
     * given, with no validation.
     */
    PSPDFKitConfiguration(Builder b) {
        licenseKey = b.licenseKey;
        scrollDirection = b.scrollDirection;
        scrollMode = b.scrollMode;
        fitMode = b.fitMode;
        backgroundColor = b.backgroundColor;
        invertColors = b.invertColors;
        toGrayscale = b.toGrayscale;
        loggingEnabled = b.loggingEnabled;
        memoryCacheSize = b.memoryCacheSize;
        diskCacheSize = b.diskCacheSize;
        annotationRenderConfiguration = b.annotationRenderConfiguration;
    }

    @NonNull public String getLicenseKey() { return licenseKey; }
    @NonNull public PageScrollDirection getScrollDirection() { return scrollDirection; }
    @NonNull public PageScrollMode getScrollMode() { return scrollMode; }
    @NonNull public PageFitMode getFitMode() { return fitMode; }
    /** The paper colour behind the pages. */
    @ColorInt public int getBackgroundColor() { return backgroundColor; }
    public boolean isInvertColors() { return invertColors; }
    public boolean isToGrayscale() { return toGrayscale; }
    public boolean isLoggingEnabled() { return loggingEnabled; }
    /** In bytes. */
    public int getMemoryCacheSize() { return memoryCacheSize; }
    /** In bytes; 0 for no disk cache. */
    public int getDiskCacheSize() { return diskCacheSize; }
    /** Null for the default built from the resources. */
    @Nullable public AnnotationRenderConfiguration getAnnotationRenderConfiguration() { return annotationRenderConfiguration; }

    public static final class Builder {
        /**
         * Final and required by the only constructor, so every configuration carries a key; every
         * other field has a default.
         */
        final String licenseKey;
        PageScrollDirection scrollDirection = PageScrollDirection.HORIZONTAL;
        PageScrollMode scrollMode = PageScrollMode.PER_PAGE;
        PageFitMode fitMode = PageFitMode.FIT_TO_SCREEN;
        int backgroundColor = Color.WHITE;
        /**
         * Both default to false.
         */
        boolean invertColors, toGrayscale;
        boolean loggingEnabled = true;
        /**
         * 15 * 1024 * 1024 = 15,728,640 bytes. The disk default below works out to 52,428,800
         * bytes.
         */
        int memoryCacheSize = 15 * 1024 * 1024;
        int diskCacheSize = 50 * 1024 * 1024;
        AnnotationRenderConfiguration annotationRenderConfiguration;

        public Builder(@NonNull String licenseKey) {
            this.licenseKey = licenseKey;
        }

        public Builder scrollDirection(@NonNull PageScrollDirection direction) { scrollDirection = direction; return this; }
        public Builder scrollMode(@NonNull PageScrollMode mode) { scrollMode = mode; return this; }
        public Builder fitMode(@NonNull PageFitMode mode) { fitMode = mode; return this; }
        public Builder backgroundColor(@ColorInt int color) { backgroundColor = color; return this; }
        public Builder invertColors(boolean invert) { invertColors = invert; return this; }
        public Builder toGrayscale(boolean grayscale) { toGrayscale = grayscale; return this; }
        public Builder loggingEnabled(boolean enabled) { loggingEnabled = enabled; return this; }
        public Builder memoryCacheSize(int bytes) { memoryCacheSize = bytes; return this; }
        public Builder diskCacheSize(int bytes) { diskCacheSize = bytes; return this; }
        public Builder annotationRenderConfiguration(@Nullable AnnotationRenderConfiguration configuration) { annotationRenderConfiguration = configuration; return this; }

        public PSPDFKitConfiguration build() {
            return new PSPDFKitConfiguration(this);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(licenseKey);
        out.writeInt(scrollDirection.ordinal());
        out.writeInt(scrollMode.ordinal());
        out.writeInt(fitMode.ordinal());
        out.writeInt(backgroundColor);
        // The four booleans go in one array. The last one records whether a render configuration
        // exists, since the colour int alone cannot say so.
        out.writeBooleanArray(new boolean[]{invertColors, toGrayscale, loggingEnabled, annotationRenderConfiguration != null});
        out.writeInt(memoryCacheSize);
        out.writeInt(diskCacheSize);
        // An int is written even without a render configuration, so the reader always reads the
        // same sequence. flags[3] then tells it whether to use the value.
        out.writeInt(annotationRenderConfiguration == null ? 0 : annotationRenderConfiguration.linkHighlightColor);
    }

    public static final Creator<PSPDFKitConfiguration> CREATOR = new Creator<PSPDFKitConfiguration>() {
        @Override
        public PSPDFKitConfiguration createFromParcel(Parcel in) {
            // The Builder's fields are set directly, skipping its setters; that works because they
            // are package-private and CREATOR sits in the same class.
            Builder b = new Builder(in.readString());
            // values()[ordinal] throws ArrayIndexOutOfBoundsException when the ordinal lies
            // outside the enum.
            b.scrollDirection = PageScrollDirection.values()[in.readInt()];
            b.scrollMode = PageScrollMode.values()[in.readInt()];
            b.fitMode = PageFitMode.values()[in.readInt()];
            b.backgroundColor = in.readInt();
            // The array must have exactly the written length of four, because readBooleanArray
            // throws when the lengths differ.
            boolean[] flags = new boolean[4];
            in.readBooleanArray(flags);
            b.invertColors = flags[0];
            b.toGrayscale = flags[1];
            b.loggingEnabled = flags[2];
            b.memoryCacheSize = in.readInt();
            b.diskCacheSize = in.readInt();
            int linkHighlightColor = in.readInt();
            // A render configuration is rebuilt only when the presence flag is set. Otherwise the
            // colour just read is dropped and the field stays null.
            b.annotationRenderConfiguration = flags[3] ? new AnnotationRenderConfiguration(linkHighlightColor) : null;
            return b.build();
        }

        @Override
        public PSPDFKitConfiguration[] newArray(int size) {
            return new PSPDFKitConfiguration[size];
        }
    };
}
