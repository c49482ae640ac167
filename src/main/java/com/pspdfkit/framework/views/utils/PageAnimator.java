package com.pspdfkit.framework.views.utils;

import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Helper class used to animate scrolling or zooming of a view.
 * Every animation step is posted to the view's animation loop.
 */
public final class PageAnimator {

    /**
     * An animation listener used while animating the current position or scale.
     */
    public interface AnimationListener {

        /**
         * Called on every frame.
         *
         * @param x X position in the scroll view.
         * @param y Y position in the scroll view.
         */
        void onPositionChanged(int x, int y);

        /**
         * Called on every frame.
         *
         * @param px      X position of the scale origin.
         * @param py      Y position of the scale origin.
         * @param toScale Current scale at which the view is to be scaled
         */
        void onPositionAndScaleChanged(int px, int py, float toScale);


        /**
         * Called once the animation has reached its end.
         *
         * @param zooming <code>true</code> if this was a zoom animation, <code>false</code> if it was a scroll animation.
         */
        void onAnimationEnd(boolean zooming);
    }

    /** The view containing the scrollable content. */
    final View view;

    /** Start scroll X. */
    private final int startX;

    /** Start scroll Y. */
    private final int startY;

    /** End scroll X. */
    private final int endX;

    /** End scroll Y. */
    private final int endY;

    /** Start zoom scale. */
    final float startScale;

    /** End zoom scale. */
    final float endScale;

    /** Point X for the focus of zoom. */
    final int pivotX;

    /** Point Y for the focus of zoom. */
    final int pivotY;

    /** Duration of the animation. */
    final int duration;

    /** Start time of the animation. */
    final long startTime;

    /** Animation listener. */
    final AnimationListener listener;

    /** Runnable called for every animation ticker. */
    final Runnable animationRunnable;

    /** Flag whether the animation has been cancelled. */
    public boolean cancelled;

    /** Decelerating interpolator used for the animation. */
    final Interpolator interpolator;

    /**
     * Create a page animator for a scroll operation.
     *
     * @param view         The view that contains the content to be animated.
     * @param startX       Start scroll X.
     * @param startY       Start scroll Y.
     * @param endX         End scroll X.
     * @param endY         End scroll Y.
     * @param listener     The listener to call back for every animation frame.
     */
    public PageAnimator(View view,
                        int startX,
                        int startY,
                        int endX,
                        int endY,
                        AnimationListener listener) {
        this.view = view;

        this.startX = startX;
        this.startY = startY;

        this.endX = endX;
        this.endY = endY;

        // In scroll mode the scale and pivot are never read and stay at zero.
        this.startScale = 0f;
        this.endScale = 0f;

        this.pivotX = 0;
        this.pivotY = 0;

        // The clock starts here rather than at the first frame, so the first frame, posted 8 ms
        // later, already shows some progress.
        this.startTime = AnimationUtils.currentAnimationTimeMillis();
        // Fixed at 200 ms. Frames are reposted every 8 ms until this much time has passed, which
        // gives at most about 25 frames.
        this.duration = 200;
        this.listener = listener;

        this.animationRunnable = new Runnable() {
            @Override
            public void run() {
                // Once cancelled is true, the loop stops reposting itself and onAnimationEnd is
                // never called.
                if (!cancelled) {

                    // When the start and end points are equal, no frame is reported and
                    // onAnimationEnd is never called.
                    if (startX != endX || startY != endY) {
                        long currentTime = AnimationUtils.currentAnimationTimeMillis();
                        long elapsedTime = currentTime - startTime;

                        int totalX = endX - startX;
                        int totalY = endY - startY;

                        int currentX;
                        int currentY;

                        // On the last frame this can exceed 1. That is harmless, because that
                        // frame reports the exact end point instead.
                        float progress = (float) elapsedTime / duration;

                        float interpolatedProgress = interpolator.getInterpolation(progress);

                        // Example: after 100 ms of 200, progress is 0.5, and the decelerate curve
                        // 1 - (1 - t)^2 gives 0.75. A scroll from X 0 to 400 is then at 300. The
                        // int cast truncates toward zero.
                        currentX = (int) (startX + (interpolatedProgress * totalX));
                        currentY = (int) (startY + (interpolatedProgress * totalY));

                        // The final frame reports endX and endY exactly, not the truncated value,
                        // and then signals the end of a scroll.
                        if (elapsedTime >= duration) {
                            PageAnimator.this.listener.onPositionChanged(endX,
                                    endY);
                            PageAnimator.this.listener.onAnimationEnd(false);
                        } else {
                            PageAnimator.this.listener.onPositionChanged(currentX,
                                    currentY);

                            // Post ourselves and try again.
                            ViewCompat.postOnAnimationDelayed(PageAnimator.this.view,
                                    animationRunnable,
                                    8);
                        }
                    }
                }
            }
        };

        // The runnable checks this on every frame. Setting it to true stops the loop before the
        // next frame is reported.
        cancelled = false;

        // The runnable reads this field, so it must be assigned before the first post below.
        this.interpolator = new DecelerateInterpolator();

        // Start the animator.
        ViewCompat.postOnAnimationDelayed(view, this.animationRunnable, 8);
    }

