/*
 * Computes a width and height that keep width / height equal to a ratio while staying inside two
 * Android measure specs. Callers run measure() or measureWithRatio() first, then read the getters.
 * The getters throw until a measurement exists, and each call's result replaces the previous one.
 */
package com.pritenix.core.ui.widget;

import android.view.View;

public class AspectRatioMeasurer {
    private double aspectRatio;
    /**
     * Both stay null until the first measure call, which is how the getters detect a read before
     * measuring.
     */
    private Integer measuredWidth = null;
    private Integer measuredHeight = null;
    public AspectRatioMeasurer(double aspectRatio) {
        this.aspectRatio =  aspectRatio;
    }

    public int getMeasuredWidth() {
        if(measuredWidth == null){
            throw new IllegalStateException("You need to run measure() before trying to get measured dimensions");
        }
        return measuredWidth;
    }

    public void measure(int widthMeasureSpec, int heightMeasureSpec) {
        measureWithRatio(widthMeasureSpec, heightMeasureSpec, aspectRatio);
    }
    public void measureWithRatio(int widthMeasureSpec, int heightMeasureSpec, double aspectRatio) {
        int maxWidth;
        int width_mode = View.MeasureSpec.getMode(widthMeasureSpec);
        // UNSPECIFIED gives no bound, so Integer.MAX_VALUE stands for unlimited and the other
        // dimension decides.
        if (width_mode == View.MeasureSpec.UNSPECIFIED) {
            maxWidth = Integer.MAX_VALUE;
        } else {
            maxWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        }

        int maxHeight;
        int height_mode = View.MeasureSpec.getMode(heightMeasureSpec);
        if (height_mode == View.MeasureSpec.UNSPECIFIED) {
            maxHeight = Integer.MAX_VALUE;
        } else {
            maxHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        }
        if (height_mode == View.MeasureSpec.EXACTLY && width_mode == View.MeasureSpec.EXACTLY) {
            // Width and height are set. So lets just use those...
            measuredWidth = maxWidth;
            measuredHeight = maxHeight;
        } else if (height_mode == View.MeasureSpec.EXACTLY) {
            // Using the max height, set the width according to aspect ratio (taking bounds into account)
            measuredHeight = (int) Math.min(maxHeight, maxWidth / aspectRatio);
            measuredWidth = (int) (measuredHeight * aspectRatio);
        } else if (width_mode == View.MeasureSpec.EXACTLY) {
            // Set height according to width (taking bounds into account)
            measuredWidth = (int) Math.min(maxWidth, maxHeight * aspectRatio);
            measuredHeight = (int) (measuredWidth / aspectRatio);
        } else {
            // Neither height nor width is set. So lets resize the bounds to preserve the ratio
            if (maxWidth > aspectRatio * maxHeight) {
                measuredHeight = maxHeight;
                measuredWidth = (int) (measuredHeight * aspectRatio);
            } else {
                measuredWidth = maxWidth;
                measuredHeight = (int) (measuredWidth / aspectRatio);
            }
        }
    }

    public int getMeasuredHeight() {
        if(measuredHeight == null){
            throw new IllegalStateException("You need to run measure() before trying to get measured dimensions");
        }
        return measuredHeight;
    }
}
