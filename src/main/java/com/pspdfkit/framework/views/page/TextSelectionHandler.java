/*
 * Runs text selection on one page view: choosing a word, dragging two handles to resize the range,
 * and drawing the highlight. enterSelectionMode has to run first. It finds the word under the
 * touch, loads and tints the handle drawables, sets the carets, creates the gesture detector and
 * asks the listener whether to proceed. onTouchEvent then drags whichever handle was pressed,
 * sampling characters through the document's native text lookups. It rebuilds textRange and the
 * highlight boxes, and touches it does not consume go to the gesture detector, where a single tap
 * ends selection. transformSelection maps the stored page-space boxes and carets to screen space
 * and places the handles, and draw paints the result.
 */
package com.pspdfkit.framework.views.page;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.MotionEventCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.pspdfkit.R;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.framework.jni.Converters;
import com.pspdfkit.framework.jni.TextRange;
import com.pspdfkit.framework.utilities.DimenUtils;
import com.pspdfkit.framework.utilities.Logger;
import com.pspdfkit.listeners.TextSelectionListener;
import com.pspdfkit.utils.RectBox;

import java.util.ArrayList;
import java.util.List;

public final class TextSelectionHandler implements GestureDetector.OnGestureListener, PageOverlay {
    /**
     * The paints are static, so every handler shares them. The MULTIPLY mode blends the highlight
     * with the page content under it.
     */
    private static final Paint debugPaint = new Paint();
    private static final Paint highlightPaint = new Paint();
    private static final Xfermode multiplyMode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
    private int cornerRadius;
    /**
     * Holds one of the SelectionHandle constants; IDLE while no handle is held.
     */
    private int dragHandle = SelectionHandle.IDLE;
    PSPDFDocument document;
    /**
     * The end caret is a zero-width box at the right edge of the last selected character. It swaps
     * with startRect when the handles cross.
     */
    private RectBox endRect = new RectBox();
    private GestureDetector gestureDetector;
    private Drawable leftHandle;
    @Nullable
    private final TextSelectionListener listener;
    private PDFInternalPageView pageView;
    int pageNumber;
    @NonNull
    private final List<RectBox> selectionRects = new ArrayList<>();
    /**
     * The start caret is a zero-width box at the left edge of the first selected character.
     */
    private RectBox startRect = new RectBox();
    @Nullable
    TextRange textRange = null;
    private Drawable rightHandle;
    private RectF debugRect = new RectF();

    public TextSelectionHandler(@Nullable TextSelectionListener textSelectionListener) {
        this.listener = textSelectionListener;
    }

    /**
     * The touch point becomes a zero-size rect, mapped through the render and page matrices into
     * page coordinates for the word lookup. On no document, no word, or a refusing listener, the
     * handler leaves selection mode right away.
     */
    @Override
    public final void enterSelectionMode(@NonNull PDFInternalPageView pageView, int x, int y) {
        Logger.debug("PSPDFKit.TextSelection", "Entering text selection mode.");
        this.pageView = pageView;
        this.document = pageView.getDocument();
        if (this.document == null) {
            Logger.debug("PSPDFKit.TextSelection", "Tried to enter selection mode without document loaded.");
            exitSelectionMode();
            return;
        }
        Context context = pageView.getContext();
        // The highlight boxes get a corner radius of 1 dp.
        this.cornerRadius = DimenUtils.dpToPx(context, 1);
        this.leftHandle = context.getResources().getDrawable(R.drawable.pspdf__text_select_handle_left);
        this.rightHandle = context.getResources().getDrawable(R.drawable.pspdf__text_select_handle_right);
        // Handles use the highlight color at full opacity.
        int color = highlightPaint.getColor() | 0xFF000000;
        this.leftHandle.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        this.rightHandle.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        RectF touchRect = new RectF(x, y, x, y);
        DimenUtils.transformRectInPlace(pageView.getCurrentState().renderMatrix, pageView.getCurrentState().pageMatrix, touchRect);
        this.pageNumber = pageView.getPageNumber();
        this.textRange = this.document.getInternal().getWordAt(this.pageNumber, touchRect.left, touchRect.top);
        updateSelectionRects();
        // The empty check runs after updateSelectionRects, so selectionRects already matches the
        // range before the first rect is read.
        boolean noWord = this.textRange == null || this.textRange.getRects().size() == 0;
        if (noWord) {
            Logger.debug("PSPDFKit.TextSelection", "No word under finger.");
            exitSelectionMode();
            return;
        }
        // Both carets come from the first rect only. The start sits at its left edge and the end
        // at its right edge, even when the word spans more rects.
        RectF firstRect = this.selectionRects.get(0).pdfRect;
        this.startRect.set(firstRect.left, firstRect.top, firstRect.left, firstRect.bottom);
        this.endRect.set(firstRect.right, firstRect.top, firstRect.right, firstRect.bottom);
        this.gestureDetector = new GestureDetector(context, this);
        if (this.listener != null) {
            // The listener gets the start index and an exclusive end (index plus length).
            // Returning false cancels the selection.
            if (!this.listener.onTextSelectionStarted(pageView.getDocument(), this.pageNumber, this.textRange.getIndex(), this.textRange.getIndex() + this.textRange.getLength())) {
                Logger.info("PSPDFKit.TextSelection", "Canceling attempted selection from listener.");
                exitSelectionMode();
            }
        }
    }

