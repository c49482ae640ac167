/*
 * Tracks scroll positions per axis over time: each ScrollerHelper either eases toward a target
 * over a set duration or runs a fling whose velocity shrinks geometrically each frame, clamped to
 * its bounds. A caller starts a move, then calls computeScrollOffset once per frame, which reads
 * the animation clock once and advances both axes with that same time, and reads positions through
 * the static getters. An axis is finished when its move ends or is aborted, and abort jumps it
 * straight to its target. Each pair of axis fields names the same two helper objects.
 */
package com.pspdfkit.framework.views.utils;

import android.content.Context;
import android.view.animation.AnimationUtils;

/**
 * Scroll positions of a document view over time, per axis: timed scrolls to a target, and flings
 * that slow down until they stop. It never snaps: in per-page mode the view settles on pages itself.
 */
public final class PageScroller {
    /** Mode of the last move: 0 a timed scroll, 1 a fling. */
    public static final int SCROLL_MODE = 0, FLING_MODE = 1;

    public final ScrollerHelper horizontal, vertical;
    /** The same axes under the names the continuous layout uses. */
    public final ScrollerHelper scrollerX, scrollerY;
    public int mode = SCROLL_MODE;
    /** A new fling in the direction of a running one adds to its velocity. */
    public boolean accumulateVelocity = true;

    public PageScroller(Context context, int snapInterval, int viewportSize) {
        // The chained assignment makes horizontal and scrollerX one object, so a move started
        // under either name shows under both.
        horizontal = scrollerX = new ScrollerHelper();
        vertical = scrollerY = new ScrollerHelper();
    }

    public boolean isFinished() {
        // A move whose delta is 0, or a fling that cannot move, is finished from the start.
        return horizontal.finished && vertical.finished;
    }

    /** Moves both axes to their target at once. */
    public void abortAnimation() {
        horizontal.abort();
        vertical.abort();
    }

    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        mode = SCROLL_MODE;
        horizontal.startScroll(startX, dx, duration);
        vertical.startScroll(startY, dy, duration);
    }

    /** Updates both positions; false once both axes had stopped, so the final position is still reported. */
    public boolean computeScrollOffset() {
        // This check comes before the update, so the frame in which both axes finish still returns
        // true, and only the next call returns false.
        if (isFinished()) {
            return false;
        }
        // One clock sample for both axes keeps them in step within a frame.
        long now = AnimationUtils.currentAnimationTimeMillis();
        horizontal.update(now);
        vertical.update(now);
        return true;
    }

    /** One axis. */
    public static final class ScrollerHelper {
        /**
         * A fling's velocity is in pixels per 16 ms frame and keeps this part of itself each frame,
         * so it travels velocity / (1 - DECAY) in all; a drag made of small flings then follows the finger.
         */
        private static final float DECAY = 1f - 1f / 1.8f;
        /**
         * Elapsed milliseconds divided by this give a fractional frame count, so the decay depends
         * on time passed and not on how often update is called.
         */
        private static final float FRAME_MS = 16f;

        private boolean fling;
        private boolean finished = true;
        private int start, current, target, duration, min, max;
        private float velocity, currentVelocity;
        private long startTime;

        public static int getCurrentPosition(ScrollerHelper axis) {
            return axis.current;
        }

        public static float getVelocity(ScrollerHelper axis) {
            // Pixels per 16 ms frame; 0 once the axis has finished.
            return axis.finished ? 0 : axis.currentVelocity;
        }

        /**
         * -1: no axis snaps, so drags move the pages in every mode; after a drag in per-page mode
         * the view's snapToPage settles by where the page moved.
         */
        public static int getSnapInterval(ScrollerHelper axis) {
            return -1;
        }

        public static boolean setFinished(ScrollerHelper axis, boolean finished) {
            axis.finished = finished;
            return finished;
        }

        void startScroll(int startPosition, int delta, int duration) {
            fling = false;
            start = current = startPosition;
            target = startPosition + delta;
            this.duration = duration;
            startTime = AnimationUtils.currentAnimationTimeMillis();
            // A zero-length scroll is finished at once, so computeScrollOffset may return false
            // without moving.
            finished = delta == 0;
        }

        /** Flings from start, staying within min and max; over (overscroll) is not used. */
        public void fling(int startPosition, int velocity, int min, int max, int over) {
            fling = true;
            start = current = startPosition;
            this.velocity = currentVelocity = velocity;
            this.min = min;
            this.max = max;
            startTime = AnimationUtils.currentAnimationTimeMillis();
            // 1 - DECAY is 1/1.8, so the end point is start + 1.8 × velocity: from 0 with velocity
            // 100 it is 180, then clamped into [min, max].
            target = Math.max(min, Math.min(max, Math.round(startPosition + velocity / (1f - DECAY))));
            // A zero velocity, or a start already pinned at the bound the fling pushes toward,
            // finishes at once.
            finished = target == startPosition;
        }

        void abort() {
            // Jumps to the target; a fling that stops early first sets target to its current
            // position, so it stays where it stopped.
            current = target;
            currentVelocity = 0;
            finished = true;
        }

        void update(long now) {
            if (finished) {
                return;
            }
            // A clock reading earlier than the start counts as no time passed.
            float elapsed = Math.max(0, now - startTime);
            if (fling) {
                // The share of velocity left after elapsed/16 frames: after 32 ms it is DECAY²,
                // about 0.198.
                float remaining = (float) Math.pow(DECAY, elapsed / FRAME_MS);
                currentVelocity = velocity * remaining;
                // The sum of the geometric series velocity × DECAY^k up to the elapsed frames; it
                // tends to 1.8 × velocity, the same end point fling computed.
                float travelled = velocity / (1f - DECAY) * (1f - remaining);
                current = Math.max(min, Math.min(max, Math.round(start + travelled)));
                // Stops once less than half a pixel of travel is left (|v| × 1.8 < 0.5), or when
                // pinned at the bound it moves toward; a fling of 100 stops after about 7.3
                // frames, about 116 ms.
                if (Math.abs(currentVelocity) / (1f - DECAY) < 0.5f || current == min && velocity < 0 || current == max && velocity > 0) {
                    target = current;
                    abort();
                }
            } else {
                // A duration of 0 or less jumps to the end on the first update.
                float t = duration <= 0 ? 1f : Math.min(1f, elapsed / duration);
                // Ease-out curve: with start 0, target 100 and duration 200, at 100 ms t is 0.5,
                // eased 0.75, so current is 75.
                float eased = 1f - (1f - t) * (1f - t);
                current = Math.round(start + (target - start) * eased);
                // The curve's slope scaled to a 16 ms frame; in the same example it gives 100 × 2
                // × 0.5 / 200 × 16 = 8 pixels per frame.
                currentVelocity = duration <= 0 ? 0 : (target - start) * 2f * (1f - t) / duration * FRAME_MS;
                if (t >= 1f) {
                    abort();
                }
            }
        }
    }
}
