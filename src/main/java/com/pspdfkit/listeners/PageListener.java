/*
 * Callback for a tap on a single page view, given the event, position and any annotation to
 * select.
 */
package com.pspdfkit.listeners;

import android.graphics.PointF;
import android.support.annotation.Nullable;
import android.view.MotionEvent;

import com.pspdfkit.annotations.Annotation;

/** A tap on one page view; true when handled. */
public interface PageListener {
    boolean onClick(@Nullable MotionEvent event, @Nullable PointF position, @Nullable Annotation annotationToSelect);
}
