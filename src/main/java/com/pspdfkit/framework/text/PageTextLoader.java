/*
 * Wraps one page's text rectangles as an Observable factory. Each call asks the document again, so
 * the rectangles are those of the document at that moment.
 */
package com.pspdfkit.framework.text;

import android.graphics.RectF;
import android.support.annotation.NonNull;

import com.pspdfkit.framework.model.DocumentModel;

import rx.Observable;
import rx.functions.Func0;

/** Emits the rectangles of a page's text (page coordinates), read when subscribed. */
public final class PageTextLoader implements Func0<Observable<RectF>> {
    @NonNull private final DocumentModel document;
    private final int pageIndex;

    public PageTextLoader(@NonNull DocumentModel document, int pageIndex) {
        this.document = document;
        this.pageIndex = pageIndex;
    }

    @Override
    public Observable<RectF> call() {
        // Emits each rectangle in the order the document returns them, then completes; with no
        // rectangles it completes at once.
        return Observable.from(document.getPageTextRects(pageIndex));
    }
}
