/*
 * Lays out the document's pages as one vertical column and drives scrolling and snapping through
 * that column. Each page sits at x 0, and its top is its page number times the page height plus
 * spacing. onLayout builds a fresh PageScroller and then places every child page view at that top.
 * applyScroller advances the scroller and clamps the position to the maximum scroll values, then
 * scrolls and re-lays out the pages. It repeats each animation frame while the scroller still
 * reports motion. snapToPage picks the page to settle on after a drag and hands it to the animated
 * scroll.
 */
package com.pspdfkit.framework.views.document;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewCompat;

import com.pspdfkit.configuration.PSPDFKitConfiguration;
import com.pspdfkit.configuration.page.PageScrollMode;
import com.pspdfkit.framework.views.page.PDFInternalPageView;
import com.pspdfkit.framework.views.utils.PageScroller;

@SuppressLint("ViewConstructor")
public final class ContinuousPageLayout extends DocumentView {
    public ContinuousPageLayout(Context context, PSPDFKitConfiguration configuration) {
        super(context);
        this.configuration = configuration;
    }

    @Override
    @SuppressLint({"DrawAllocation"})
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The scroller is replaced on every layout pass, so any scroll animation in progress is
        // dropped. In per-page mode it gets a step of one page plus spacing, and -1 otherwise.
        this.scroller = new PageScroller(getContext(), this.configuration.getScrollMode() == PageScrollMode.PER_PAGE ? this.pageHeight + this.pageSpacing : -1, this.contentHeight);
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            PDFInternalPageView pageView = (PDFInternalPageView) getChildAt(i);
            // Placement uses each child's own page number, so children need not be in page order.
            // With page height 1000 and spacing 20, page 3 spans 3060 to 4060.
            pageView.layout(0, getPageTop(pageView.getPageNumber()), this.pageWidth, getPageTop(pageView.getPageNumber()) + this.pageHeight);
        }
    }

    @Override
    protected final void applyScroller() {
        if (this.scroller != null && this.scroller.computeScrollOffset()) {
            // Both axes are clamped to 0..maximum. When the maximum is negative because content is
            // shorter than the view, the clamp yields 0.
            int newY = Math.max(0, Math.min(PageScroller.ScrollerHelper.getCurrentPosition(this.scroller.scrollerY), getMaximumScrollY()));
            scrollTo(Math.max(0, Math.min(PageScroller.ScrollerHelper.getCurrentPosition(this.scroller.scrollerX), getMaximumScrollX())), newY);
            layoutPages();
            // Requests the next frame; the loop ends once computeScrollOffset returns false.
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * Picks the page to settle on after a drag, based on drag distance, fling velocity
     * or the on-screen position of the touched page.
     */
    @Override
    protected final void snapToPage() {
        if (this.document != null) {
            int currentPage = getCurrentPage();
            boolean backwards;
            // The current page is the one before the touched page, so the drag already carried the
            // centre back past a page boundary.
            if (currentPage == this.touchedPage - 1) {
                backwards = true;
            } else if (currentPage == this.touchedPage) {
                // A drag shorter than the touch slop counts as a tap and stays on the touched
                // page.
                if (Math.abs(this.initialTouchY - this.lastTouchY) < this.touchSlop) {
                    currentPage = this.touchedPage;
                    backwards = false;
                } else {
                    // A unit of 1 gives pixels per millisecond, so the 1.0 threshold below means
                    // 1000 pixels per second.
                    this.velocityTracker.computeCurrentVelocity(1);
                    float yVelocity = this.velocityTracker.getYVelocity();
                    if (Math.abs(yVelocity) >= 1.0f) {
                        // Positive velocity means the finger moved down, toward earlier pages; the
                        // target is clamped to 0 and to the last page.
                        if (yVelocity >= 0.0f) {
                            currentPage = Math.max(0, this.touchedPage - 1);
                            backwards = true;
                        } else {
                            currentPage = Math.min(this.touchedPage + 1, this.document.getPageCount() - 1);
                            backwards = false;
                        }
                    } else {
                        PDFInternalPageView pageView = getPageView(this.touchedPage);
                        if (pageView != null) {
                            int[] location = new int[2];
                            pageView.getLocationOnScreen(location);
                            // For a slow release, the touched page's on-screen top decides the
                            // target. At or below pageScreenY it settles on the previous page,
                            // otherwise on the next.
                            if (location[1] >= this.pageScreenY) {
                                currentPage = Math.max(0, this.touchedPage - 1);
                                backwards = true;
                            } else {
                                currentPage = Math.min(this.touchedPage + 1, this.document.getPageCount() - 1);
                                backwards = false;
                            }
                        } else {
                            backwards = false;
                        }
                    }
                }
            } else {
                backwards = false;
            }
            scrollToPageAnimated(currentPage, backwards, false);
        }
    }

    @Override
    protected final int getPageLeft(int page) {
        return 0;
    }

    @Override
    protected final int getPageTop(int page) {
        return (this.pageHeight + this.pageSpacing) * page;
    }

    @Override
    public final int getCurrentPage() {
        // The page under the vertical centre of the viewport, by integer division. With scrollY
        // 2500, contentHeight 1000 and a step of 1020, that is 3000 / 1020 = 2.
        return (getScrollY() + (this.contentHeight / 2)) / (this.pageHeight + this.pageSpacing);
    }

    @Override
    protected final int getMaximumScrollX() {
        // This is negative when the page is narrower than the content area; applyScroller then
        // clamps x to 0.
        return this.pageWidth - this.contentWidth;
    }

    @Override
    protected final int getMaximumScrollY() {
        // One page spacing is taken off the total height minus the viewport height.
        return (this.totalScrollHeight - this.contentHeight) - this.pageSpacing;
    }
}
