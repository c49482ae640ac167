package com.pspdfkit.framework.views.document;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.pspdfkit.R;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.configuration.PSPDFKitConfiguration;
import com.pspdfkit.configuration.page.PageFitMode;
import com.pspdfkit.configuration.page.PageScrollDirection;
import com.pspdfkit.configuration.page.PageScrollMode;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.framework.document.ActionResolver;
import com.pspdfkit.framework.events.EventBus;
import com.pspdfkit.framework.events.Events;
import com.pspdfkit.framework.utilities.DeviceUtils;
import com.pspdfkit.framework.utilities.DimenUtils;
import com.pspdfkit.framework.utilities.Logger;
import com.pspdfkit.framework.views.page.PDFInternalPageView;
import com.pspdfkit.framework.views.utils.GestureHandler;
import com.pspdfkit.framework.views.utils.PageScroller;
import com.pspdfkit.framework.views.utils.ViewPool;
import com.pspdfkit.listeners.DocumentListener;
import com.pspdfkit.listeners.PageListener;
import com.pspdfkit.listeners.TextSelectionListener;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import rx.functions.Action1;

/**
 * A view which displays a {@link PSPDFDocument}.
 */
public abstract class DocumentView extends ViewGroup implements ViewPool.ViewFactory {
    @Override
    public final PDFInternalPageView createView() {
        // Inflated without a parent, so no layout params come from XML. The params set below are
        // what addViewInLayout passes on.
        PDFInternalPageView pageView =
                (PDFInternalPageView)inflater.inflate(R.layout.pspdf__page_view, null, false);
        // configuration is assigned by the subclass constructor after super() returns, so this
        // must not run from inside the DocumentView constructor.
        pageView.setConfiguration(configuration);
        DimenUtils.prepareView(pageView);
        pageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return pageView;
    }

    /**
     * Class handling the scrolling for us.
     */
    @Nullable
    PageScroller scroller;

    /**
     * starting X position of the screen touch
     */
    protected float initialTouchX;

    /**
     * starting Y position of the screen touch
     */
    protected float initialTouchY;
    
    /**
     * Last touched page.
     */
    protected int touchedPage;

    /**
     * Actual page X position on the screen.
     */
    protected int pageScreenX;

    /**
     * Actual page Y position on the screen.
     */
    protected int pageScreenY;

    /**
     * last X position of the screen touch
     */
    protected float lastTouchX;

    /**
     * last Y position of the screen touch
     */
    protected float lastTouchY;

    /**
     * A set of the page numbers that we currently have a view for. This is kept as a member variable
     * to avoid a new allocation from being created each time the pages are laid out.
     */
    private final Set<Integer> visiblePages = new HashSet<>(6);

    /**
     * A list of views to recycle. This is kept as a member variable to avoid a new allocation from
     * being created each time the pages are laid out.
     */
    private final List<PDFInternalPageView> viewsToRecycle = new LinkedList<>();

    /**
     * The textSelectionListener currently attached to this view and all its subviews.
     */
    @Nullable
    private TextSelectionListener textSelectionListener;
    
    /**
     * Page to display instead of lastPage (is used to track the current page if document is not set yet and then open the correct page then).
     */
    private int pendingPage = -1;

    /**
     * Last page that was displayed
     */
    private int lastPage;
    
    /**
     * Listener that will get called each time the page changes
     */
    @Nullable
    protected DocumentListener documentListener;

    /**
     * Currently displayed document
     */
    @Nullable
    protected PSPDFDocument document;

    /**
     * Configuration used to get all the settings for the document view
     */
    @NonNull
    protected PSPDFKitConfiguration configuration;

    /**
     * Maximum distance to move a finger before a scroll event starts
     */
    protected int touchSlop;

    /**
     * Spacing between each page
     */
    protected int pageSpacing;

    /**
     * The maximum velocity used for {@link #scroller} flinging. This is calculated
     * in the {@link #DocumentView(Context)} constructor.
     */
    protected int maxFlingVelocity;