    /**
     * Create a page animator for a zoom operation.
     * @param view       The view that contains the content to be animated.
     * @param pivotX     X position of the scale origin.
     * @param pivotY     Y position of the scale origin.
     * @param startScale Start zoom scale.
     * @param endScale   End zoom scale.
     * @param listener   The listener to call back for every animation frame.
     */
    public PageAnimator(View view,
                        int pivotX,
                        int pivotY,
                        float startScale,
                        float endScale,
                        AnimationListener listener) {
        this.view = view;

        this.startX = 0;
        this.startY = 0;

        this.endX = 0;
        this.endY = 0;

        // In zoom mode the position fields stay at zero, and the pivot is passed unchanged on
        // every frame.
        this.pivotX = pivotX;
        this.pivotY = pivotY;

        this.startScale = startScale;
        this.endScale = endScale;

        this.duration = 200;
        this.startTime = AnimationUtils.currentAnimationTimeMillis();
        this.listener = listener;

        this.animationRunnable = new Runnable() {
            @Override
            public void run() {
                // Once cancelled is true, the loop stops reposting itself and onAnimationEnd is
                // never called.
                if (!cancelled) {

                    long currentTime = AnimationUtils.currentAnimationTimeMillis();
                    long elapsedTime = currentTime - startTime;
                    // Zooming still in progress?
                    float currentScale;

                    float progress = (float) elapsedTime / duration;

                    float interpolatedProgress = interpolator.getInterpolation(progress);

                    // Example: zooming from scale 1 to 2, at 100 ms of 200 the interpolated 0.75
                    // gives 1.75.
                    currentScale = startScale + (interpolatedProgress * (endScale - startScale));

                    // The final frame reports endScale exactly and then signals the end of a zoom.
                    if (elapsedTime >= duration) {
                        PageAnimator.this.listener.onPositionAndScaleChanged(PageAnimator.this.pivotX, PageAnimator.this.pivotY, PageAnimator.this.endScale);
                        PageAnimator.this.listener.onAnimationEnd(true);
                    } else {
                        PageAnimator.this.listener.onPositionAndScaleChanged(PageAnimator.this.pivotX, PageAnimator.this.pivotY, currentScale);

                        // Post ourselves and try again.
                        ViewCompat.postOnAnimationDelayed(PageAnimator.this.view, animationRunnable, 8);
                    }
                }

                if (!cancelled) {

                    if (startX != endX || startY != endY) {
                        long currentTime = AnimationUtils.currentAnimationTimeMillis();
                        long elapsedTime = currentTime - startTime;

                        int totalX = endX - startX;
                        int totalY = endY - startY;

                        int currentX;
                        int currentY;

                        float progress = (float) elapsedTime / duration;

                        float interpolatedProgress = interpolator.getInterpolation(progress);

                        currentX = (int) (startX + (interpolatedProgress * totalX));
                        currentY = (int) (startY + (interpolatedProgress * totalY));

                        if (elapsedTime >= duration) {
                            PageAnimator.this.listener.onPositionChanged(endX, endY);
                            PageAnimator.this.listener.onAnimationEnd(false);
                        } else {
                            PageAnimator.this.listener.onPositionChanged(currentX, currentY);

                            // Post ourselves and try again.
                            ViewCompat.postOnAnimationDelayed(PageAnimator.this.view, animationRunnable, 8);
                        }
                    }
                }
            }
        };

        cancelled = false;

        // The runnable reads this field, so it must be assigned before the first post below.
        this.interpolator = new DecelerateInterpolator();

        // Start the animator.
        ViewCompat.postOnAnimationDelayed(view, this.animationRunnable, 8);
    }
}
