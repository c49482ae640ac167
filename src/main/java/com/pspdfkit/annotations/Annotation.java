/*
 * Base for page annotations. The constructor copies the engine annotation's page number and
 * page-space bounding box, and updateDisplay maps those bounds into screen coordinates inside the
 * shared PagePosition. Subclasses override draw and the touch hooks. The defaults draw nothing and
 * report neither a redraw nor a handled tap, so a plain annotation ignores touches.
 */
package com.pspdfkit.annotations;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.support.annotation.NonNull;

import com.pspdfkit.framework.events.EventBus;
import com.pspdfkit.framework.jni.Converters;
import com.pspdfkit.framework.model.PageElement;
import com.pspdfkit.framework.utilities.DimenUtils;

/**
 * An annotation of a page. Its data is copied from the engine's annotation, which is released
 * right after it has been wrapped.
 */
public abstract class Annotation implements PageElement {

    /** Where the annotation lies: its page and its bounds on screen, kept by updateDisplay. */
    public static final class PagePosition {
        public final int pageIndex;
        /**
         * Written in place by updateDisplay rather than replaced, so anyone holding this
         * PagePosition sees the current bounds.
         */
        @NonNull public final RectF bounds = new RectF();

        PagePosition(int pageIndex) {
            this.pageIndex = pageIndex;
        }
    }

    /** Bounds in page coordinates (points, origin bottom left). */
    @NonNull private final RectF pageRect;
    @NonNull private final PagePosition pagePosition;

    protected Annotation(@NonNull com.pspdfkit.framework.jni.Annotation annotation) {
        // Only the bounds and the page number are taken from the engine object; nothing else of it
        // is kept.
        pageRect = Converters.nativeRectToRectF(annotation.getBoundingBoxInPage());
        pagePosition = new PagePosition((int) annotation.getPageNum());
    }

    @NonNull
    public PagePosition getPagePosition() {
        return pagePosition;
    }

    @Override
    public void updateDisplay(Matrix renderMatrix, Matrix pageMatrix) {
        // Maps pageRect through both matrices into pagePosition.bounds. Drawing and hit areas use
        // these bounds, so they are only as current as the last call.
        DimenUtils.transformRect(renderMatrix, pageMatrix, pageRect, pagePosition.bounds);
    }

    /** The page rendering already shows the annotation's appearance. */
    @Override
    public void draw(Context context, Canvas canvas) {
    }

    /** A finger went down on the annotation; true when it must be redrawn. */
    public boolean onTouchDown(@NonNull EventBus eventBus) {
        return false;
    }

    /** The finger left the annotation; true when it must be redrawn. */
    public boolean onTouchUp(@NonNull EventBus eventBus) {
        return false;
    }

    /** The gesture ended; true when it must be redrawn. */
    public boolean onTouchReset(@NonNull EventBus eventBus) {
        return false;
    }

    /** A confirmed tap; true when the annotation handled it. */
    public boolean onTap(@NonNull EventBus eventBus) {
        return false;
    }
}