    /**
     * Velocity tracker used for fling animations
     */
    protected VelocityTracker velocityTracker;

    /**
     * maximum scroll width of the document in pixels
     */
    protected int totalScrollWidth;

    /**
     * maximum scroll height of the document in pixels
     */
    protected int totalScrollHeight;

    /**
     * Width of the actual content
     */
    protected int contentWidth;

    /**
     * Height of the actual content
     */
    protected int contentHeight;

    /**
     * Width of a single page in pixels
     */
    protected int pageWidth;

    /**
     * Height of a single page in pixels
     */
    protected int pageHeight;

    /**
     * pages displayed per spread
     */
    protected int pagesPerSpread;

    private boolean isDragging;

    @NonNull
    protected LayoutInflater inflater;

    /**
     * Gesture handler processing scrolls and flings on the {@link DocumentView}. See {@link ScrollGestureListener} for implementation details.
     */
    @NonNull
    private GestureHandler gestureHandler;

    @NonNull
    protected ActionResolver documentPageLoader;

    protected ViewPool<PDFInternalPageView> viewPool;

    @NonNull
    protected EventBus eventBus = new EventBus();

    public DocumentView(Context context) {
        super(context);

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        documentPageLoader = new ActionResolver(getContext(), this, eventBus);

        // Disable saving and restoring view state.
        setSaveEnabled(false);
        // Both flags are needed. The first stops this view saving its own state; the second stops
        // the parent dispatching save and restore to it and its children.
        setSaveFromParentEnabled(false);

        final ViewConfiguration vc = ViewConfiguration.get(context);
        float density = getResources().getDisplayMetrics().density;

        viewPool = new ViewPool<>();
        // A drag starts only beyond twice the system slop. A scaled slop of 16 px gives 32 px on
        // either axis.
        touchSlop = vc.getScaledTouchSlop() * 2;
        // 20 dp: at density 2.0 this is 40 px.
        pageSpacing = (int) (density * 20);
        velocityTracker = VelocityTracker.obtain();
        // Two thirds of the system maximum; 8000 px/s becomes 5333.
        maxFlingVelocity = (int) (vc.getScaledMaximumFlingVelocity() / 1.5f);

        gestureHandler = new GestureHandler(getContext(), new ScrollGestureListener());
        gestureHandler.longPressEnabled = false;

        isDragging = false;

        // Settle the pages when a drag event occurred.
        settleRunnable = new Runnable() {
            @Override public void run() {
                // Re-checks every 25 ms while the finger is down, so the snap happens only after
                // the drag ends.
                if (isDragging) {
                    postDelayed(this, 25);
                } else {
                    // Unset the snap flag and settle on a page.
                    snapPending = false;

                    snapToPage();
                }
            }
        };

        if (DeviceUtils.isSmallScreen(context)) {
            pagesPerSpread = 1;
        } else {
            pagesPerSpread = 2;
        }

        // Each PageChangedEvent on this view's bus scrolls to that page. While lastPage is -1 it
        // only records pendingPage.
        eventBus
                .observe(Events.PageChangedEvent.class)
                .subscribe(new Action1<Events.PageChangedEvent>() {
                    @Override
                    public void call(Events.PageChangedEvent pageChangedEvent) {
                        scrollToPage(pageChangedEvent.pageIndex, pageChangedEvent.animated);
                    }
                });
        // Drags and flings post an InvalidateEvent; the next frame runs computeScroll, which moves the pages.
        eventBus.observe(Events.InvalidateEvent.class).subscribe(new Action1<Events.InvalidateEvent>() {
            @Override
            public void call(Events.InvalidateEvent invalidateEvent) {
                ViewCompat.postInvalidateOnAnimation(DocumentView.this);
            }
        });
    }

    /**
     * Set the document to display in this document view, closing any previously set document.
     * @param document The document to display.
     */
    public void setDocument(@Nullable PSPDFDocument document) {
        // Always opens at page 0 unless a page was requested before layout.
        openDocument(document, 0);
    }

