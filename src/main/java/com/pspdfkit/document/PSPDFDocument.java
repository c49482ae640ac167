package com.pspdfkit.document;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.support.annotation.NonNull;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.configuration.rendering.PageRenderConfiguration;
import com.pspdfkit.framework.document.AnnotationLoader;
import com.pspdfkit.framework.document.PageRenderer;
import com.pspdfkit.framework.jni.Converters;
import com.pspdfkit.framework.jni.Rect;
import com.pspdfkit.framework.model.DocumentModel;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;

/**
 * Document abstraction offering various utilities to work with documents.
 */
public class PSPDFDocument {
    /**
     * Shared by every overload that takes no configuration; it is built once, when the class
     * loads.
     */
    private static final PageRenderConfiguration defaultRenderConfiguration = new PageRenderConfiguration.Builder().build();

    private final DocumentModel internalDocument;

    public static PSPDFDocument createFromInternalDocument(DocumentModel internalDocument) {
        return new PSPDFDocument(internalDocument);
    }

    private PSPDFDocument(DocumentModel internalDocument) {
        this.internalDocument = internalDocument;
    }

    public DocumentModel getInternal() {
        return internalDocument;
    }

    /** @return Number of pages the document consists of. */
    public int getPageCount() {
        return internalDocument.getPageCount();
    }

    /** Closes the document. */
    public void close() {
        internalDocument.close();
    }

    /** @return Metadata object for accessing document metadata. */
    public PSPDFDocumentMetadata getMetadata() {
        return getInternal().getMetadata();
    }

    /**
     * @param pageIndex Page index from which the text will be retrieved.
     * @return Text extracted from the page provided.
     */
    public String getPageText(int pageIndex) {
        // Valid indexes run from 0 to getPageCount() - 1; a 10-page document accepts 0 to 9. Each
        // of these checks asks the document for its page count again.
        if (pageIndex < 0 || pageIndex >= getPageCount()) {
            throw new IllegalArgumentException("Invalid page number passed.");
        }

        return internalDocument.getPageText(pageIndex);
    }

    /**
     * @param pageIndex Page index containing the text.
     * @param startIndex Index of the first character.
     * @param length Number of characters.
     * @return Text extracted from the page for the range provided.
     */
    public String getPageText(int pageIndex, int startIndex, int length) {
        // Only the page index is checked; startIndex and length go to the document unchecked.
        if (pageIndex < 0 || pageIndex >= getPageCount()) {
            throw new IllegalArgumentException("Invalid page number passed.");
        }

        return internalDocument.getTextForRange(pageIndex, startIndex, length);
    }

    /**
     * @param pageIndex Page index from which the text length will be retrieved.
     * @return Character count of the page.
     */
    public int getPageTextLength(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= getPageCount()) {
            throw new IllegalArgumentException("Invalid page number passed.");
        }

