/*
 * Displays one document page as an Android view: it renders a full-page bitmap through
 * PageRenderer, lays a sharper zoom tile over it when zoomed in, and draws annotations, search
 * highlights and a text-selection overlay on top. setConfiguration and setEventBus supply settings
 * and events. setDocument resets all state and creates a PageState; once the view has a size,
 * renderPage computes the fitted bounds and starts the render, whose result PageReadyListener
 * accepts after a layout. Touch input flows through GestureHandler, which changes
 * pageState.pageMatrix directly or through an OverScroller and PageAnimator, and most matrix
 * changes are followed by updateDisplay to refresh cached values, the tile, annotations and
 * overlay. A delayed scrollRunnable and ScrollListener snap the page back into place after
 * gestures.
 */
package com.pspdfkit.framework.views.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.ConditionVariable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.OverScroller;

import com.pspdfkit.R;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.LinkAnnotation;
import com.pspdfkit.configuration.PSPDFKitConfiguration;
import com.pspdfkit.configuration.page.PageFitMode;
import com.pspdfkit.configuration.page.PageScrollDirection;
import com.pspdfkit.configuration.page.PageScrollMode;
import com.pspdfkit.configuration.rendering.AnnotationRenderConfiguration;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.document.PageSize;
import com.pspdfkit.framework.document.AnnotationLoader;
import com.pspdfkit.framework.document.PageRenderer;
import com.pspdfkit.framework.events.EventBus;
import com.pspdfkit.framework.events.Events;
import com.pspdfkit.framework.model.DocumentModel;
import com.pspdfkit.framework.model.PageElement;
import com.pspdfkit.framework.text.PageTextLoader;
import com.pspdfkit.framework.text.SearchResult;
import com.pspdfkit.framework.utilities.BitmapPool;
import com.pspdfkit.framework.utilities.DeviceUtils;
import com.pspdfkit.framework.utilities.DimenUtils;
import com.pspdfkit.framework.utilities.Logger;
import com.pspdfkit.framework.utilities.SchedulerProvider;
import com.pspdfkit.framework.views.utils.PageAnimator;
import com.pspdfkit.framework.views.utils.PageContainer;
import com.pspdfkit.framework.views.utils.PageTile;
import com.pspdfkit.framework.views.utils.PageTileCallback;
import com.pspdfkit.framework.views.utils.PageTileSource;
import com.pspdfkit.listeners.PageListener;
import com.pspdfkit.listeners.TextSelectionListener;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * Custom view implementing PageContainer. touchState is 0 when idle, 1 after onDown, and 2 while a
 * snap or zoom-back is being set up or run; scroll, fling and scale gestures are refused in state
 * 2.
 */
public class PDFInternalPageView extends View implements PageContainer {

    /** This class contains all the necessary data for the whole lifetime of a document for rendering the single page. */
    public static final class PageState {
        /**
         * Document and page index are fixed for the lifetime of the state; setDocument builds a
         * fresh PageState rather than changing these.
         */
        @NonNull final PSPDFDocument document;
        final int pageIndex;
        /**
         * View transform applied on top of the fitted page, holding the translation and the user's
         * zoom. Most code reads scale and translation from matrixValues, so updateMatrixValues
         * must run after each change for those reads to be current.
         */
        @NonNull final public Matrix pageMatrix;
        /**
         * Maps page coordinates into the unscaled page bounds with a flipped y axis. It is set in
         * renderPage and passed together with pageMatrix to annotations, page elements and the
         * overlay.
         */
        @NonNull final public Matrix renderMatrix;
        /** The page bounds correspond to the visible (on screen) parts of a page. */
        @Nullable Rect pageBounds;
        /**
         * The tile bounds correspond to a portion of the page at a reasonable quality that does not cause out of memory problems.
         * This is either the full page (if it is a small enough image or zoomed out) or a portion.
         * Currently, it is related to the size of the device and size of the page.
         */
        @Nullable Rect tileBounds;
        @Nullable RectF pageRectF;
        /**
         * Set only by PageReadyListener once a render result is accepted; until then onDraw paints
         * just the background and the loading text.
         */
        @NonNull final AtomicBoolean ready = new AtomicBoolean(false);
        @Nullable public PageTile tile;
        /**
         * Cached entries of pageMatrix, indexed with Matrix.MSCALE_X, MTRANS_X and MTRANS_Y. Only
         * MSCALE_X is read as the zoom, because every scale in this view is applied with equal x
         * and y factors.
         */
        @NonNull public final float[] matrixValues = new float[9];
        /**
         * Set by applyPageMatrix and cleared by updateMatrixValues, so applyPageMatrix resets the
         * transform at most once between two refreshes of the cached values.
         */
        private boolean matrixDirty = false;

        /**
         * Both matrices start as identity, so the cache reads scale 1 and translation 0 before any
         * render has placed the page.
         */
        public PageState(PSPDFDocument document, int pageIndex) {
            this.document = document;
            this.pageIndex = pageIndex;
            this.pageMatrix = new Matrix();
            this.pageMatrix.getValues(this.matrixValues);
            this.renderMatrix = new Matrix();
        }

        /**
         * updateDisplay calls this first, so every reader after it sees the current scale and
         * offset.
         */
        public final void updateMatrixValues() {
            this.pageMatrix.getValues(this.matrixValues);
            this.matrixDirty = false;
        }

        /**
         * Resets the view transform to a plain translation to the top-left of the page bounds,
         * which is zoom 1 at the fitted position, and recycles the current tile because its pixels
         * belong to the old transform. Returns false without change while matrixDirty is set.
         * Example: bounds (0, 261, 1080, 1658) give the translation (0, 261).
         */
        public final boolean applyPageMatrix() {
            if (this.matrixDirty) return false;

            this.pageMatrix.reset();
            if (this.pageBounds != null) {
                pageMatrix.setTranslate(this.pageBounds.left, this.pageBounds.top);
            }
            updateMatrixValues();
            this.matrixDirty = true;

            if (this.tile != null) this.tile.recycle();
            return true;
        }
    }

    /**
     * Annotations of the current page, filled by the background load in setDocument; null until
     * that load finishes and after reset. They are drawn in list order and hit-tested by the
     * gesture handlers.
     */
    @Nullable List<Annotation> annotations;
    /**
     * Text block rectangles in page coordinates, used by onDoubleTap to zoom to the tapped block;
     * null until loaded, after a failed load and after reset.
     */
    @Nullable List<RectF> textRects;

    /**
     * State of the page currently shown; null when no document is set, and every entry point
     * checks it first.
     */
    @Nullable public PageState pageState;
    private PageScrollDirection scrollDirection;
    private PageScrollMode scrollMode;
    @Nullable private PageListener pageListener;
    public TextSelectionListener textSelectionListener;
    /**
     * Touch and drawing layer above the page. While it is non-null it sees touch events first,
     * keeps the parent from intercepting, and stops onLongPress from starting another selection.
     */
    @Nullable public PageOverlay overlay;
    /** True for inverting the rendered PDF. Will not affect rendered annotations. */
    private boolean invertColors;
    /** True for converting the rendered PDF to grayscale. Will not affect rendered annotations. */
    private boolean grayscale;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Opened on every layout (and by setDocument on a view already laid out) and closed once a
     * rendered page has been accepted, so each render result waits for a layout.
     */
    private final ConditionVariable layoutLatch = new ConditionVariable();
    private ScaleGestureDetector scaleDetector;
    private int touchState = 0;
    /**
     * Axis lock for the current gesture: 0 undecided, 1 horizontal, 2 vertical, 3 both. It is
     * chosen at the first scroll or fling of a gesture and cleared on ACTION_UP or ACTION_CANCEL.
     */
    private int scrollAxis;
    private PageFitMode pageFitMode;
    private int backgroundColor;
    /**
     * Pointer count of the latest touch event; computeScroll schedules the snap only when fewer
     * than two fingers are down, so a pinch is not snapped mid-gesture.
     */
    private int pointerCount = 0;
    /**
     * Page rectangle in view coordinates, recomputed on each draw from pageRectF and pageMatrix
     * and read by the zoom-back pivot calculations.
     */
    private final RectF pageRect = new RectF();
    private GestureDetectorCompat gestureDetector;
    /**
     * Upper size limit in pixels for the full-page bitmap; renderPage scales larger page bounds
     * down to fit inside it.
     */
    private Rect tileSize;
    private PageAnimator pageAnimator;
    private final Interpolator interpolator = new DecelerateInterpolator();
    /**
     * Start time of the full-page fade-in, or -1 when no fade is running.
     */
    long animationStart = -1;

    private OverScroller scroller;
    private PageAnimator.AnimationListener scrollCallback;
    private Runnable scrollRunnable;
    /**
     * Search results that were not scrolled to, drawn over the page until a ResetEvent or reset
     * clears them.
     */
    @NonNull private final Set<PageElement> pageElements = new HashSet<>();
    /**
     * Search result being revealed; highlightStart is the time its 300 ms reveal began, or -1 once
     * it is complete.
     */
    private SearchResult searchHighlight = null;
    private long highlightStart = -1;

