/*
 * A text span that sets the paint's typeface from an asset path and turns on subpixel text, both
 * for measuring and for drawing. Loaded typefaces are cached in a static map that all spans share.
 */
package com.pritenix.core.ui.text;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws its text in a font from the app's assets, named by its asset path. Each font is loaded
 * once.
 */
public class CustomFontSpan extends TypefaceSpan {

    /**
     * Keyed by asset path and locked on itself; entries are never removed, so each font stays for
     * the life of the process.
     */
    private static final Map<String, Typeface> typefaces = new HashMap<>();

    private final Typeface typeface;

    /**
     * fontName is also passed to TypefaceSpan as its family, but the overrides below apply the
     * cached typeface instead.
     */
    public CustomFontSpan(Context context, String fontName) {
        super(fontName);
        synchronized (typefaces) {
            if (!typefaces.containsKey(fontName)) {
                typefaces.put(fontName, Typeface.createFromAsset(context.getAssets(), fontName));
            }
            typeface = typefaces.get(fontName);
        }
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        // The same typeface is applied for measuring and drawing, so measured widths match what is
        // drawn.
        apply(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    private void apply(Paint paint) {
        paint.setTypeface(typeface);
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
