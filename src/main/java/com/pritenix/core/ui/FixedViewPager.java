/*
 * ViewPager whose size-change handling receives widths reduced by the page margin, with heights
 * passed through unchanged.
 */
package com.pritenix.core.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class FixedViewPager extends ViewPager {

    public FixedViewPager(Context context) {
        super(context);
    }

    public FixedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Subtracts the page margin from the new and old widths.
     */
    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        // For example, a width of 1080 and a margin of 40 make the pager handle the change as if
        // it were 1040 wide, for both the old and the new width.
        super.onSizeChanged(newWidth - getPageMargin(),
                newHeight,
                oldWidth - getPageMargin(),
                oldHeight);
    }
}
