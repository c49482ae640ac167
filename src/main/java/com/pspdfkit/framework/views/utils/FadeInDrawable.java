/*
 * Stacks the placeholder under the rendered bitmap and starts the transition at once: 200 ms when
 * fading in, otherwise 1 ms, which shows the bitmap practically immediately.
 */
package com.pspdfkit.framework.views.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.annotation.NonNull;

/** A rendered page over its placeholder; it fades in when the placeholder was on screen long enough to be seen. */
public final class FadeInDrawable extends TransitionDrawable {

    public FadeInDrawable(@NonNull Context context, @NonNull Bitmap bitmap, @NonNull Drawable placeholder, boolean fadeIn) {
        super(new Drawable[]{placeholder, new BitmapDrawable(context.getResources(), bitmap)});
        // Cross-fading also fades the placeholder out, so it does not show through a transparent
        // page.
        setCrossFadeEnabled(true);
        startTransition(fadeIn ? 200 : 1);
    }
}