    /**
     * Open the given document in this view. The given page is displayed once the view has been
     * laid out.
     *
     * @param pdfDocument The document to open in this view.
     * @param pageIndex The page index to start showing, after the document was opened.
     */
    public final void openDocument(PSPDFDocument pdfDocument, final int pageIndex) {
        // Close any existing document.
        document = pdfDocument;
        // Children are removed without requesting a layout, and the pool is cleared so no view of
        // the previous document is reused. A null document leaves the view empty.
        removeAllViewsInLayout();
        viewPool.pool.clear();

        if (pdfDocument != null) {
            Logger.log(1, "PSPDFKit.DocumentView", "Set document at page " + pageIndex);
            // Restoring the displayed page must be deferred until after layout since the DocumentView doesn't
            // yet know its final height or width at this point (they'll be set to zero).
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first so the page is placed once per openDocument. Later layouts
                    // re-position through onLayout instead.
                    DimenUtils.removeOnGlobalLayoutListener(getViewTreeObserver(), this);
                    // A page requested through scrollToPageAnimated before this layout takes
                    // precedence over pageIndex, for this opening only.
                    setDisplayedPageAfterLayout(pendingPage != -1 ? pendingPage : pageIndex);
                    pendingPage = -1;
                }
            });
            // -1 means no page has been reported yet. While it holds, onLayout skips
            // re-positioning and scrollToPageAnimated only records pendingPage. lastPage is set
            // again only in computeScroll.
            lastPage = -1;

            requestLayout();
        } else {
            Logger.log(1, "PSPDFKit.DocumentView", "Closing document only.");
        }
    }

    /**
     * Specialized method meant to be called only after the view has been laid out.
     *
     * @param pageIndex index of the page to display.
     */
    protected void setDisplayedPageAfterLayout(int pageIndex) {
        // Cancels a pending snap so it cannot scroll away from the page being set here.
        removeCallbacks(settleRunnable);

        if (document != null) {
            // getPageLeft and getPageTop of pageCount give the edge one slot past the last page,
            // which is the full extent including trailing spacing. Without a document the previous
            // totals are kept.
            totalScrollWidth = getPageLeft(document.getPageCount());
            totalScrollHeight = getPageTop(document.getPageCount());
        }

        // Position the viewport at the desired page.
        if (configuration.getScrollDirection() == PageScrollDirection.VERTICAL) {
            // we start at the center of the scrollable width.
            scrollTo((getMaximumScrollX() / 2), getPageTop(pageIndex));
        } else {
            // and at the center of the scrollable height.
            scrollTo(getPageLeft(pageIndex), (getMaximumScrollY() / 2));
        }

        // Toggle currently visible pages.
        layoutPages();

        postInvalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        contentWidth = getMeasuredWidth() - (getPaddingLeft() + getPaddingRight());
        contentHeight = getMeasuredHeight() - (getPaddingBottom() + getPaddingTop());

        if (configuration.getScrollDirection() == PageScrollDirection.VERTICAL && configuration.getScrollMode() == PageScrollMode.CONTINUOUS &&
                configuration.getFitMode() == PageFitMode.FIT_TO_WIDTH && document != null) {
            // In this case, we should put the pages together and not make the page height the maximum display height.
            pageWidth = contentWidth;
            // The page height is never shorter than the viewport. With pageWidth 1080 and a factor
            // of 1.4 it becomes 1512. A smaller product is raised to contentHeight.
            pageHeight = (int) Math.max(pageWidth * document.getInternal().getAspectRatio(), contentHeight);
        } else {
            pageWidth = contentWidth;
            pageHeight = contentHeight;
        }

        // Re-applies the last reported page after each layout, such as a size change, so the same
        // page stays in view with the new dimensions.
        if (lastPage >= 0) {
            setDisplayedPageAfterLayout(lastPage);
        }
    }

    /**
     * Takes the full size offered. Children are measured EXACTLY to the padded content size
     * whatever their own params are.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Set measured dimension so we can "take over the whole document".
        setMeasuredDimension(
                getDefaultSize(0, widthMeasureSpec),
                getDefaultSize(0, heightMeasureSpec));

        // Measure inner child views.
        final int contentWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight(),
                contentHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        final int childWidthMeasureSpec   = MeasureSpec.makeMeasureSpec(contentWidth,  MeasureSpec.EXACTLY);
        final int childHeightMeasureSpec  = MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY);

        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);

            // Ignore GONE views.
            if (child.getVisibility() == GONE) {
                continue;
            }

            child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }
    }

    /**
     * Must also accept the page count as index, which setDisplayedPageAfterLayout uses to get the
     * total scroll extent.
     */
    protected abstract int getPageLeft(int pageIndex);

    protected abstract int getPageTop(int pageIndex);

    protected abstract void applyScroller();

    protected final void layoutPages() {
        if (document == null) {
            return;
        }

        int currentScrollX = getScrollX();
        int currentScrollY = getScrollY();
        int currentPage = getCurrentPage();

        // If we have less than 5 pages, all pages have views for them.
        //
        // Otherwise, we manage a "sliding window" of child pages based on the current page. We
        // always have views for a block of 5 pages, and these are positioned around the current
        // page so there are two pages before and two pages after the current page.
        // The following code determines what pages we require views to be present for.
        int firstRequiredPageIndex;
        int lastRequiredPageIndex;
        final int minimumPageCount = 5;
        if (document.getPageCount() >= minimumPageCount) {
            // Always show the current page.
            firstRequiredPageIndex = currentPage - 2;
            lastRequiredPageIndex = currentPage + 2;

            // Ensure that we always have a view for minimumPageCount pages by shuffling
            // the first and last page back up if they fall off the ends of the page list.
            if (firstRequiredPageIndex < 0) {
                // The window is always five pages wide once the document has at least five pages.
                // With ten pages and current page 0, the range -2..2 is shifted to 0..4.
                lastRequiredPageIndex -= firstRequiredPageIndex;
                firstRequiredPageIndex = 0;
            }
            // Same shift at the far end: with ten pages and current page 9, the range 7..11
            // becomes 5..9.
            if (lastRequiredPageIndex > document.getPageCount() - 1) {
                firstRequiredPageIndex -= lastRequiredPageIndex - (document.getPageCount() - 1);
                lastRequiredPageIndex = document.getPageCount() - 1;
            }
        } else {
            // Add a view for each page.
            firstRequiredPageIndex = 0;
            lastRequiredPageIndex = document.getPageCount() - 1;
        }

        // Remove pages we no longer need.
        visiblePages.clear();
        viewsToRecycle.clear();
        int numOfChildren = this.getChildCount();
        for (int i = 0; i < numOfChildren; i++) {
            PDFInternalPageView pageView = (PDFInternalPageView) getChildAt(i);
            Integer page = pageView.getPageNumber();
            // Views without a page number, or outside the window, are recycled.
            if (page == null || page < firstRequiredPageIndex || page > lastRequiredPageIndex) {
                viewsToRecycle.add(pageView);
            } else {
                visiblePages.add(page);

                // Only views lying entirely outside the visible scroll rectangle are reset; a
                // partly visible page keeps its zoom.
                if (pageView.getRight() < currentScrollX || pageView.getLeft() > getWidth() + currentScrollX
                        || pageView.getBottom() < currentScrollY || pageView.getTop() > getHeight() + currentScrollY) {
                    // If a page is no longer visible, reset the temp zoom.
                    if (pageView.pageState != null && pageView.pageState.matrixValues[Matrix.MSCALE_X] > 1f) {
                        pageView.pageState.applyPageMatrix();
                        pageView.updateDisplay();
                    }
                }
            }
        }

        // We call removeViewInLayout instead of removeView to avoid the overhead of
        // requestLayout which is not required or desired; we manage layout of child views
        // in this class.
        for (PDFInternalPageView view : viewsToRecycle) {
            // Recycled only after the loop above, because removing children while iterating would
            // shift the child indices.
            recycleView(view);
        }

        // Add views for the pages we now require (if not already present)
        // NOTE: this should only add views around the current selected page otherwise we could run out of memory
        for (int i = firstRequiredPageIndex; i <= lastRequiredPageIndex; i++) {
            if (!visiblePages.contains(i) && document != null) {
                Logger.log(1, "PSPDFKit.DocumentView", "Injecting new view for page " + i);
                final int pageIndex = i;
                // Reuse a pooled view if there is one.
                PDFInternalPageView view = !viewPool.pool.isEmpty()
                        ? viewPool.pool.pop()
                        : createView();
                // The click listener captures this loop's page index. documentListener is read on
                // each click, so a later setDocumentListener applies. With no listener, the click
                // counts as handled.
                view.setListener(new PageListener() {
                    @Override public boolean onClick(@Nullable MotionEvent event, @Nullable PointF position, @Nullable Annotation annotationToSelect) {
                        return documentListener == null || documentListener.onPageClick(document, pageIndex, event, position, annotationToSelect);
                    }
                });

                // Position the view relative to this spread based on what page number this view will be.
                view.layout(getPageLeft(i), getPageTop(i), getPageLeft(i) + pageWidth,
                        getPageTop(i) + pageHeight);
                view.setDocument(document, i);
                view.setEventBus(eventBus);
                view.setTextSelectionListener(textSelectionListener);
                // Appended at the end without a parent layout pass, so child order does not follow
                // page order. That is why getPageView and getSelectedText walk all children.
                addViewInLayout(view, getChildCount(), view.getLayoutParams(), false);
            }
        }
    }

    /**
     * Applies any pending scroller changes after a new scroller position has been computed.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();

        if (document == null || scroller == null) {
            return;
        }

        // Update scrollX and scrollY depending if we have page snapping or not.
        applyScroller();

        // The settle runnable is dropped and re-posted on each frame, so it fires 25 ms after the
        // scroller reports finished and no later frame cancels it.
        if (configuration.getScrollMode() == PageScrollMode.PER_PAGE) {
            // Call snapToPage as soon as the scroller has finished.
            removeCallbacks(settleRunnable);
            if (scroller.isFinished()) {
                postDelayed(settleRunnable, 25);
            }
        }
        
        // Check for changed page number.
        final int currentPage = getCurrentPage();
        // Posted rather than called inline so the listener does not run inside the draw pass. A
        // page change is reported once, because lastPage is updated right after.
        if (currentPage != lastPage) {
            post(new Runnable() {
                @Override public void run() {
                    if (documentListener != null) {
                        documentListener.onPageChanged(document, currentPage);
                    }
                }
            });
            lastPage = currentPage;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull MotionEvent event) {
        if (document == null)
            return false;

        // Multi-touch events are left to the children.
        if (event.getPointerCount() > 1) {
            return false;
        }

        // Forward event to gesture handler.
        gestureHandler.onTouchEvent(event);

        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
                // Touches at the top or bottom borders are forwarded to the children.
                if (event.getY(0) > getHeight() - 30 * getResources().getDisplayMetrics().density
                        || event.getY(0) < 30 * getResources().getDisplayMetrics().density) {
                    return false;
                }

                // Stop any running scroll on both axes.
                if (scroller != null && !scroller.isFinished()) {
                    // The vertical call runs first, and its result is passed as the flag for the
                    // horizontal one.
                    PageScroller.ScrollerHelper.setFinished(scroller.horizontal,
                            PageScroller.ScrollerHelper.setFinished(scroller.vertical, true));
                }

                // Save tracking points.
                initialTouchX = event.getX();
                initialTouchY = event.getY();

                // The touched page and its screen position at touch down are the reference
                // snapToPage uses to pick a direction.
                touchedPage = getCurrentPage();
                int[] pos = new int[2];
                View view = getPageView(touchedPage);
                if (view != null) {
                    view.getLocationOnScreen(pos);
                    pageScreenX = pos[0];
                    pageScreenY = pos[1];
                } else {
                    // Without a view for the current page, the gesture is not intercepted.
                    return false;
                }

                // Save the coordinates of the event for future calculations.
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                // Pointer 0 is tracked for the whole gesture; other pointers are ignored.
                activePointerId = event.getPointerId(0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                activePointerId = -1;
                break;
            case MotionEvent.ACTION_MOVE:
                // If this is an "unused" pointer exit immediately.
                if (activePointerId == -1) {
                    break;
                }

                int pointerIndex = event.findPointerIndex(activePointerId);
                if (pointerIndex == -1) {
                    break;
                }

                final float x = event.getX(pointerIndex);
                final float y = event.getY(pointerIndex);
                final int dx = (int) Math.abs(x - lastTouchX);
                final int dy = (int) Math.abs(y - lastTouchY);

                // Until the slop is exceeded, lastTouch stays at the down position, so the slop is
                // measured from there. Once exceeded, lastTouch moves with the finger and the
                // gesture is intercepted.
                boolean start = dx > touchSlop || dy > touchSlop;
                if (start) {
                    lastTouchX = x;
                    lastTouchY = y;
                    isDragging = true;
                }
                break;
        }

        // See if we are currently dragging.
        return isDragging;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if (document == null)
            return false;

        // Forward event to gesture handler.
        gestureHandler.onTouchEvent(event);

        // The 'active pointer' is the one currently moving our object.
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
                // Touches at the top or bottom borders are forwarded to the children.
                if (event.getY(0) > getHeight() - 30 * getResources().getDisplayMetrics().density
                        || event.getY(0) < 30 * getResources().getDisplayMetrics().density) {
                    return false;
                }

                // Stop scroller from any current self-settling flings.
                if (scroller != null && !scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                lastTouchX = event.getX(0);
                lastTouchY = event.getY(0);

                // Save tracking points.
                initialTouchX = event.getX();
                initialTouchY = event.getY();

                touchedPage = getCurrentPage();
                int[] pos = new int[2];
                View touchedView = getPageView(touchedPage);
                if (touchedView == null) {
                    // As in onInterceptTouchEvent, without a view for the current page the gesture
                    // is not taken.
                    return false;
                }
                touchedView.getLocationOnScreen(pos);
                pageScreenX = pos[0];
                pageScreenY = pos[1];

                // Save the ID of the first pointer, which is the one we track.
                activePointerId = event.getPointerId(0);
                break;
            case MotionEvent.ACTION_UP:
                // Flags a settle after a drag.
                if (isDragging) {
                    // If we are dragging and finish, we settle the page.
                    snapPending = true;
                }
                isDragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (isDragging)
                {
                    // If we were dragging, we settle the page.
                    snapPending = true;
                }
                isDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // If this is an "unused" pointer exit immediately.
                if (activePointerId == -1)
                    break;

                int pointerIndex = event.findPointerIndex(activePointerId);

                if (pointerIndex < 0) {
                    break;
                }
                // lastTouch is never advanced here, so movement is measured from the position
                // saved on ACTION_DOWN for the whole gesture.
                final int dx = (int) Math.abs(event.getX(pointerIndex) - lastTouchX);
                final int dy = (int) Math.abs(event.getY(pointerIndex) - lastTouchY);
                boolean start = dx > touchSlop || dy > touchSlop;

                // Movements are tracked only here; snapToPage reads the resulting velocity.
                velocityTracker.addMovement(event);

                if (start) {
                    isDragging = true;
                }
                break;
        }

        // Consumes every event once a document is set, so the rest of the gesture keeps arriving
        // here.
        return true;
    }

    private void recycleView(PDFInternalPageView view) {
        // It is detached from its document and listener before pooling, so a pooled view keeps no
        // reference to them.
        removeViewInLayout(view);
        view.setDocument(null, 0);
        view.setListener(null);
        view.reset();
        // Keep at most four pooled views.
        while (viewPool.pool.size() > 3) {
            viewPool.pool.pop();
        }
        viewPool.pool.push(view);
    }

    /**
     * Scrolls to the given page.
     */
    public void setDisplayedPage(int pageIndex) {
        scrollToPageAnimated(pageIndex, false, false);
    }

    /**
     * Scrolls to the start of the specified page.
     */
    public final void scrollToPage(int pageIndex, boolean immediate) {
        scrollToPageAnimated(pageIndex, false, immediate);
    }

    /**
     * Scrolls to the given page index. The scroll is animated unless {@code immediate} is set or
     * the page is more than two pages away.
     */
    public final void scrollToPageAnimated(int index, boolean toLeftEdge, boolean immediate) {
        if(lastPage == -1) {
            // If the layouting has not taken place yet, defer scrolling to be made later.
            pendingPage = index;
            return;
        }

        int destX = 0;
        int destY = 0;

        if (configuration.getScrollDirection() == PageScrollDirection.VERTICAL) {
            // toLeftEdge aligns the page's far edge with the end of the viewport. With pageHeight
            // 1512 and contentHeight 1200 it scrolls to the page top plus 312, showing the page's
            // bottom. When page and content sizes are equal, it is the same as the page start.
            destY = toLeftEdge ? getPageTop(index) + pageHeight - contentHeight : getPageTop(index);
            destX = getScrollX();
        } else {
            destX = toLeftEdge ? getPageLeft(index) + pageWidth - contentWidth : getPageLeft(index);
            destY = getScrollY();
        }
        
        int deltaX = destX - getScrollX();
        int deltaY = destY - getScrollY();
        if(deltaX != 0 || deltaY != 0) {
            // Before any scroller exists, the viewport jumps without animation.
            if (scroller == null) {
                scrollTo(destX, destY);
            } else {
                // The duration scales with the distance to move.
                // For turning pages by more than 2 pages we will always use 0ms.
                int duration = 0;
                if(Math.abs(getCurrentPage() - index) <= 2 && !immediate) {
                    // The duration is proportional to the distance relative to the view width.
                    // Moving 1040 px in a 1000 px wide view takes 624 ms. Pages more than two
                    // away, or immediate requests, jump with 0 ms.
                    duration = (int) (((float) Math.max(Math.abs(deltaX), Math.abs(deltaY)) / getWidth()) * 600);
                }
                scroller.startScroll(getScrollX(), getScrollY(), deltaX, deltaY, duration);
                ViewCompat.postInvalidateOnAnimation(this);
            }
        }
    }

    /**
     * Set the text selection listener on this view and all its page views.
     */
    public void setTextSelectionListener(@Nullable TextSelectionListener listener) {
        // Stored so views added later in layoutPages get the same listener.
        textSelectionListener = listener;

        // Set the text selection listener on all current child views.
        for (int pageIndex = 0; pageIndex < getChildCount(); pageIndex++) {
            PDFInternalPageView page = (PDFInternalPageView) getChildAt(pageIndex);
            page.setTextSelectionListener(listener);
        }
    }

    /**
     * @return The currently selected text selectionString (if any). Returns empty string if nothing is selected.
     */
    @NonNull
    public String getSelectedText() {
        // Returns the first non-empty selection in child order, which is not page order.
        for (int pageIndex = 0; pageIndex < getChildCount(); pageIndex++) {
            PDFInternalPageView page = (PDFInternalPageView) getChildAt(pageIndex);
            String pageSelection = page.getSelectedText();
            if (!pageSelection.isEmpty()) {
                return pageSelection;
            }
        }

        return "";
    }

    public int getPageCount() {
        return document == null ? 0 : document.getPageCount();
    }

    /**
     * @return The currently displayed document.
     */
    @Nullable
    public PSPDFDocument getDocument() {
        return this.document;
    }

    /**
     * Returns the page number of the displayed page.
     */
    public abstract int getCurrentPage();

    /**
     * @return The PDFInternalPageView that represents the given page, or null.
     */
    @Nullable
    protected final PDFInternalPageView getPageView(int page) {
        for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
            PDFInternalPageView pageView = (PDFInternalPageView) getChildAt(childIndex);
            if (pageView.getPageNumber() == page) {
                return pageView;
            }
        }

        return null;
    }

    public void setDocumentListener(@Nullable DocumentListener listener) {
        this.documentListener = listener;
    }

    /**
     * @return The event bus used by this view and its page views.
     */
    @NonNull
    public EventBus getEventBus() {
        return eventBus;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Recycle all page views.
        while (getChildCount() > 0) {
            PDFInternalPageView childView = (PDFInternalPageView) getChildAt(0);
            recycleView(childView);
        }

        // Discard any pooled views.
        viewPool = new ViewPool<>();
    }

    /**
     * Pointer used for layout & scroll events.
     */
    private int activePointerId;

    /**
     * When we turn page, ensure it will snap
     */
    boolean snapPending = false;

    private Runnable settleRunnable;

    /**
     * Snap to the page which is currently touched.
     */
    protected abstract void snapToPage();

    protected abstract int getMaximumScrollX();

    protected abstract int getMaximumScrollY();

    public final void releaseVelocityTracker() {
        // velocityTracker is obtained only in the constructor, so it must not be used after this
        // call.
        velocityTracker.recycle();
    }

    //region Helper classes

    /**
     * Scrolls and flings the document in response to detected gestures.
     */
    private final class ScrollGestureListener implements GestureHandler.GestureListener {
        @Override public boolean onFling(float velocityX, float velocityY) {
            boolean result = false;
            // Acts only during a drag with a scroller present; otherwise the fling is not
            // consumed.
            if (isDragging && scroller != null) {
                scroller.startScroll(getScrollX(), getScrollY(), (int)velocityX, (int)velocityY, 0);
                eventBus.post(new Events.InvalidateEvent());
                ViewCompat.postInvalidateOnAnimation(DocumentView.this);
                result = true;
            }
            return result;
        }

        @Override public boolean onScroll(float dx, float dy) {
            boolean result = false;
            if (scroller != null) {
                PageScroller pageScroller = scroller;
                int scrollX = getScrollX();
                int scrollY = getScrollY();
                // Inverted and damped velocity, capped at the maximum fling velocity either way.
                int velocityX = Math.max(-maxFlingVelocity, Math.min(-(int) (float) (dx / 1.8), maxFlingVelocity));
                int velocityY = Math.max(-maxFlingVelocity, Math.min(-(int) (float) (dy / 1.8), maxFlingVelocity));
                int maximumScrollX = getMaximumScrollX();
                int maximumScrollY = getMaximumScrollY();
                // Add the velocity of a running fling going in the same direction.
                if (pageScroller.accumulateVelocity && !pageScroller.isFinished()) {
                    float currentVelocityX = PageScroller.ScrollerHelper.getVelocity(pageScroller.horizontal);
                    float currentVelocityY = PageScroller.ScrollerHelper.getVelocity(pageScroller.vertical);
                    // Combined only when both axes move in the same direction as the running
                    // fling. A zero sign matches only zero.
                    if (Math.signum(velocityX) == Math.signum(currentVelocityX)
                            && Math.signum(velocityY) == Math.signum(currentVelocityY)) {
                        velocityX = (int) (velocityX + currentVelocityX);
                        velocityY = (int) (velocityY + currentVelocityY);
                    }
                }
                pageScroller.mode = PageScroller.FLING_MODE;
                // Flings only when the horizontal scroller reports no snap interval (-1), bounded
                // to 0 up to the maximum scroll on each axis.
                if (PageScroller.ScrollerHelper.getSnapInterval(pageScroller.horizontal) == -1) {
                    pageScroller.horizontal.fling(scrollX, velocityX, 0, maximumScrollX, 0);
                    pageScroller.vertical.fling(scrollY, velocityY, 0, maximumScrollY, 0);
                }
                eventBus.post(new Events.InvalidateEvent());
                result = true;
            }
            return result;
        }
    }
    //endregion
}
