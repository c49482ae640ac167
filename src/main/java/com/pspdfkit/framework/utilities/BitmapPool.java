/*
 * Hands out page bitmaps, reusing one only when it matches exactly, and rewrites a bitmap's pixels
 * in place for grayscale or inverted display. Both filters read every pixel into an int array,
 * change it and write it back, so the bitmap must be mutable.
 */
package com.pspdfkit.framework.utilities;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/** Page bitmaps: reuse of a bitmap of the right size, and the colour filters applied after rendering. */
public final class BitmapPool {

    /** The given bitmap when it can hold width x height pixels, otherwise a new ARGB_8888 one. */
    @NonNull
    public static Bitmap obtain(@Nullable Bitmap reusable, int width, int height) {
        // A reusable bitmap must be live, mutable and exactly the requested size; a larger one is
        // not reused.
        if (reusable != null && !reusable.isRecycled() && reusable.isMutable()
                && reusable.getWidth() == width && reusable.getHeight() == height) {
            return reusable;
        }
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    public static void convertToGrayscale(@NonNull Bitmap bitmap) {
        int[] pixels = pixels(bitmap);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // A weighted average in thousandths with integer division: pure red 255 gives
            // 255*299/1000 = 76, and white stays 255. Alpha is kept.
            int gray = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
            pixels[i] = Color.argb(Color.alpha(p), gray, gray, gray);
        }
        store(bitmap, pixels);
    }

    public static void invertColors(@NonNull Bitmap bitmap) {
        int[] pixels = pixels(bitmap);
        for (int i = 0; i < pixels.length; i++) {
            // Keeps the alpha byte and flips the colour bits, so 0xFF123456 becomes 0xFFEDCBA9.
            pixels[i] = (pixels[i] & 0xFF000000) | (~pixels[i] & 0x00FFFFFF);
        }
        store(bitmap, pixels);
    }

    private static int[] pixels(Bitmap bitmap) {
        // One int per pixel: a 2000x2000 page needs 4,000,000 ints, about 16 MB. The stride equals
        // the width, so the rows are packed.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    private static void store(Bitmap bitmap, int[] pixels) {
        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }
}
