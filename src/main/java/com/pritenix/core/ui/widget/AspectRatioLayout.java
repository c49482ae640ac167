/*
 * Abstract RelativeLayout that holds a fixed width-to-height ratio, which each subclass
 * constructor passes in. Every constructor builds an AspectRatioMeasurer. onMeasure asks it for a
 * size from the parent's specs, then measures children against that size.
 */
package com.pritenix.core.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public abstract class AspectRatioLayout extends RelativeLayout {
    private AspectRatioMeasurer measurer;

    public AspectRatioLayout(Context context, double aspectRatio) {
        super(context);
        measurer = new AspectRatioMeasurer(aspectRatio);
    }

    public AspectRatioLayout(Context context, AttributeSet attrs, double aspectRatio) {
        super(context, attrs);
        measurer = new AspectRatioMeasurer(aspectRatio);
    }

    public AspectRatioLayout(Context context, AttributeSet attrs, int defStyleAttr, double aspectRatio) {
        super(context, attrs, defStyleAttr);
        measurer = new AspectRatioMeasurer(aspectRatio);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (measurer != null) {
            measurer.measure(widthMeasureSpec, heightMeasureSpec);
            final int measuredWidth = measurer.getMeasuredWidth();
            final int measuredHeight = measurer.getMeasuredHeight();
            // Children get EXACTLY specs of the computed size, so match_parent children fill the
            // ratio box instead of the parent's original bounds.
            super.onMeasure(
                    View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.getMode(View.MeasureSpec.EXACTLY)),
                    View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.getMode(View.MeasureSpec.EXACTLY))
            );
            // Replaces whatever RelativeLayout.onMeasure recorded, so the final size is exactly
            // the measurer's result.
            setMeasuredDimension(measuredWidth, measuredHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