        return internalDocument.getCharacterCount(pageIndex);
    }

    /**
     * @param pageIndex Page index for which annotations will be loaded.
     * @return List of all annotations available on the page.
     */
    public List<Annotation> getPageAnnotations(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= getPageCount()) {
            throw new IllegalArgumentException("Invalid page number passed.");
        }

        // Blocks the calling thread until every annotation on the page has been loaded and
        // collected into a single list.
        return AnnotationLoader.loadAnnotations(internalDocument, pageIndex).toList().toBlocking().single();
    }

    /** @return Document bookmarks. */
    public @NonNull List<Bookmark> getBookmarks() {
        return internalDocument.getBookmarks();
    }

    /**
     * Retrieves list of areas in which requested text is located on the page.
     *
     * @param pageIndex Page index containing the text.
     * @param startIndex Index of the first character.
     * @param length Number of characters.
     * @return List of Rects that bound given text on the page provided.
     */
    public List<RectF> getPageTextRects(int pageIndex, int startIndex, int length) {
        if (pageIndex < 0 || pageIndex >= getPageCount()) {
            throw new IllegalArgumentException("Invalid page number passed.");
        }

        List<RectF> rects = new ArrayList<>();
        for (Rect rect : getInternal().getTextRange(pageIndex, startIndex, length).getRects()) {
            rects.add(Converters.nativeRectToRectF(rect));
        }

        return rects;
    }

    /**
     * @param pageIndex Page index for which the size will be returned.
     * @return Page size for the given page index.
     */
    public PageSize getPageSize(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= getPageCount()) {
            throw new IllegalArgumentException("Invalid page number passed.");
        }

        return internalDocument.getPageSize(pageIndex);
    }

    public Bitmap renderPageToBitmap(@NonNull final Context context, final int pageIndex, final int width, final int height) {
        return renderPageToBitmap(context, pageIndex, width, height, defaultRenderConfiguration);
    }

    /**
     * Renders a given page into a bitmap instance.
     *
     * @param pageIndex Page index which will be rendered
     * @param width Width of the resulting bitmap
     * @param height Height of the resulting bitmap
     * @param configuration A configuration object of type {@link PageRenderConfiguration} which contains
     *                      various parameters for render instructions. Use {@link PageRenderConfiguration.Builder} to
     *                      create this object, it will allow you to customize behaviour such as paper color,
     *                      rendered region or inverted colors.
     * @return Page rendered by PSPDFKit.
     */
    public Bitmap renderPageToBitmap(@NonNull final Context context, final int pageIndex, final int width, final int height, @NonNull final PageRenderConfiguration configuration) {
        if (pageIndex < 0 || pageIndex >= getPageCount()) {
            throw new IllegalArgumentException("Invalid page number passed.");
        }

        try {
            // Blocks the calling thread until the render finishes.
            return renderPageToBitmapAsync(context, pageIndex, width, height, configuration).toBlocking().single();
        } catch (RuntimeException e) {
            // An IllegalArgumentException that arrives wrapped as a cause is rethrown on its own,
            // so callers catch the same type the index check throws.
            if (e.getCause() instanceof IllegalArgumentException) {
                throw (IllegalArgumentException)e.getCause();
            } else {
                throw e;
            }
        }
    }

    public Observable<Bitmap> renderPageToBitmapAsync(@NonNull final Context context, final int pageIndex, final int width, final int height) {
        return renderPageToBitmapAsync(context, pageIndex, width, height, defaultRenderConfiguration);
    }

    /**
     * Renders the given page into an RX observable which will publish a bitmap instance.
     *
     * @param pageIndex Page index which will be rendered
     * @param width Width of the resulting bitmap
     * @param height Height of the resulting bitmap
     * @param configuration A configuration object of type {@link PageRenderConfiguration} which contains
     *                      various parameters for render instructions. Use {@link PageRenderConfiguration.Builder} to
     *                      create this object, it will allow you to customize behaviour such as paper color,
     *                      rendered region or inverted colors.
     * @return Observable publishing a bitmap of the rendered page
     */
    public Observable<Bitmap> renderPageToBitmapAsync(@NonNull final Context context, final int pageIndex, final int width, final int height, @NonNull final PageRenderConfiguration configuration) {
        // These checks run when the observable is built, not when it is subscribed, so bad input
        // throws straight to the caller.
        if (pageIndex < 0 || pageIndex >= getPageCount()) {
            throw new IllegalArgumentException("Invalid page number passed.");
        }

        // A reused bitmap must match both dimensions exactly. A 200x300 bitmap is rejected when
        // width is 300 and height is 200.
        if (configuration.reuseBitmap != null && (configuration.reuseBitmap.getWidth() != width || configuration.reuseBitmap.getHeight() != height)) {
            throw new IllegalArgumentException("Reusable bitmap has to be the same size as passed width and height.");
        }

        // Deferring postpones allocation until subscription, so each subscriber gets a new
        // ARGB_8888 bitmap. With a reuse bitmap set, every subscriber shares that one instance.
        final Observable<Bitmap> bitmapObservable = Observable.defer(new Func0<Observable<Bitmap>>() {
            @Override
            public Observable<Bitmap> call() {
                if (configuration.reuseBitmap == null) {
                    return Observable.just(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
                } else {
                    return Observable.just(configuration.reuseBitmap);
                }
            }
        });

        // renderRegion takes priority, and useCache is only consulted when no region is requested.
        if (configuration.renderRegion) {
            return PageRenderer.renderPageFromObservable(getInternal(), pageIndex, configuration.paperColor, bitmapObservable,
                    configuration.regionX, configuration.regionY, configuration.regionFullPageWidth, configuration.regionFullPageHeight,
                    configuration.invertColors, configuration.toGrayscale);
        } else if (configuration.useCache) {
            return bitmapObservable.flatMap(new Func1<Bitmap, Observable<Bitmap>>() {
                @Override
                public Observable<Bitmap> call(Bitmap bitmap) {
                    return PageRenderer.renderPage(context, getInternal(), pageIndex, bitmap, configuration.paperColor, configuration.invertColors, configuration.toGrayscale);
                }
            });
        } else {
            // Passes origin 0,0 and the bitmap's own width and height as the full page size. The
            // region path takes these same arguments from the configuration instead.
            return PageRenderer.renderPageFromObservable(getInternal(), pageIndex, configuration.paperColor, bitmapObservable, 0, 0, width, height, configuration.invertColors, configuration.toGrayscale);
        }
    }
}