    @Override
    public final boolean onTouchEvent(@NonNull MotionEvent event) {
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN: {
                // A square of 4 dp on each side of the touch is tested against the handle bounds.
                // The left handle is checked first, so it wins where both overlap.
                int touchRadius = DimenUtils.dpToPx(this.pageView.getContext(), 4);
                Rect rect = new Rect((int) event.getX() - touchRadius, (int) event.getY() - touchRadius, (int) event.getX() + touchRadius, touchRadius + (int) event.getY());
                if (Rect.intersects(this.leftHandle.getBounds(), rect)) {
                    this.dragHandle = SelectionHandle.START_HANDLE;
                    return true;
                }
                if (Rect.intersects(this.rightHandle.getBounds(), rect)) {
                    this.dragHandle = SelectionHandle.END_HANDLE;
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releasing a held handle ends the drag and consumes the event, so the gesture
                // detector never sees it.
                if (this.dragHandle != SelectionHandle.IDLE) {
                    this.dragHandle = SelectionHandle.IDLE;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.dragHandle != SelectionHandle.IDLE) {
                    int handle = this.dragHandle;
                    float x = event.getX();
                    float y = event.getY();
                    if (this.pageView.getCurrentState() != null && this.textRange != null) {
                        // The sample point is offset from the finger by the handle size. The start
                        // handle adds its full width and goes up by its height. The end handle
                        // goes left by half its width and up by its height, so lookup happens
                        // above the handle and not under the finger.
                        int offsetX = handle == SelectionHandle.START_HANDLE ? this.leftHandle.getIntrinsicWidth() : -(this.rightHandle.getIntrinsicWidth() / 2);
                        int offsetY = handle == SelectionHandle.START_HANDLE ? -this.leftHandle.getIntrinsicHeight() : -this.rightHandle.getIntrinsicHeight();
                        RectF sampleRect = new RectF(x + offsetX, y + offsetY, x + offsetX, y + offsetY);
                        DimenUtils.transformRectInPlace(this.pageView.getCurrentState().renderMatrix, this.pageView.getCurrentState().pageMatrix, sampleRect);
                        int dragIndex = this.document.getInternal().getCharIndexAt(this.pageNumber, sampleRect.left, sampleRect.top);
                        // The start handle marks the first selected character, and the end handle
                        // marks the last one, which is index plus length minus 1.
                        int currentIndex = handle == SelectionHandle.START_HANDLE ? this.textRange.getIndex() : this.textRange.getIndex() + this.textRange.getLength() - 1;
                        // A negative index means no character lies at the point. The character
                        // the handle already marks leaves the selection as it is.
                        if (dragIndex >= 0 && dragIndex != currentIndex) {
                            // The first rect of the one-character range at the dragged index gives
                            // the caret's new edges.
                            RectF charRect = Converters.nativeRectToRectF(this.document.getInternal().getTextRange(this.pageNumber, dragIndex, 1).getRects().get(0));
                            // first and second begin as the start index and the exclusive end;
                            // only the dragged bound is replaced.
                            int first = this.textRange.getIndex();
                            int second = this.textRange.getIndex() + this.textRange.getLength();
                            if (handle == SelectionHandle.START_HANDLE) {
                                first = dragIndex;
                            }
                            if (handle == SelectionHandle.END_HANDLE) {
                                second = dragIndex + 1;
                            }
                            // After either branch, first holds the larger bound and second the
                            // smaller, as the range request below requires. Example: range 5..10
                            // with the end dragged to index 3 gives second 4 and first 5. The
                            // handles cross, second moves to 3 so the dragged character stays
                            // selected, and the new range is index 3, length 2.
                            if (first > second) {
                                // The handles crossed each other, so they swap roles; the dragged
                                // character stays inside the range.
                                if (handle == SelectionHandle.START_HANDLE) {
                                    handle = SelectionHandle.END_HANDLE;
                                    // Example: with range 5..10 and the start dragged to 12, first
                                    // is 12 and second 10. The handle becomes the end, first moves
                                    // to 13, and the range covers 10, 11 and 12.
                                    first++;
                                } else {
                                    handle = SelectionHandle.START_HANDLE;
                                    second--;
                                }
                                this.dragHandle = handle;
                                // The caret boxes swap together with the roles, so the handle that
                                // did not move keeps its position under its new role.
                                RectBox swapRect = this.startRect;
                                this.startRect = this.endRect;
                                this.endRect = swapRect;
                            } else {
                                // Without a cross, first and second are swapped so first is the
                                // larger. With the start dragged from 5 to 3 on 5..10, the range
                                // becomes index 3, length 7.
                                int swap = first;
                                first = second;
                                second = swap;
                            }
                            RectBox movedRect = handle == SelectionHandle.START_HANDLE ? this.startRect : this.endRect;
                            // The moved caret goes to the left edge of the character when it is
                            // the start, and to the right edge when it is the end.
                            float edge = handle == SelectionHandle.START_HANDLE ? charRect.left : charRect.right;
                            movedRect.set(edge, charRect.top, edge, charRect.bottom);
                            this.textRange = this.document.getInternal().getTextRange(this.pageNumber, second, first - second);
                            updateSelectionRects();
                            this.pageView.updateDisplay();
                            // The native lookup may return no range, so the listener is called
                            // only when one exists; it receives an exclusive end.
                            if (this.listener != null && this.textRange != null) {
                                this.listener.onTextSelectionChanged(this.document, this.pageNumber, this.textRange.getIndex(), this.textRange.getIndex() + this.textRange.getLength());
                            }
                        }
                    }
                    // Every move while a handle is held is consumed, even when the character under
                    // it has not changed.
                    return true;
                }
                break;
            default:
                break;
        }
        // Unconsumed events go to the gesture detector, where only a single tap acts.
        return this.gestureDetector.onTouchEvent(event);
    }

    /**
     * The loop runs to the range's rect count and relies on updateSelectionRects having sized
     * selectionRects to match. The left handle hangs below the start caret's bottom, with its
     * right edge on the caret. The right handle hangs below the end caret, with its left edge on
     * the caret. Example: a start caret at left 100 and bottom 200, with a 40 by 50 handle, gives
     * bounds 60, 200, 100, 250.
     */
    @Override
    public final void transformSelection(@NonNull Matrix renderMatrix, @NonNull Matrix pageMatrix) {
        if (this.textRange != null) {
            for (int i = 0; i < this.textRange.getRects().size(); i++) {
                this.selectionRects.get(i).updateScreenRect(renderMatrix, pageMatrix);
            }
            this.startRect.updateScreenRect(renderMatrix, pageMatrix);
            this.endRect.updateScreenRect(renderMatrix, pageMatrix);
            RectF screenRect = this.startRect.screenRect;
            this.leftHandle.setBounds((int) (screenRect.left - this.leftHandle.getIntrinsicWidth()), (int) screenRect.bottom, (int) screenRect.left, (int) (screenRect.bottom + this.leftHandle.getIntrinsicHeight()));
            screenRect = this.endRect.screenRect;
            this.rightHandle.setBounds((int) screenRect.right, (int) screenRect.bottom, (int) screenRect.right + this.rightHandle.getIntrinsicWidth(), (int) (screenRect.bottom + this.rightHandle.getIntrinsicHeight()));
        }
    }

    /**
     * Drawing uses the screen rects computed by the last transformSelection call. Handles are
     * drawn after the highlights, so they appear on top.
     */
    @Override
    public final void draw(Canvas canvas) {
        for (int i = 0; i < this.selectionRects.size(); i++) {
            canvas.drawRoundRect(this.selectionRects.get(i).screenRect, this.cornerRadius, this.cornerRadius, highlightPaint);
        }
        this.leftHandle.draw(canvas);
        this.rightHandle.draw(canvas);
        canvas.drawRect(this.debugRect, debugPaint);
    }

    public final void exitSelectionMode() {
        Logger.debug("PSPDFKit.TextSelection", "Leaving text selection mode.");
        // The listener is not notified here; onSingleTapUp reports the end before it calls this.
        this.pageView.clearOverlay();
    }

    /** Syncs the highlight boxes with the rects of the current text range. */
    private void updateSelectionRects() {
        if (this.textRange == null) {
            this.selectionRects.clear();
            return;
        }
        // A positive surplus means too many boxes, a negative one too few. Removing from the front
        // is harmless because every remaining box is overwritten below.
        int surplus = this.selectionRects.size() - this.textRange.getRects().size();
        if (surplus < 0) {
            for (int i = 0; i < -surplus; i++) {
                this.selectionRects.add(new RectBox());
            }
        } else if (surplus > 0) {
            for (int i = 0; i < surplus; i++) {
                this.selectionRects.remove(0);
            }
        }
        List<com.pspdfkit.framework.jni.Rect> rects = this.textRange.getRects();
        for (int i = 0; i < this.textRange.getRects().size(); i++) {
            RectBox rectBox = this.selectionRects.get(i);
            com.pspdfkit.framework.jni.Rect rect = rects.get(i);
            // Left and right each move one unit outward. Top gains one and bottom loses one.
            rectBox.set(rect.getLeft() - 1.0f, rect.getTop() + 1.0f, rect.getRight() + 1.0f, rect.getBottom() - 1.0f);
        }
    }

    @Override
    public final boolean onDown(MotionEvent event) {
        return false;
    }

    @Override
    public final void onShowPress(MotionEvent event) {
    }

    /**
     * A tap that reaches the detector, meaning one not on a held handle, reports the end to the
     * listener and leaves selection mode.
     */
    @Override
    public final boolean onSingleTapUp(MotionEvent event) {
        if (this.listener != null) {
            this.listener.onTextSelectionEnded(this.pageNumber);
        }
        exitSelectionMode();
        return false;
    }

    @Override
    public final boolean onScroll(MotionEvent start, MotionEvent event, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public final void onLongPress(MotionEvent event) {
    }

    @Override
    public final boolean onFling(MotionEvent start, MotionEvent event, float velocityX, float velocityY) {
        return false;
    }

    static {
        debugPaint.setColor(Color.GREEN);
        debugPaint.setStyle(Paint.Style.FILL);
        // The highlight uses alpha 252; enterSelectionMode forces the alpha to full for the handle
        // tint.
        highlightPaint.setColor(Color.argb(252, 152, 175, 199));
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setXfermode(multiplyMode);
    }

    /** Which selection handle is being dragged. */
    private static final class SelectionHandle {
        /**
         * Values start at 1, and VALUES lists all three in order.
         */
        public static final int IDLE = 1;
        public static final int START_HANDLE = 2;
        public static final int END_HANDLE = 3;
        private static final int[] VALUES = {IDLE, START_HANDLE, END_HANDLE};

        protected SelectionHandle() {
        }
    }
}
