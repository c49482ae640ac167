package com.pspdfkit.framework.document;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

import com.pspdfkit.framework.ServiceLocator;
import com.pspdfkit.framework.bitmaps.BitmapCache;
import com.pspdfkit.framework.jni.PSPDFKitNative;
import com.pspdfkit.framework.jni.PdfMutex;
import com.pspdfkit.framework.model.DocumentModel;
import com.pspdfkit.framework.utilities.BitmapPool;
import com.pspdfkit.framework.utilities.SchedulerProvider;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;

/** Helper class that manages I/O page rendering code. */
public final class PageRenderer {

    /**
     * Render a page to a provided bitmap.
     *
     * This method will either first try access cached data or render in background.
     * This function is a cold observable that does not execute any actual operation
     * until it's called with subscribe.
     */
    public static Observable<Bitmap> renderPage(@NonNull Context context,
                                                @NonNull final DocumentModel document,
                                                final int page,
                                                @NonNull final Bitmap bitmap,
                                                @ColorInt final int backgroundColor,
                                                final boolean invert,
                                                final boolean grayscale) {
        // Full pages render at priority 5 and previews at 3. The value goes to withPriority on
        // both the IO and the computation scheduler.
        return renderPageCached(5, context, document, page, bitmap, backgroundColor, invert, grayscale);
    }

    /**
     * Render a page preview to a provided bitmap of arbitrary size.
     * This method will either first try access cached data or render in background.
     * This function is a cold observable that does not execute any actual operation
     * until it's called with subscribe.
     */
    public static Observable<Bitmap> renderPreview(@NonNull Context context,
                                                   @NonNull final DocumentModel document,
                                                   final int page, @NonNull final Bitmap bitmap,
                                                   @ColorInt final int backgroundColor,
                                                   final boolean invert,
                                                   final boolean grayscale) {
        // Same pipeline as renderPage except for priority. The cache key includes the bitmap size,
        // so previews and full pages of different sizes are cached separately.
        return renderPageCached(3, context, document, page, bitmap, backgroundColor, invert, grayscale);
    }

    /**
     * Render a page to a provided bitmap.
     * This method will render with the specified clip region and a given observable that will
     * return a bitmap to be used for rendering.
     */
    public static Observable<Bitmap> renderPageFromObservable(@NonNull final DocumentModel document,
                                                              final int page,
                                                              @ColorInt final int backgroundColor,
                                                              @NonNull final Observable<Bitmap> bitmapObservable,
                                                              final int clipLeft, final int clipTop,
                                                              final int clipWidth, final int clipHeight,
                                                              final boolean invert,
                                                              final boolean grayscale) {

        // Nothing is rendered until bitmapObservable emits, and this path bypasses the bitmap
        // cache.
        Observable<Bitmap> rendered = bitmapObservable.map(new Func1<Bitmap, Bitmap>() {
            @Override
            public Bitmap call(Bitmap bitmap) {
                // Erasing first makes transparent page areas show backgroundColor instead of
                // pixels left in a reused bitmap.
                bitmap.eraseColor(backgroundColor);

                // Lock JNI mutex and perform rendering
                synchronized (PdfMutex.get()) {
                    // Both render paths hold the PdfMutex lock around the native call, so native
                    // rendering is serialized across threads.
                    PSPDFKitNative.renderPageToBitmap(document.getPage(page).getPage().getRawPointer(), bitmap, clipLeft, clipTop,
                            clipWidth, clipHeight);
                }

                // Perform grayscale and invert
                if (grayscale) {
                    BitmapPool.convertToGrayscale(bitmap);
                }
                if (invert) {
                    BitmapPool.invertColors(bitmap);
                }

                return bitmap;
            }
        });
        // single() turns an empty bitmapObservable, or one emitting more than one bitmap, into an
        // error.
        return rendered.subscribeOn(SchedulerProvider.INSTANCE.getIO().withPriority(10))
        .single();
    }

    /**
     * Render a page to a provided bitmap.
     *
     * This method will either first try access cached data or render in background.
     * This function is a cold observable that does not execute any actual operation
     * until it's called with subscribe.
     */
    private static Observable<Bitmap> renderPageCached(final int priority, @NonNull Context context,
                                                       @NonNull final DocumentModel document, final int pageIndex,
                                                       @NonNull final Bitmap bitmap, @ColorInt final int backgroundColor, final boolean invert,
                                                       final boolean grayscale) {
        // Cache key of the rendered page
        final Observable<String> cacheKey = Observable.defer(new Func0<Observable<String>>() {
            @Override
            public Observable<String> call() {
                // Key is page uid, width, height, negated colour and the flags. For example, a
                // 200x300 bitmap on white (0xFFFFFFFF, int -1, negated to 1) with grayscale gives
                // uid + "_200x300_1g". It is built inside defer, so getPageUid runs only at
                // subscription.
                return Observable.just(document.getPageUid(pageIndex) + "_" +
                        Integer.toString(bitmap.getWidth()) + "x" + Integer.toString(bitmap.getHeight()) + "_" +
                        Integer.toString(-backgroundColor) + (grayscale ? "g" : "") + (invert ? "i" : ""));
            }
        });

        // Renders into the caller's bitmap and emits that same object.
        Observable<Bitmap> decoder = Observable.just(bitmap).map(new Func1<Bitmap, Bitmap>() {
            @Override
            public Bitmap call(Bitmap bitmap) {
                bitmap.eraseColor(backgroundColor);

                // Lock JNI mutex and perform rendering
                synchronized (PdfMutex.get()) {
                    PSPDFKitNative.renderPageToBitmap(document.getPage(pageIndex).getPage().getRawPointer(), bitmap, 0, 0,
                            bitmap.getWidth(), bitmap.getHeight());
                }

                // Perform grayscale and invert
                if (grayscale) {
                    BitmapPool.convertToGrayscale(bitmap);
                }
                if (invert) {
                    BitmapPool.invertColors(bitmap);
                }

                // Called after grayscale and invert so the drawing caches it builds reflect the
                // final pixels.
                bitmap.prepareToDraw();
                return bitmap;
            }
        });
        // Rendering runs on the IO scheduler and results are delivered on the computation
        // scheduler, both at the caller's priority.
        //Select I/O Scheduler to run rendering on
        decoder = decoder.subscribeOn(SchedulerProvider.INSTANCE.getIO().withPriority(priority));
        //Deliver results on the computation scheduler
        decoder = decoder.observeOn(SchedulerProvider.INSTANCE.getComputation().withPriority(priority));

        //Get the bitmap and compose it with the cache
        BitmapCache cache = ServiceLocator.getBitmapCache(context);
        // The cache transformer gets the deferred key and the target bitmap, and single() requires
        // exactly one bitmap to come out.
        return decoder.compose(cache.new CacheTransformer(cacheKey, bitmap)).single();
    }
}
