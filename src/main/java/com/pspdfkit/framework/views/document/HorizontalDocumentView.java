package com.pspdfkit.framework.views.document;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewCompat;

import com.pspdfkit.configuration.PSPDFKitConfiguration;
import com.pspdfkit.configuration.page.PageScrollMode;
import com.pspdfkit.framework.views.page.PDFInternalPageView;
import com.pspdfkit.framework.views.utils.PageScroller;

/**
 * View used to display a {@link PSPDFDocument} where we turn pages horizontally.
 */
@SuppressLint("ViewConstructor")
public final class HorizontalDocumentView extends DocumentView {
    /**
     * Assigned after super(), so DocumentView's constructor must not read configuration.
     */
    public HorizontalDocumentView(Context context, PSPDFKitConfiguration configuration) {
        super(context);
        this.configuration = configuration;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Recreated on every layout after super.onLayout, using the new sizes. In PER_PAGE mode
        // the interval is one page slot, for example 1000 + 40 = 1040; otherwise -1.
        scroller = new PageScroller(
                getContext(),
                configuration.getScrollMode() == PageScrollMode.PER_PAGE ? pageWidth + pageSpacing : -1,
                contentWidth);

        // This method must __not__ recycle any of the currently active views as their contents
        // are still valid. The following code simply moves all the active children to their
        // new layout positions.
        final int numOfChildren = getChildCount();
        for (int i = 0; i < numOfChildren; i++) {
            PDFInternalPageView view = (PDFInternalPageView) getChildAt(i);
            view.layout(getPageLeft(view.getPageNumber()), 0,
                        getPageLeft(view.getPageNumber()) + pageWidth, pageHeight);
        }
    }

    @Override
    protected final void applyScroller() {
        if (scroller != null && scroller.computeScrollOffset()) {
            // Make sure we stay within boundaries.
            int newX = PageScroller.ScrollerHelper.getCurrentPosition(scroller.horizontal);
            int newY = PageScroller.ScrollerHelper.getCurrentPosition(scroller.vertical);
            newX = Math.max(0, Math.min(newX, getMaximumScrollX()));
            newY = Math.max(0, Math.min(newY, getMaximumScrollY()));

            scrollTo(newX, newY);
            layoutPages();
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected final void snapToPage() {
        if (document == null) {
            return;
        }

        boolean snapToLeft = false;
        int currentPage = getCurrentPage();
        if (currentPage == touchedPage-1) {
            snapToLeft = true;
        } else if (currentPage == touchedPage) {
            // If we are actually dragging, use the drag direction to determine the destination page
            if (Math.abs(initialTouchX - lastTouchX) >= touchSlop) {
                // Units of 1 give pixels per millisecond, so the fling threshold is 1000 px/s. A
                // negative value means the finger moved left.
                velocityTracker.computeCurrentVelocity(1);
                float xVelocity = velocityTracker.getXVelocity();
                boolean flingMode = Math.abs(xVelocity) >= 1.0f;
                if (flingMode) {
                    if (xVelocity < 0) {
                        // Swipe towards the next page
                        currentPage = Math.min(touchedPage + 1, document.getPageCount() - 1);
                    } else {
                        // Swipe towards the previous page
                        currentPage = Math.max(0, touchedPage - 1);
                        snapToLeft = true;
                    }
                } else {
                    // Snap depending on where the page moved.
                    PDFInternalPageView pageView = getPageView(touchedPage);
                    if (pageView != null) {
                        int[] pos = new int[2];
                        pageView.getLocationOnScreen(pos);

                        // If the page moved right of its initial screen position, go to the previous page.
                        if (pos[0] >= pageScreenX) {
                            currentPage = Math.max(0, touchedPage - 1);
                            snapToLeft = true;
                        } else {
                            // Otherwise go to the next page.
                            currentPage = Math.min(touchedPage + 1, document.getPageCount() - 1);
                        }
                    }
                }
            } else {
                // Otherwise settle on the same page.
                currentPage = touchedPage;
            }
        }

        scrollToPageAnimated(currentPage, snapToLeft, false);
    }

    @Override
    protected final int getPageLeft(int page) {
        return page * (pageWidth + pageSpacing);
    }

    @Override
    protected final int getPageTop(int page) {
        return 0;
    }

    @Override
    public final int getCurrentPage() {
        // The page whose slot holds the viewport center. With scrollX 1500, contentWidth 1000 and
        // slot 1040, (1500 + 500) / 1040 gives 1.
        return (getScrollX() + contentWidth / 2) / (pageWidth + pageSpacing);
    }

    @Override
    protected final int getMaximumScrollX() {
        // With 3 pages, width 1000 and spacing 40, this is 3120 - 1000 - 40 = 2080, the left edge
        // of the last page.
        return totalScrollWidth - contentWidth - pageSpacing;
    }

    @Override
    protected final int getMaximumScrollY() {
        // 0 whenever pageHeight equals contentHeight.
        return pageHeight - contentHeight;
    }
}
