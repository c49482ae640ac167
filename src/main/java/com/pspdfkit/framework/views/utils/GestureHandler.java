/*
 * Feeds touch events to a platform GestureDetector and converts its drag distances and fling
 * velocities into the signs and units the listener expects.
 */
package com.pspdfkit.framework.views.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.GestureDetector;
import android.view.MotionEvent;

/** Turns touches into drags and flings for a scrolling view. */
public final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
    /**
     * 16 ms in seconds, used to turn pixels per second into pixels per frame: 2000 px/s gives 32.
     */
    private static final float FRAME_SECONDS = 0.016f;

    public interface GestureListener {
        /** A fling; the velocity, in pixels per 16 ms frame as PageScroller counts, points the way the content scrolls (against the finger). */
        boolean onFling(float velocityX, float velocityY);

        /** A drag; dx and dy are the finger's movement since the last event. */
        boolean onScroll(float dx, float dy);
    }

    public boolean longPressEnabled = true;
    @NonNull private final GestureListener listener;
    @NonNull private final GestureDetector detector;

    public GestureHandler(@NonNull Context context, @NonNull GestureListener listener) {
        this.listener = listener;
        this.detector = new GestureDetector(context, this);
    }

    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Applied on each event, so a change to longPressEnabled takes effect at the next touch.
        detector.setIsLongpressEnabled(longPressEnabled);
        return detector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // Returning true makes onTouchEvent report the down event as handled, which a view needs
        // in order to keep receiving the rest of the gesture.
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent start, MotionEvent event, float distanceX, float distanceY) {
        // The detector gives the previous position minus the current one; negating gives the
        // finger's movement, so a 10 px drag to the right arrives as dx = 10.
        return listener.onScroll(-distanceX, -distanceY);
    }

    @Override
    public boolean onFling(MotionEvent start, MotionEvent event, float velocityX, float velocityY) {
        // A fling of 2000 px/s to the right becomes -32.
        return listener.onFling(-velocityX * FRAME_SECONDS, -velocityY * FRAME_SECONDS);
    }
}