    /**
     * Holds the annotation and text loads and the event bus subscriptions. reset unsubscribes it
     * and installs a new one, so all of them end together.
     */
    @NonNull private CompositeSubscription subscriptions = new CompositeSubscription();
    private EventBus eventBus;
    /**
     * The full-page render in flight. onDraw shows the loading text while it is subscribed, and
     * renderPage and reset unsubscribe it before starting over.
     */
    @Nullable Subscription renderSubscription;

    /**
     * Target of the full-page render, obtained from BitmapPool at the size of tileBounds and drawn
     * scaled up into pageRectF.
     */
    @Nullable private Bitmap pageBitmap;

    public PDFInternalPageView(final Context context) {
        super(context);
        initView(context);
    }

    public PDFInternalPageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PDFInternalPageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Shared by all constructors: sets up the paints and background colour, wires one
     * GestureHandler to both detectors, creates the scroller and the snap runnable, and picks the
     * tile size for the device.
     */
    private void initView(Context context) {
        setSaveEnabled(false);
        setSaveFromParentEnabled(false);
        setHorizontalScrollBarEnabled(true);
        setVerticalScrollBarEnabled(true);

        // Set white as default page background color.
        this.backgroundColor = Color.WHITE;

        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30, context.getResources().getDisplayMetrics()));

        // Setup all the listeners.
        GestureHandler listener = new GestureHandler();
        // One handler object serves as scale, gesture and double-tap listener, so all three share
        // touchState and scrollAxis.
        scaleDetector = new ScaleGestureDetector(context, listener);
        gestureDetector = new GestureDetectorCompat(context, listener);
        gestureDetector.setOnDoubleTapListener(listener);

        // Initialize the scroller
        scroller = new OverScroller(getContext());
        scrollCallback = new ScrollListener();

        final PDFInternalPageView instance = this;
        // Snap run 50 ms after scrolling or pinching settles. Below zoom 1 it animates back to
        // zoom 1; at zoom 1 it returns the page to its fitted bounds; above it, it centres the
        // page on any axis where the page is smaller than the view.
        scrollRunnable = new Runnable() {
            @Override
            public final void run() {
                // Entering state 2 keeps scroll, fling and scale gestures out while the snap is
                // decided; a second run during state 2 returns at once.
                if(pageState == null || touchState == 2) {
                    return;
                }
                touchState = 2;
                if (pageState.pageBounds != null) {
                    int currentHScroll = (int) pageState.matrixValues[Matrix.MTRANS_X];
                    int currentVScroll = (int) pageState.matrixValues[Matrix.MTRANS_Y];

                    // Zoomed out: the offsets become the scaled half of the free space around the
                    // page bounds. For FIT_TO_WIDTH the vertical offset is zero, so only the
                    // horizontal pivot is widened.
                    if (pageState.matrixValues[Matrix.MSCALE_X] < 1) {
                        currentHScroll = (int) (pageState.matrixValues[Matrix.MSCALE_X]
                                * (getWidth() - pageState.pageBounds.width()) / 2.f);
                        currentVScroll = pageFitMode == PageFitMode.FIT_TO_WIDTH ? 0 :
                                (int) (pageState.matrixValues[Matrix.MSCALE_X]
                                * (getHeight() - pageState.pageBounds.height()) / 2.f);

                        // Pivot for the zoom back to 1, from computeCenterOffset on the page
                        // rectangle widened by those offsets on both sides.
                        final int targetHScroll = PDFInternalPageView.computeCenterOffset(
                                getWidth(),
                                (int)pageRect.left - currentHScroll,
                                (int)pageRect.right + currentHScroll);
                        final int targetVScroll = PDFInternalPageView.computeCenterOffset(
                                getHeight(),
                                (int)pageRect.top - currentVScroll,
                                (int)pageRect.bottom + currentVScroll);
                        pageAnimator = new PageAnimator(instance, targetHScroll, targetVScroll,
                                pageState.matrixValues[Matrix.MSCALE_X], 1, scrollCallback);
                        // The touch state is reset once the zoom animation has finished.
                        return;
                    } else {
                        int targetHScroll = currentHScroll;
                        int targetVScroll = currentVScroll;

                        // If the page is at (almost) its original zoom, snap it to the page bounds.
                        if (Math.abs(pageState.matrixValues[Matrix.MSCALE_X] - 1) < 0.00001) {
                            // At zoom 1, FIT_TO_SCREEN returns to the corner of the page bounds on
                            // both axes, while FIT_TO_WIDTH restores only the horizontal position
                            // and keeps the vertical scroll.
                            if(pageFitMode == PageFitMode.FIT_TO_SCREEN) {
                                targetHScroll = pageState.pageBounds.left;
                                targetVScroll = pageState.pageBounds.top;
                            }
                            if (pageFitMode == PageFitMode.FIT_TO_WIDTH) {
                                targetHScroll = pageState.pageBounds.left;
                            }
                        } else {
                            // Zoomed in but smaller than the view on an axis: the page is centred
                            // on that axis. Example: view height 1920 and scaled page height 1500
                            // give targetVScroll 210.
                            final int scaledPageHeight = getScaledPageHeight();
                            final int scaledPageWidth = getScaledPageWidth();
                            if (scaledPageHeight < getHeight()) {
                                targetVScroll = (getHeight() - scaledPageHeight) / 2;
                            }
                            if (scaledPageWidth < getWidth()) {
                                targetHScroll = (getWidth() - scaledPageWidth) / 2;
                            }
                        }
                        // Marks a running animation as cancelled before a new one may replace it.
                        if(pageAnimator != null) {
                            pageAnimator.cancelled = true;
                        }

                        // When already at the target no animation starts, and touchState returns
                        // to 0 straight away below.
                        if (currentHScroll != targetHScroll || currentVScroll != targetVScroll) {
                            pageAnimator = new PageAnimator(instance, currentHScroll,
                                    currentVScroll, targetHScroll, targetVScroll, scrollCallback);
                        }
                    }
                }
                // Only reached when no zoom-back animation was started; that path leaves state 2
                // until onAnimationEnd.
                touchState = 0;
            }
        };

        // Tablets get a 3072-pixel square limit, other devices 1600; pages larger than this are
        // rendered scaled down.
        if (DeviceUtils.isTablet(context)) {
            this.tileSize = new Rect(0, 0, 3072, 3072);
        } else {
            this.tileSize = new Rect(0, 0, 1600, 1600);
        }
    }

    /**
     * Takes the full size the parent offers, whatever the measure mode.
     */
    @Override protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Let this view take as much space as possible.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    /**
     * Draw order: the full-page bitmap unless the zoom tile covers the whole page, then the zoom
     * tile, the search highlight, annotations, page elements and finally the overlay. Without an
     * accepted render only the background and, while rendering, a loading text are drawn.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // Only draw page if we have a valid rendering (or are animating).
        if (pageState != null && pageState.ready.get()) {
            // Maps the unscaled page rectangle through the view transform and clips to it, so
            // nothing is drawn outside the page.
            pageState.pageMatrix.mapRect(pageRect, pageState.pageRectF);
            canvas.clipRect(pageRect);

            // Only draw the tiled version if it neatly fits into the view.
            boolean shouldDrawPageTile = pageState.tile != null && pageState.tile.scale > 1.1f &&
                    pageState.tile.ready.get() &&
                    // If it is still fading in, use the full page.
                    pageState.tile.fadeStart == -1 &&
                    // We could draw only the intersection, but then both bitmaps would
                    // need to be used. Just use the full page for now.
                    pageState.tile.x - pageState.tile.anchorX <= 0 &&
                    pageState.tile.y - pageState.tile.anchorY <= 0 &&
                    pageState.tile.x - pageState.tile.anchorX + pageState.tile.bitmap.getWidth() >= pageState.tile.pageRect.width()&&
                    pageState.tile.y - pageState.tile.anchorY + pageState.tile.bitmap.getHeight() >= pageState.tile.pageRect.height();

            // Full-page path, also taken while the tile is loading or fading, at low zoom, or when
            // it does not cover the page. The bitmap is drawn from tileBounds into pageRectF under
            // pageMatrix, so its smaller pixel size is stretched to the fitted page.
            if (!shouldDrawPageTile) {
                if (animationStart != -1) {
                    // Fade-in over 150 ms after a new render: at 75 ms progress is 0.5, the
                    // decelerate curve gives 0.75 and alpha is 191. The background is painted
                    // beneath so the fade starts from the page colour, and frames are requested
                    // until progress reaches 1.
                    final float progress = (AnimationUtils.currentAnimationTimeMillis() - animationStart) / 150.0f;
                    if (progress >= 1) {
                        animationStart = -1;
                        bitmapPaint.setAlpha(255);
                    } else {
                        canvas.drawColor(backgroundColor);
                        bitmapPaint.setAlpha((int)(interpolator.getInterpolation(progress) * 255));
                        ViewCompat.postInvalidateOnAnimation(this);
                    }
                }
                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                canvas.concat(pageState.pageMatrix);
                canvas.drawBitmap(pageBitmap, pageState.tileBounds, pageState.pageRectF, bitmapPaint);
                canvas.restore();
            }
            // Records the canvas's maximum bitmap size on the tile the first time it is drawn; -1
            // means not yet known.
            if (pageState.tile != null) {
                if(pageState.tile.maxBitmapHeight == -1) {
                    pageState.tile.maxBitmapHeight = canvas.getMaximumBitmapHeight();
                }
                if(pageState.tile.maxBitmapWidth == -1) {
                    pageState.tile.maxBitmapWidth = canvas.getMaximumBitmapWidth();
                }

                // Above 1.1 zoom a ready tile is drawn, clipped to the visible rectangle and
                // shifted by its position relative to its anchor.
                if (!(pageState.tile.scale < 1.1f) && pageState.tile.ready.get()) {
                    canvas.save();
                    canvas.clipRect(pageState.tile.visibleRect);
                    canvas.translate(pageState.tile.x - pageState.tile.anchorX, pageState.tile.y - pageState.tile.anchorY);
                    // Tile fade-in over 160 ms: after 80 ms alpha is 127, and past 160 ms the fade
                    // ends at full opacity.
                    if(pageState.tile.fadeStart != -1) {
                        final long elapsedTime = AnimationUtils.currentAnimationTimeMillis() - pageState.tile.fadeStart;
                        if(elapsedTime > 160L) {
                            pageState.tile.fadeStart = -1;
                            pageState.tile.paint.setAlpha(255);
                        } else {
                            pageState.tile.paint.setAlpha((int)(elapsedTime / 160.0f * 255));
                            ViewCompat.postInvalidateOnAnimation(pageState.tile.view);
                        }
                    }
                    canvas.drawBitmap(pageState.tile.bitmap, 0, 0, pageState.tile.paint);
                    canvas.restore();
                }
            }
            // The highlight is not drawn while the scroller is still running.
            if (searchHighlight != null) {
                if (scroller.isFinished()) {
                    // Progress runs from 0 to 1 over 300 ms from highlightStart; -1 means draw it
                    // complete.
                    final float progress = highlightStart == -1 ? 1 : (AnimationUtils.currentAnimationTimeMillis() - highlightStart) / 300.0f;
                    if (progress >= 1) {
                        highlightStart = -1;
                        searchHighlight.drawWithProgress(getContext(), canvas, 1);
                    } else {
                        searchHighlight.drawWithProgress(getContext(), canvas, progress);
                        ViewCompat.postInvalidateOnAnimation(this);
                    }
                }
            }
            if(annotations != null) {
                for (final Annotation annotation : annotations) {
                    annotation.draw(getContext(), canvas);
                }
            }
            for (PageElement element : pageElements) {
                element.draw(getContext(), canvas);
            }
            if(overlay != null) {
                overlay.draw(canvas);
            }
        } else {
            // Before a render is accepted the background is limited to the page bounds when they
            // are known, otherwise it fills the view.
            if (pageState != null && pageState.pageBounds != null) {
                // Clip the canvas to the real page size.
                canvas.clipRect(pageState.pageBounds);
            }
            canvas.drawColor(backgroundColor);
            // The loading text is shown only while a render subscription is active, placed near
            // the canvas centre.
            if(renderSubscription != null && !renderSubscription.isUnsubscribed()) {
                final String text = getResources().getString(R.string.pspdf_page_loading);
                final Rect bounds = new Rect();
                textPaint.getTextBounds(text, 0, text.length(), bounds);
                canvas.drawText(text, canvas.getWidth() / 2 - bounds.width() / 2, canvas.getHeight() / 2 - bounds.height() / 2, textPaint);
            }
        }
    }

    /**
     * Opening the latch lets a waiting PageReadyListener accept its render result.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutLatch.open();
    }

    // region Implementation of PageView

    public final void setDocument(final PSPDFDocument document, final int pageIndex) {
        // Clears the fade and all previous page state first, including the event bus
        // subscriptions, which only another setEventBus restores.
        animationStart = -1;
        reset();

        // Without a document, just clear the page.
        if (document == null) {
            // With null the view stays empty and onDraw paints only the background.
            pageState = null;
            postInvalidate();
            return;
        }

        // Update the state.
        pageState = new PageState(document, pageIndex);

        // Before layout renderPage would throw, so rendering waits for onSizeChanged, which calls
        // it once a non-zero size arrives.
        if (getWidth() <= 0 || getHeight() <= 0) {
            Logger.log(1, "PSPDFKit.PDFPageView", "Skipping page rendering because view hasn't been laid out yet...");
        } else {
            // Already laid out: no new layout may come to open the latch for this render.
            layoutLatch.open();
            renderPage();
        }

        // Load annotations in the background. The loads join this page's subscriptions, so a later
        // reset or setDocument ends them even when this runs after it.
        final CompositeSubscription pageSubscriptions = subscriptions;
        // Posting to the view's queue starts the loads on the main thread after this call has
        // returned.
        post(new Runnable() {
            @Override
            public void run() {
                // Annotations are collected into one list; on completion updateDisplay gives them
                // their matrices and requests a redraw. A failure is only logged and leaves
                // annotations null.
                pageSubscriptions.add(AnnotationLoader.loadAnnotations(document.getInternal(), pageIndex).toList()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<List<Annotation>>() {
                            @Override
                            public void onNext(final List<Annotation> annotations) {
                                PDFInternalPageView.this.annotations = annotations;
                            }

                            @Override
                            public void onCompleted() {
                                updateDisplay();
                            }

                            @Override
                            public void onError(final Throwable e) {
                                Logger.error("PSPDFKit.PDFPageView", e, "Failed to retrieve page annotations.");
                            }
                        })
                );

                final DocumentModel model = document.getInternal();
                // Text rectangles load on a background scheduler, deferred so the loader runs only
                // at subscription. On failure textRects is cleared, which disables zooming to text
                // blocks on double tap.
                final Observable<List<RectF>> textObservable = Observable.defer(new PageTextLoader(model, pageIndex)).toList();
                pageSubscriptions.add(textObservable
                        .subscribeOn(SchedulerProvider.INSTANCE.background().withPriority(3))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<List<RectF>>() {
                            @Override
                            public void call(List<RectF> rects) {
                                textRects = rects;
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(final Throwable throwable) {
                                Logger.error("PSPDFKit.PDFPageView", throwable, "Could not load text information of a page.");
                                PDFInternalPageView.this.textRects = null;
                            }
                        })
                );
            }
        });
    }

    /**
     * Null whenever no page is shown.
     */
    @Nullable public PSPDFDocument getDocument() {
        return pageState == null ? null : pageState.document;
    }

    /**
     * Both subscriptions join the current subscriptions composite and end at the next reset or
     * setDocument.
     */
    public void setEventBus(final EventBus eventBus) {
        this.eventBus = eventBus;

        // A ResetEvent removes all search highlights and redraws.
        subscriptions.add(eventBus.observeOnMainThread(Events.ResetEvent.class).subscribe(new Action1<Events.ResetEvent>() {
            @Override
            public void call(final Events.ResetEvent resetEvent) {
                pageElements.clear();
                searchHighlight = null;
                updateDisplay();
            }
        }));

        // Text blocks from a TextSelectionEvent go through highlightSearchResults, which keeps
        // only those for this page.
        subscriptions.add(eventBus.observeOnMainThread(Events.TextSelectionEvent.class).subscribe(new Action1<Events.TextSelectionEvent>() {
            @Override
            public void call(final Events.TextSelectionEvent textSelectionEvent) {
                highlightSearchResults(textSelectionEvent.textBlocks);
            }
        }));
    }

    public void setTextSelectionListener(@Nullable final TextSelectionListener listener) {
        this.textSelectionListener = listener;
    }

    /**
     * Empty unless the overlay is a TextSelectionHandler with a selected range; otherwise the
     * selected characters are read from its document by index and length.
     */
    @NonNull public String getSelectedText() {
        if (!(overlay instanceof TextSelectionHandler)) {
            return "";
        }
        final TextSelectionHandler handler = (TextSelectionHandler) overlay;
        return handler.textRange == null ? "" : handler.document.getPageText(handler.pageNumber,
                handler.textRange.getIndex(), handler.textRange.getLength());
    }

    /**
     * The page index given to setDocument, or null without a page.
     */
    @Nullable public Integer getPageNumber() {
        return pageState == null ? null : pageState.pageIndex;
    }

    // endregion

    /**
     * Check if the page should be redrawn when the size changes.
     * Re-renders the page if the new size is not empty.
     *
     * @see android.view.View#onSizeChanged(int,int,int,int)
     */
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        // A size change re-renders when the new size is non-zero; this also runs the first render
        // for a page set before layout.
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            Logger.log(1, "PSPDFKit.PDFPageView", "Size changed to " + w + "x" + h);
            // If the size changes to zero, we obviously won't redraw.
            if (w != 0 && h != 0) {
                renderPage();
            }
            postInvalidate();
        }
    }

    /**
     * Fits the page into the view, derives the full-page bitmap size, creates the zoom tile and
     * starts the render. The result is shown only once PageReadyListener accepts it.
     */
    private void renderPage() {
        if (pageState == null) {
            return;
        }

        Logger.log(1, "PSPDFKit.PDFPageView", "Rendering page " + pageState.pageIndex + " ...");

        // Unsubscribe from previous page rendering
        if (renderSubscription != null) {
            renderSubscription.unsubscribe();
        }

        // Must be called after layout; a zero width or height throws IllegalStateException.
        final int viewWidth = this.getWidth();
        final int viewHeight = this.getHeight();
        if (viewWidth == 0 || viewHeight == 0) {
            throw new IllegalStateException("Render page has been called before layout!");
        }
        final PageSize size = pageState.document.getPageSize(pageState.pageIndex);
        final Rect viewRect = new Rect(0, 0, viewWidth, viewHeight);
        final Rect pageRect = new Rect(0, 0, size.getWidth(), size.getHeight());

        // Fit the page into the view, either by width or by height.
        final double viewAspect = (double) viewRect.height() / viewRect.width();
        // Aspects are height over width: a 612x792 page has 1.294, a 1080x1920 view 1.778.
        final double pageAspect = (double) pageRect.height() / pageRect.width();
        final Rect pageBounds = new Rect();
        // Fit to width when the view is taller in shape than the page in FIT_TO_SCREEN, and always
        // in FIT_TO_WIDTH. Example: 1080x1920 view, 612x792 page: scaled height is 1080/612*792 =
        // 1397, free height 523, so the bounds run from 261 to 1658. A page taller in shape than
        // the view starts at the top.
        if (viewAspect > pageAspect && pageFitMode == PageFitMode.FIT_TO_SCREEN || pageFitMode == PageFitMode.FIT_TO_WIDTH) {
            pageBounds.left = 0;
            pageBounds.right = viewRect.right;
            final double pageHeight = pageRect.height();
            final int scaledHeight = (int) ((double) viewRect.width() / pageRect.width() * pageHeight);
            final int freeHeight = viewRect.height() - scaledHeight;
            if (viewAspect < pageAspect) {
                pageBounds.top = 0;
                pageBounds.bottom = scaledHeight;
            } else {
                pageBounds.top = freeHeight / 2;
                pageBounds.bottom = scaledHeight + freeHeight / 2;
            }
        } else {
            // Fit to height: the page fills the view height and is centred horizontally when the
            // view is not the taller shape.
            pageBounds.top = 0;
            pageBounds.bottom = viewRect.bottom;
            final double pageWidth = pageRect.width();
            final int scaledWidth = (int) ((double) viewRect.height() / pageRect.height() * pageWidth);
            final int freeWidth = viewRect.width() - scaledWidth;
            if (viewAspect > pageAspect) {
                pageBounds.left = 0;
                pageBounds.right = scaledWidth;
            } else {
                pageBounds.left = freeWidth / 2;
                pageBounds.right = scaledWidth + freeWidth / 2;
            }
        }

        // FIT_TO_SCREEN stays; any other mode becomes FIT_TO_SCREEN when the fitted page is no
        // taller than the view, else FIT_TO_WIDTH. Example: FIT_TO_WIDTH with bounds 1397 high in
        // a 1920 view switches to FIT_TO_SCREEN, and later gestures treat it that way.
        pageFitMode = pageFitMode == PageFitMode.FIT_TO_SCREEN ? pageFitMode : getHeight() >= pageBounds.height() ? PageFitMode.FIT_TO_SCREEN : PageFitMode.FIT_TO_WIDTH;

        // A zero-size page is logged and nothing is rendered, so the page stays on the background.
        if (pageBounds.width() == 0 || pageBounds.height() == 0) {
            Log.w("PSPDFKit.PDFPageView", "Page " + pageState.pageIndex + " is corrupt!");
        } else {
            // Create the new page tile and position.
            pageState.tile = new PageTile(this, pageState.document.getInternal(), pageState.pageIndex, backgroundColor, pageBounds, invertColors, grayscale);

            // Scale the page bounds down so that they fit into the maximum tile size.
            final Rect tileBounds;
            // Pages below the limit on both axes keep their size. Otherwise the side that is
            // longer relative to the limit's shape is scaled to the limit.
            if (pageBounds.width() < tileSize.width() && pageBounds.height() < tileSize.height()) {
                tileBounds = new Rect(pageBounds);
            } else {
                final float tileScale;
                // Example: bounds 2000x2600 with a 1600 limit: 0.769 is below 1, so tileScale is
                // 1600/2600, giving about 1230x1600.
                if ((float) pageBounds.width() / pageBounds.height() >= (float) tileSize.width() / tileSize.height()) {
                    tileScale = (float) tileSize.width() / pageBounds.width();
                } else {
                    tileScale = (float) tileSize.height() / pageBounds.height();
                }
                final int tileWidth = (int) (pageBounds.width() * tileScale);
                final int tileHeight = (int) (tileScale * pageBounds.height());
                final int tileLeft = (int) (tileSize.left + (tileSize.width() - tileWidth) / 2.0f);
                final int tileTop = (int) (tileSize.top + (tileSize.height() - tileHeight) / 2.0f);
                tileBounds = new Rect(tileLeft, tileTop, tileWidth + tileLeft, tileHeight + tileTop);
            }
            // Only the size is kept; the centring offset computed above is dropped.
            tileBounds.offsetTo(0, 0);

            // Store new values
            pageState.pageBounds = pageBounds;
            pageState.tileBounds = tileBounds;
            pageState.pageRectF = new RectF(0, 0, pageState.pageBounds.width(), pageState.pageBounds.height());

            // Calculate matrix for rendering of annotations.
            PageSize resultPageSize = pageState.document.getPageSize(pageState.pageIndex);
            // Annotation matrix from page units to pixels with y flipped. With a 612x792 page and
            // 1080x1397 bounds, sx is about 1.765 and page point (0,0) lands at (0,1397), the
            // bottom-left of the bounds.
            float sx = (float)pageBounds.width() / resultPageSize.getWidth();
            float sy = (float)pageBounds.height() / resultPageSize.getHeight();
            pageState.renderMatrix.setScale(sx, -sy);
            pageState.renderMatrix.postTranslate(0, pageBounds.height());

            ViewCompat.postInvalidateOnAnimation(this);

            // Request the actual image.
            pageBitmap = BitmapPool.obtain(pageBitmap, tileBounds.width(), tileBounds.height());
            // The result is delivered on the main thread to PageReadyListener; failures are only
            // logged.
            renderSubscription = PageRenderer.renderPage(
                        this.getContext(), pageState.document.getInternal(), pageState.pageIndex, pageBitmap,
                        backgroundColor, invertColors, grayscale)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new PageReadyListener(),
                            new Action1<Throwable>() {
                                @Override
                                public void call(final Throwable throwable) {
                                    Logger.error("PSPDFKit.PDFPageView", "Failed to render page: " + throwable.getMessage());
                                }
                    });
        }
    }

    /**
     * Releases everything tied to the current page: the render, loads and event subscriptions, the
     * tile, highlights, annotations, text rectangles, overlay and selection listener. The matrix
     * is reset before pageState is dropped; pageListener and eventBus are kept.
     */
    @Override public final void reset() {
        if (renderSubscription != null) {
            renderSubscription.unsubscribe();
            renderSubscription = null;
        }
        // An unsubscribed CompositeSubscription cannot be reused, since RxJava unsubscribes
        // anything added to it at once, so a new one replaces it.
        subscriptions.unsubscribe();
        subscriptions = new CompositeSubscription();
        if (pageState != null) {
            pageState.pageMatrix.reset();
            pageState.updateMatrixValues();
            if (pageState.tile != null) {
                pageState.tile.recycle();
                pageState.tile = null;
            }
            pageState = null;
        }
        pageElements.clear();
        searchHighlight = null;
        annotations = null;
        textRects = null;
        overlay = null;
        textSelectionListener = null;
    }

    /**
     * Reports a click without event, position or annotation and always consumes it.
     */
    @Override public boolean performClick() {
        if(pageListener != null) {
            pageListener.onClick(null, null, null);
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(@NonNull final MotionEvent event) {
        // Without a page, touches are consumed and ignored.
        if (pageState == null) {
            return true;
        }

        // The parent may not intercept while zoomed in, in FIT_TO_WIDTH or with an overlay, so
        // panning and selection stay in this view.
        this.getParent().requestDisallowInterceptTouchEvent(pageState.matrixValues[Matrix.MSCALE_X] > 1 || pageFitMode == PageFitMode.FIT_TO_WIDTH || overlay != null);
        // The overlay sees the event first; if it consumes it, no gesture detection runs.
        if (overlay != null && overlay.onTouchEvent(event)) {
            return true;
        }

        // Both detectors see every event; only the gesture detector's result is returned.
        pointerCount = event.getPointerCount();
        scaleDetector.onTouchEvent(event);
        boolean handled = this.gestureDetector.onTouchEvent(event);

        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // At gesture end the axis lock is released, a multi-pointer count is zeroed so
                // computeScroll can schedule the snap, and annotations may clear their pressed
                // state with a redraw.
                scrollAxis = 0;
                if(pointerCount > 1) {
                    pointerCount = 0;
                }
                this.computeScroll();

                if (annotations != null) {
                    for (final Annotation annotation : annotations) {
                        final boolean redraw = annotation.onTouchReset(eventBus);
                        if (redraw) {
                            ViewCompat.postInvalidateOnAnimation(this);
                        }
                    }
                }
                break;
        }

        return handled;
    }

    /**
     * Refresh after any transform change: caches the matrix values, shows scroll bars only above
     * zoom 1, updates the zoom tile, hands both matrices to annotations, page elements and
     * overlay, then invalidates.
     */
    public final void updateDisplay() {
        if (pageState != null) {
            pageState.updateMatrixValues();
            setHorizontalScrollBarEnabled(pageState.matrixValues[Matrix.MSCALE_X] > 1);
            setVerticalScrollBarEnabled(pageState.matrixValues[Matrix.MSCALE_X] > 1);
            if (pageState.tile != null) {
                // If the position or the scale of a page changes (by panning or zooming), we need to recalculate the tile so that
                // it is always at the position of the parent matrix.

                final PageTile tile = pageState.tile;
                // The tile is rebuilt only when its integer position moved or the zoom changed by
                // 0.1 or more.
                if (tile.x != (int)pageState.matrixValues[Matrix.MTRANS_X] || tile.y != (int)pageState.matrixValues[Matrix.MTRANS_Y] ||
                        !(Math.abs(tile.scale - pageState.matrixValues[Matrix.MSCALE_X]) < 0.1)) {
                    tile.x = (int)pageState.matrixValues[Matrix.MTRANS_X];
                    tile.y = (int)pageState.matrixValues[Matrix.MTRANS_Y];

                    final float prevScale = tile.scale;
                    tile.scale = pageState.matrixValues[Matrix.MSCALE_X];
                    // A real scale change drops the tile bitmap, so onDraw uses the full page
                    // until the new tile is ready.
                    if(Math.abs(tile.scale - prevScale) > 0.001) {
                        tile.bitmap = null;
                        tile.ready.set(false);
                    }
                    // Tiles load only above 1.1 zoom and while part of the view is on screen; any
                    // previous load is cancelled first.
                    if (tile.scale > 1.1f && tile.view.getLocalVisibleRect(tile.visibleRect)) {
                        final float scale = tile.scale;

                        if(tile.loadSubscription != null) {
                            tile.loadSubscription.unsubscribe();
                            tile.loadSubscription = null;
                        }
                        // Limits for the render: the whole page at the current zoom.
                        final int maxWidth = (int) (tile.pageRect.width() * scale);
                        final int maxHeight = (int) (tile.pageRect.height() * scale);
                        final int width;
                        final int height;
                        // Large visible areas are rendered without extra margin.
                        if (tile.visibleRect.width() > 1920f || tile.visibleRect.height() > 1920f) {
                            // Visible areas over 1920 pixels on either side use their own size;
                            // smaller ones get 1.5 times, leaving a margin for panning. Example:
                            // 1000x800 visible becomes 1500x1200 before alignment.
                            width = tile.alignWidth((int)(tile.visibleRect.width() * 1f));
                            height = tile.alignHeight((int)(tile.visibleRect.height() * 1f));
                        } else {
                            width = tile.alignWidth((int)(tile.visibleRect.width() * 1.5f));
                            height = tile.alignHeight((int)(tile.visibleRect.height() * 1.5f));
                        }

                        // These offsets centre the visible area in the tile: with width 1500 and
                        // visible width 1000, 250 extra pixels lie on each side.
                        final int tileOffsetX = tile.x - tile.visibleRect.left + (width - tile.visibleRect.width()) / 2; //To display the center
                        final int tileOffsetY = tile.y - tile.visibleRect.top + (height - tile.visibleRect.height()) / 2; //To display the center

                        // The bitmap comes from PageTileSource at subscription; the 50 ms delayed
                        // subscription lets a newer updateDisplay cancel this load before
                        // rendering begins.
                        final Observable<Bitmap> tileBitmapObservable = Observable.defer(new PageTileSource(tile, width, height));
                        tile.loadSubscription = PageRenderer
                                .renderPageFromObservable(
                                        tile.documentModel, tile.pageIndex, tile.backgroundColor, tileBitmapObservable, tileOffsetX, tileOffsetY, maxWidth, maxHeight, tile.invertColors, tile.grayscale)
                                .delaySubscription(50, TimeUnit.MILLISECONDS)
                                .subscribe(new PageTileCallback(tile, tileOffsetX, tileOffsetY));
                    }
                }
            }
            if (annotations != null) {
                for (final Annotation annotation : annotations) {
                    annotation.updateDisplay(pageState.renderMatrix, pageState.pageMatrix);
                }
            }
            for (final PageElement element : pageElements) {
                element.updateDisplay(pageState.renderMatrix, pageState.pageMatrix);
            }
            if(overlay != null) {
                overlay.transformSelection(pageState.renderMatrix, pageState.pageMatrix);
            }
            // awakenScrollBars invalidates by itself when it starts showing the bars, so an
            // explicit invalidate is needed only when it returns false.
            if (!awakenScrollBars()) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
        }
    }

    /**
     * Applies the default transform and refreshes, only when applyPageMatrix did change it.
     */
    public final void refreshIfNeeded() {
        if (pageState != null && pageState.applyPageMatrix()) {
            updateDisplay();
        }
    }

    /**
     * Returns the point that stays fixed when the span [start, end] is scaled to [0, displaySize]:
     * displaySize*start/(displaySize+start-end). Example: display 1080, start -100, end 1180 gives
     * offset -200 and pivot 540; a span equal to the display yields the middle, 540.
     */
    private static int computeCenterOffset(int displaySize, int start, int end) {
        final int offset = displaySize + start - end;
        return offset != 0 ? displaySize * start / offset : displaySize / 2;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Advances the scroller, clamps the result to the page, applies it to pageMatrix and
        // re-arms the snap.
        if (pageState != null) {
            // Skipped in state 2 so leftover scrolling does not move a page being snapped.
            if (scroller.computeScrollOffset() && touchState != 2) {
                final int oldHScroll = (int) pageState.matrixValues[Matrix.MTRANS_X];
                final int oldVScroll = (int) pageState.matrixValues[Matrix.MTRANS_Y];
                final int newHScroll = oldHScroll + scroller.getCurrX();
                final int newVScroll = oldVScroll + scroller.getCurrY();

                // Clamp the scroll position to the page.
                int targetVScroll;
                // The allowed range of translations differs on each axis depending on whether the
                // zoomed page is smaller or larger than the view.
                if (getScaledPageHeight() < getHeight()) {
                    targetVScroll = oldVScroll - newVScroll < 0 ? oldVScroll : newVScroll;
                    targetVScroll = oldVScroll - targetVScroll > (getHeight() - getScaledPageHeight()) ? -(getHeight() - getScaledPageHeight() - oldVScroll) : targetVScroll;
                } else {
                    targetVScroll = oldVScroll - newVScroll > 0 ? oldVScroll : newVScroll;
                    targetVScroll = (oldVScroll - targetVScroll) < -(getScaledPageHeight() - getHeight()) ? -(getHeight() - getScaledPageHeight() - oldVScroll) : targetVScroll;
                }
                int targetHScroll;
                if (getScaledPageWidth() < getWidth()) {
                    targetHScroll = oldHScroll - newHScroll < 0 ? oldHScroll : newHScroll;
                    targetHScroll = oldHScroll - targetHScroll > (getWidth() - getScaledPageWidth()) ? -(getWidth() - getScaledPageWidth() - oldHScroll) : targetHScroll;
                } else {
                    targetHScroll = oldHScroll - newHScroll > 0 ? oldHScroll : newHScroll;
                    targetHScroll = (oldHScroll - targetHScroll) < -(getScaledPageWidth() - getWidth()) ? -(getWidth() - getScaledPageWidth() - oldHScroll) : targetHScroll;
                }

                // Amount clamped away before the hand-off below: one touch slop in FIT_TO_WIDTH
                // near zoom 1, four elsewhere.
                final int threshold = ViewConfiguration.get(getContext()).getScaledTouchSlop() * (pageFitMode == PageFitMode.FIT_TO_WIDTH && pageState.matrixValues[Matrix.MSCALE_X] <= 1.01f ? 1 : 4);
                if (overlay == null) {
                    // Pushing past the edge along the scroll direction by more than the threshold
                    // starts a PageAnimator and lets the parent intercept touches again.
                    if (scrollDirection == PageScrollDirection.HORIZONTAL &&
                            Math.abs(newHScroll - targetHScroll) > threshold) {
                        pageAnimator = new PageAnimator(this, targetHScroll, 0,
                                pageState.matrixValues[Matrix.MSCALE_X], 1, scrollCallback);
                        this.getParent().requestDisallowInterceptTouchEvent(false);
                    } else if (scrollDirection == PageScrollDirection.VERTICAL &&
                            Math.abs(newVScroll - targetVScroll) > threshold) {
                        pageAnimator = new PageAnimator(this, 0, targetVScroll,
                                pageState.matrixValues[Matrix.MSCALE_X], 1, scrollCallback);
                        this.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                // The clamped scroll is applied negated, since scroll offsets are the negative of
                // the translation.
                pageState.pageMatrix.postTranslate(-targetHScroll, -targetVScroll);
                updateDisplay();
            }
            // Each step re-arms the 50 ms snap, so it runs only once scrolling pauses; it is not
            // armed while two or more fingers are down.
            this.removeCallbacks(scrollRunnable);
            if (pointerCount < 2)
                this.postDelayed(scrollRunnable, 50);
        }
    }

    /**
     * Reported as opaque, letting the system skip drawing what lies behind this view.
     */
    @Override
    public boolean isOpaque() {
        return true;
    }

    /**
     * Page height at the current zoom, truncated; requires pageState and its pageBounds.
     */
    private int getScaledPageHeight() {
        assert pageState != null && pageState.pageBounds != null;
        return (int) (pageState.pageBounds.height() * pageState.matrixValues[Matrix.MSCALE_X]);
    }

    private int getScaledPageWidth() {
        assert pageState != null && pageState.pageBounds != null;
        return (int) (pageState.pageBounds.width() * pageState.matrixValues[Matrix.MSCALE_X]);
    }

    /**
     * Scroll bar range is the zoomed page size, the offset is the negated translation and the
     * extent is the view size.
     */
    @Override
    protected int computeHorizontalScrollRange() {
        return pageState == null ? getWidth() : getScaledPageWidth();
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return pageState == null ? 0 : - (int)pageState.matrixValues[Matrix.MTRANS_X];
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        return this.getWidth();
    }

    @Override
    protected int computeVerticalScrollRange() {
        return pageState == null ? getHeight() : getScaledPageHeight();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return pageState == null ? 0 : - (int)pageState.matrixValues[Matrix.MTRANS_Y];
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return this.getHeight();
    }

    /**
     * Copies settings used by later renders and gestures; colour filters and the background of the
     * bitmap are read when renderPage runs. Link annotations get the given render configuration or
     * a default one.
     */
    public void setConfiguration(final PSPDFKitConfiguration configuration) {
        backgroundColor = configuration.getBackgroundColor();
        scrollDirection = configuration.getScrollDirection();
        scrollMode = configuration.getScrollMode();
        pageFitMode = configuration.getFitMode();
        invertColors = configuration.isInvertColors();
        grayscale = configuration.isToGrayscale();
        final AnnotationRenderConfiguration annotationRenderConfiguration = configuration.getAnnotationRenderConfiguration();
        LinkAnnotation.init(annotationRenderConfiguration != null ? annotationRenderConfiguration : new AnnotationRenderConfiguration.Builder(getContext()).build());
    }

    public void setListener(final PageListener pageListener) {
        this.pageListener = pageListener;
    }

    /**
     * Only results for this page are used. A result marked to scroll to starts the highlight
     * animation; the others are kept in pageElements. All are drawn until a ResetEvent clears them.
     */
    public final void highlightSearchResults(final List<SearchResult> searchResults) {
        // Needs a current page. Each result for this page either becomes the revealed highlight
        // with a scroll to it, or joins pageElements.
        if (getPageNumber() == null || pageState == null) {
            return;
        }

        for (final SearchResult result : searchResults) {
            if (result.pageIndex == getPageNumber()) {
                if (result.scrollToResult) {
                    highlightStart = AnimationUtils.currentAnimationTimeMillis();
                    searchHighlight = result;

                    final int currentHScroll = (int)pageState.matrixValues[Matrix.MTRANS_X];
                    final int currentVScroll = (int)pageState.matrixValues[Matrix.MTRANS_Y];
                    int targetHScroll = currentHScroll;
                    int targetVScroll = currentVScroll;

                    final List<RectF> rects = searchHighlight.rects;
                    // Scrolls only along axes where the zoomed page is larger than the view,
                    // centring the first rectangle and clamping to the page edges; results without
                    // rectangles are highlighted in place.
                    if (rects.size() != 0) {
                        final RectF rect = rects.get(0);
                        if (getWidth() < getScaledPageWidth()) {
                            // Example: view 1080, scaled width 2160, translation 0, rectangle at
                            // left 1500 and 100 wide: 0 - 1500 + 490 = -1010, inside [-1080, 0].
                            targetHScroll = Math.min(0, (int)(currentHScroll - rect.left + (getWidth() - rect.width()) / 2.f));
                            targetHScroll = Math.max(-getScaledPageWidth() + getWidth(), targetHScroll);
                        }
                        if (getHeight() < getScaledPageHeight()) {
                            targetVScroll = Math.min(0, (int)(currentVScroll - rect.top + (getHeight() - rect.height()) / 2.f));
                            targetVScroll = Math.max(-getScaledPageHeight() + getHeight(), targetVScroll);
                        }
                        pageAnimator = new PageAnimator(this, currentHScroll, currentVScroll, targetHScroll, targetVScroll, scrollCallback);
                    }
                } else {
                    // Highlight the text.
                    pageElements.add(result);
                }
            }
        }
        updateDisplay();
    }

    /**
     * Ends selection mode: drops the overlay, lets the parent intercept again and redraws.
     */
    final void clearOverlay() {
        overlay = null;
        this.getParent().requestDisallowInterceptTouchEvent(false);
        updateDisplay();
    }

    /**
     * Receives the finished full-page bitmap on the main thread, waits for the layout latch, then
     * resets the transform and marks the page ready with a fade-in. If the latch stays closed for
     * 500 frame delays (8 seconds with the 16 ms fallback) the result is dropped and the page
     * keeps its loading look.
     */
    protected final class PageReadyListener implements Action1<Bitmap> {
        @Override
        public void call(final Bitmap bitmap) {
            // Only display the tile after a layout has finished.
            if(layoutLatch.block(500 * (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? android.animation.ValueAnimator.getFrameDelay() : 16))) {
                // With the latch closed, the next render result waits for another layout or
                // setDocument.
                layoutLatch.close();
                if(pageState == null) {
                    return;
                }
                // The page may have been cleared while waiting; otherwise the transform returns to
                // the fitted position.
                pageState.applyPageMatrix();
                pageState.ready.set(true);
                ViewCompat.postInvalidateOnAnimation(PDFInternalPageView.this);
                animationStart = AnimationUtils.currentAnimationTimeMillis();
            }
        }
    }

    /**
     * Package access to the current state; null without a page.
     */
    @Nullable PageState getCurrentState() {
        return pageState;
    }

    /**
     * Applies PageAnimator callbacks to pageMatrix: absolute positions as translation deltas and
     * absolute zoom levels as a scale about a focus point.
     */
    private final class ScrollListener implements PageAnimator.AnimationListener {
        @Override
        public final void onPositionChanged(final int horizontalOffset, final int verticalOffset) {
            if(pageState == null) {
                pageAnimator = null;
                return;
            }
            // Moves by the difference to the cached translation, so the callback supplies target
            // offsets, not steps. Example: cached 100 and offset 40 move the page by -60.
            pageState.pageMatrix.postTranslate(horizontalOffset - pageState.matrixValues[Matrix.MTRANS_X], verticalOffset - pageState.matrixValues[Matrix.MTRANS_Y]);
            updateDisplay();
        }

        @Override
        public final void onPositionAndScaleChanged(final int focusX, final int focusY, final float zoom) {
            if(pageState == null) {
                pageAnimator = null;
                return;
            }
            // Converts the absolute zoom into a relative factor: zoom 2 at current scale 1.6 gives
            // 1.25, applied around the focus.
            final float scale = zoom / pageState.matrixValues[Matrix.MSCALE_X];
            pageState.pageMatrix.postTranslate(-focusX, -focusY);
            pageState.pageMatrix.postScale(scale, scale);
            pageState.pageMatrix.postTranslate(focusX, focusY);
            updateDisplay();
        }

        /**
         * Clears the state when any animation ends. A zoom animation runs the same snap as
         * scrollRunnable.
         */
        @Override
        public final void onAnimationEnd(boolean zooming) {
            // Non-zoom animations just clear the state; zoom animations then run the same snap as
            // scrollRunnable, which may start a follow-up animation.
            touchState = 0;
            pageAnimator = null;
            if (zooming) {
                // Snap the page into place.
                if(pageState == null || touchState == 2) {
                    return;
                }
                touchState = 2;
                if (pageState.pageBounds != null) {
                    int currentHScroll = (int) pageState.matrixValues[Matrix.MTRANS_X];
                    int currentVScroll = (int) pageState.matrixValues[Matrix.MTRANS_Y];

                    if (pageState.matrixValues[Matrix.MSCALE_X] < 1) {
                        currentHScroll = (int) (pageState.matrixValues[Matrix.MSCALE_X] * (getWidth() - pageState.pageBounds.width()) / 2.f);
                        currentVScroll = pageFitMode == PageFitMode.FIT_TO_WIDTH ? 0 :
                                (int) (pageState.matrixValues[Matrix.MSCALE_X] * (getHeight() - pageState.pageBounds.height()) / 2.f);

                        final int targetHScroll = PDFInternalPageView.computeCenterOffset(getWidth(), (int) pageRect.left - currentHScroll, (int)pageRect.right + currentHScroll);
                        final int targetVScroll = PDFInternalPageView.computeCenterOffset(getHeight(), (int) pageRect.top - currentVScroll, (int)pageRect.bottom + currentVScroll);

                        pageAnimator = new PageAnimator(PDFInternalPageView.this, targetHScroll, targetVScroll, pageState.matrixValues[Matrix.MSCALE_X], 1, scrollCallback);
                        // The touch state is reset once the zoom animation has finished.
                        return;
                    } else {
                        int targetHScroll = currentHScroll;
                        int targetVScroll = currentVScroll;

                        // If the page is at (almost) its original zoom, snap it to the page bounds.
                        if (Math.abs(pageState.matrixValues[Matrix.MSCALE_X] - 1) < 0.00001) {
                            if(pageFitMode == PageFitMode.FIT_TO_SCREEN) {
                                targetHScroll = pageState.pageBounds.left;
                                targetVScroll = pageState.pageBounds.top;
                            }
                            if (pageFitMode == PageFitMode.FIT_TO_WIDTH) {
                                targetHScroll = pageState.pageBounds.left;
                            }
                        } else {
                                final int scaledPageHeight = getScaledPageHeight();
                                final int scaledPageWidth = getScaledPageWidth();
                            if (scaledPageHeight < getHeight()) {
                                targetVScroll = (getHeight() - scaledPageHeight) / 2;
                            }
                            if (scaledPageWidth < getWidth()) {
                                targetHScroll = (getWidth() - scaledPageWidth) / 2;
                            }
                        }
                        if(pageAnimator != null) {
                            pageAnimator.cancelled = true;
                        }
                        if (currentHScroll != targetHScroll || currentVScroll != targetVScroll) {
                            pageAnimator = new PageAnimator(PDFInternalPageView.this, currentHScroll, currentVScroll, targetHScroll, targetVScroll, scrollCallback);
                        }
                    }
                }
                touchState = 0;
            }
        }
    }

    /**
     * Routes gestures: presses and taps to annotations and the page listener, scroll and fling
     * through the scroller, pinch straight to pageMatrix, double tap to zoom animations and long
     * press to text selection.
     */
    private final class GestureHandler implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener,
            ScaleGestureDetector.OnScaleGestureListener {

        /**
         * Marks a touch in progress and claims the gesture so its later events arrive.
         */
        @Override public final boolean onDown(final MotionEvent event) {
            touchState = 1;

            // Should initial action be handled?
            return true;
        }

        /**
         * Every annotation under the press is tried, and each whose onTouchDown reports a change
         * triggers a redraw.
         */
        @Override public final void onShowPress(final MotionEvent event) {
            if (annotations != null) {
                for (final Annotation annotation : annotations) {
                    // Check if the annotation should be handled.
                    if (DimenUtils.toViewRect(PDFInternalPageView.this.getContext(), annotation.getPagePosition().bounds).contains((int)event.getX(), (int)event.getY())
                            && annotation.onTouchDown(eventBus)) {
                        // If the touch was handled, redraw display and check if any other annotation should handle it.
                        postInvalidate();
                    }
                }
            }
        }

        /**
         * Same hit test on release; true when any annotation handled it.
         */
        @Override public final boolean onSingleTapUp(final MotionEvent event) {
            boolean handled = false;

            if (annotations != null) {
                for (final Annotation annotation : annotations) {
                    // Check if the annotation should be handled.
                    if (DimenUtils.toViewRect(PDFInternalPageView.this.getContext(), annotation.getPagePosition().bounds).contains((int)event.getX(), (int)event.getY())) {
                        if (annotation.onTouchUp(eventBus)) {
                            // If the click was handled, redraw display and check if any other annotation should handle it.
                            handled = true;
                            postInvalidate();
                        }
                    }
                }
            }

            return handled;
        }

        // This event will only fire if the user moved his finger.
        @Override public final boolean onScroll(final MotionEvent event1, final MotionEvent event2, final float distanceX, final float distanceY) {
            // Ignored without a page or during a snap.
            if (pageState == null || touchState == 2) {
                return false;
            }

            // The axis locks when one distance exceeds five times the other: 30 by 4 locks
            // horizontal, 10 by 8 allows both.
            if (scrollAxis == 0) {
                if (Math.abs(distanceX) > Math.abs(distanceY) * 5) {
                    scrollAxis = 1;
                } else if (Math.abs(distanceY) > Math.abs(distanceX) * 5) {
                    scrollAxis = 2;
                } else {
                    scrollAxis = 3;
                }
            }

            // If the page is zoomed (or it is in fit to width mode), scroll explicitly.
            if (pageState.matrixValues[Matrix.MSCALE_X] != 1 || pageFitMode == PageFitMode.FIT_TO_WIDTH) {
                // Only zoomed or width-fitted pages pan here; at zoom 1 in FIT_TO_SCREEN nothing
                // moves. The scroller starts at the negated translation and moves by the distance
                // on allowed axes with zero duration, applied in computeScroll.
                scroller.forceFinished(true);
                final int hScroll = -(int) pageState.matrixValues[Matrix.MTRANS_X];
                final int vScroll = -(int) pageState.matrixValues[Matrix.MTRANS_Y];
                scroller.startScroll(hScroll, vScroll,
                        scrollAxis == 2 ? 0 : (int)distanceX, scrollAxis == 1 ? 0 : (int) distanceY, 0);
                ViewCompat.postInvalidateOnAnimation(PDFInternalPageView.this);
            }
            return true;
        }

        /**
         * Starts text selection at the press point unless an overlay is active, and posts a
         * PageChangedEvent for this page.
         */
        @Override public final void onLongPress(final MotionEvent event) {
            if (pageState == null || overlay != null) {
                return;
            }

            overlay = new TextSelectionHandler(textSelectionListener);
            overlay.enterSelectionMode(PDFInternalPageView.this, (int)event.getX(), (int)event.getY());
            updateDisplay();

            eventBus.post(new Events.PageChangedEvent(pageState.pageIndex, false));
        }

        @Override public final boolean onFling(final MotionEvent event1, final MotionEvent event2, final float velocityX, final float velocityY) {
            if (pageState == null || touchState == 2) {
                return false;
            }

            if (scrollAxis == 0) {
                if (Math.abs(velocityX) > Math.abs(velocityY) * 5) {
                    scrollAxis = 1;
                } else if (Math.abs(velocityY) > Math.abs(velocityX) * 5) {
                    scrollAxis = 2;
                } else {
                    scrollAxis = 3;
                }
            }

            // If the page is zoomed (or it is in fit to width mode), scroll explicitly.
            if (pageState.matrixValues[Matrix.MSCALE_X] > 1 || pageFitMode == PageFitMode.FIT_TO_WIDTH) {

                // Flings run only when zoomed in or width-fitted, unlike onScroll, which also pans
                // below zoom 1.
                scroller.forceFinished(true);

                int minHScroll;
                int maxHScroll;
                int minVScroll;
                int maxVScroll;

                // Scroll bounds for the fling. Example: scaled width 2160 in a 1080 view allows 0
                // to 1080; a page 800 wide allows -280 to 0.
                if (getScaledPageWidth() < getWidth()) {
                    maxHScroll = 0;
                    minHScroll = -(getWidth() - getScaledPageWidth());
                } else {
                    minHScroll = 0;
                    maxHScroll = getScaledPageWidth() - getWidth();
                }

                if (getScaledPageHeight() < getHeight()) {
                    maxVScroll = 0;
                    minVScroll = -(getHeight() - getScaledPageHeight());
                } else {
                    minVScroll = 0;
                    maxVScroll = getScaledPageHeight() - getHeight();
                }
                // Velocities are negated to match scroll coordinates, and the locked axis gets
                // zero velocity.
                scroller.fling(
                        -(int) pageState.matrixValues[Matrix.MTRANS_X],
                        -(int) pageState.matrixValues[Matrix.MTRANS_Y],
                        scrollAxis == 2 ? 0 : -(int)velocityX,
                        scrollAxis == 1 ? 0 : -(int) velocityY,
                        minHScroll,
                        maxHScroll,
                        minVScroll,
                        maxVScroll);
                ViewCompat.postInvalidateOnAnimation(PDFInternalPageView.this);
            }
            return true;
        }

        /**
         * Applies the pinch factor about the focus point directly to pageMatrix, keeping the total
         * zoom between 0.5 and 15.
         */
        @Override public final boolean onScale(@NonNull final ScaleGestureDetector detector) {
            if (pageState == null || touchState == 2) {
                return false;
            }

            float newScale = detector.getScaleFactor();

            // Add some easing to the zoom.
            if (pageState.matrixValues[Matrix.MSCALE_X] < 1) {
                // Below zoom 1 the factor is moved halfway to 1, so 0.8 becomes 0.9 and shrinking
                // feels stiffer.
                newScale = (newScale + 1) / 2;
            }
            // Limit zoom.
            if (pageState.matrixValues[Matrix.MSCALE_X] * detector.getScaleFactor() < 0.5f) {
                // The limits test the raw factor: at zoom 10 a factor of 2 would reach 20, so the
                // factor becomes 1.5 and lands on 15. At zoom 0.6 a factor of 0.5 becomes 0.5/0.6.
                newScale = 0.5f / pageState.matrixValues[Matrix.MSCALE_X];
            } else if (pageState.matrixValues[Matrix.MSCALE_X] * detector.getScaleFactor() > 15) {
                newScale = 15 / pageState.matrixValues[Matrix.MSCALE_X];
            }

            // Float math isn't accurate, so set the currentScale to be the exact boundary.
            if (Math.abs(0.5f - newScale) < 0.0001) {
                // Factors within 0.0001 of 0.5 or 15 are rounded to those values.
                newScale = 0.5f;
            }
            if (Math.abs(15 - newScale) < 0.0001) {
                newScale = 15;
            }

            final float focusX = detector.getFocusX();
            final float focusY = detector.getFocusY();
            // Translating to the focus, scaling and translating back keeps the focus point fixed
            // on screen.
            pageState.pageMatrix.postTranslate(-focusX, -focusY);
            pageState.pageMatrix.postScale(newScale, newScale);
            pageState.pageMatrix.postTranslate(focusX, focusY);
            updateDisplay();
            return true;
        }

        /**
         * A pinch cannot begin during a snap.
         */
        @Override public final boolean onScaleBegin(final ScaleGestureDetector detector) {
            return touchState != 2;
        }

        /**
         * Schedules the snap 50 ms after the pinch and, in continuous mode, reports this page as
         * current.
         */
        @Override public final void onScaleEnd(final ScaleGestureDetector detector) {
            PDFInternalPageView.this.removeCallbacks(scrollRunnable);
            PDFInternalPageView.this.postDelayed(scrollRunnable, 50);
            if (scrollMode == PageScrollMode.CONTINUOUS && getPageNumber() != null) {
                eventBus.post(new Events.PageChangedEvent(getPageNumber(), false));
            }
        }

        /**
         * Picks the last annotation whose view bounds contain the tap. The page listener is asked
         * first with the tap converted through both matrices; if it declines, the annotation's
         * onTap decides, and a tap on no annotation counts as handled.
         */
        @Override public final boolean onSingleTapConfirmed(final MotionEvent event) {
            Annotation tappedAnnotation = null;

            // The last annotation under the tap is used.
            if (annotations != null) {
                for (Annotation annotation : annotations) {
                    if (DimenUtils.toViewRect(getContext(), annotation.getPagePosition().bounds).contains((int)event.getX(), (int)event.getY())) {
                        tappedAnnotation = annotation;
                    }
                }
            }

            if (pageState != null && pageListener != null) {
                final RectF posRect = new RectF(event.getX(), event.getY(), event.getX(), event.getY());
                DimenUtils.transformRectInPlace(pageState.renderMatrix, pageState.pageMatrix, posRect);
                boolean handled = pageListener.onClick(event, new PointF(posRect.left, posRect.top), tappedAnnotation);

                if (!handled) {
                    return tappedAnnotation == null || tappedAnnotation.onTap(eventBus);
                } else {
                    return true;
                }
            }

            return tappedAnnotation == null || tappedAnnotation.onTap(eventBus);
        }

        /**
         * Above zoom 1.05 animates back to 1; otherwise zooms to the tapped text block, or by 1.5
         * around the tap.
         */
        @Override public final boolean onDoubleTap(@NonNull final MotionEvent event) {
            if (pageState == null || pageState.pageBounds == null) {
                return false;
            }

            // Half the free space beside the fitted page, scaled by the zoom, used to centre the
            // zoom-out and to keep the zoom-in pivot away from the edges.
            final float currentScale = pageState.matrixValues[Matrix.MSCALE_X];

            // Calculate scroll margin to correctly scroll when zooming.
            final int scrollLeft = (int)((PDFInternalPageView.this.getWidth() - pageState.pageBounds.width()) * currentScale / 2.f);
            final int scrollTop = (int)((PDFInternalPageView.this.getHeight() - pageState.pageBounds.height()) * currentScale / 2.f);

            // If the page is zoomed in, zoom out and re-center.
            if (currentScale > 1.05f) { // Small margin to compensate for possible small alignment losses.

                // FIT_TO_WIDTH zooms back about the tap point; other modes use the
                // computeCenterOffset pivot, which ends with the page centred.
                if (PDFInternalPageView.this.pageFitMode == PageFitMode.FIT_TO_WIDTH) {
                    pageAnimator = new PageAnimator(PDFInternalPageView.this, (int)event.getX(), (int)event.getY(), currentScale, 1, scrollCallback);
                } else {
                    final int targetX = PDFInternalPageView.computeCenterOffset(getWidth(), (int)pageRect.left - scrollLeft, (int)pageRect.right + scrollLeft);
                    final int targetY = PDFInternalPageView.computeCenterOffset(getHeight(), (int)pageRect.top - scrollTop, (int)pageRect.bottom + scrollTop);
                    pageAnimator = new PageAnimator(PDFInternalPageView.this, targetX, targetY, currentScale, 1, scrollCallback);
                }
                return true;
            }

            // Zooming in on a continuous scroll reports this page as current.
            if (scrollMode == PageScrollMode.CONTINUOUS && getPageNumber() != null) {
                eventBus.post(new Events.PageChangedEvent(getPageNumber(), false));
            }

            // If there are text rects, zoom in to them.
            if (textRects != null) {
                // Each block is mapped to view coordinates and grown by 4 dp; the first one
                // containing the tap wins.
                final RectF posRect = new RectF();
                for (final RectF rect : textRects) {
                    DimenUtils.transformRect(pageState.renderMatrix, pageState.pageMatrix, rect, posRect);
                    final int inset = -DimenUtils.dpToPx(PDFInternalPageView.this.getContext(), 4);
                    posRect.inset(inset, inset);
                    if (posRect.contains(event.getX(), event.getY())) {
                        // Calculate zoom so that the whole text block will be visible.
                        final float scale = Math.min(getWidth()/posRect.width(), 15);

                        // The zoom makes the block fill the view width, capped at 15 times: a
                        // block 540 wide in a 1080 view doubles the zoom. The horizontal pivot
                        // centres the block, the vertical one stays at the tap.
                        final int targetX = PDFInternalPageView.computeCenterOffset(getWidth(), (int)posRect.left, (int)posRect.right);
                        pageAnimator = new PageAnimator(PDFInternalPageView.this, targetX, (int)event.getY(), currentScale, scale*currentScale, scrollCallback);
                        return true;
                    }
                }
            }

            // Otherwise, use the touched point and zoom by a given factor
            final float scale = Math.min(currentScale + 1.5f, 15);
            // Fallback zoom is current + 1.5, capped at 15, and the pivot is kept 2.5/1.5 times
            // the side margin away from each edge. Example: scrollTop 261 gives 435, so a tap at y
            // = 200 zooms about y = 435.
            final int pivotX = (int)event.getX() < scrollLeft * 2.5f/1.5f ? (int)(scrollLeft * 2.5f/1.5f) : (int)event.getX() > PDFInternalPageView.this.getWidth() - scrollLeft * 2.5f/1.5f ? (int)(PDFInternalPageView.this.getWidth() - scrollLeft * 2.5f/1.5f) : (int)event.getX();
            final int pivotY = (int)event.getY() < scrollTop * 2.5f/1.5f    ? (int)(scrollTop * 2.5f/1.5f) : (int)event.getY() > PDFInternalPageView.this.getHeight() - scrollTop * 2.5f/1.5f ? (int)(PDFInternalPageView.this.getHeight() - scrollTop * 2.5f/1.5f) : (int)event.getY();
            pageAnimator = new PageAnimator(PDFInternalPageView.this, pivotX, pivotY, currentScale, scale, scrollCallback);
            return true;
        }

        /**
         * onDoubleTap alone handles double taps; the follow-up events are not consumed.
         */
        @Override public final boolean onDoubleTapEvent(final MotionEvent e) {
            return false;
        }
    }
}
