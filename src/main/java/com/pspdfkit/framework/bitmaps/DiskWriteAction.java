/*
 * Stores one rendered bitmap in both caches on a background worker. The bitmap first goes into the
 * native memory cache; then, while holding the lock shared with disk reads and clearing, it is
 * compressed to a JPEG file in the app cache directory and that path is handed to the disk cache.
 * The worker is unsubscribed in the finally block on every path.
 */
package com.pspdfkit.framework.bitmaps;

import android.graphics.Bitmap;

import com.pspdfkit.framework.jni.CacheFilePutOptions;
import com.pspdfkit.framework.jni.PSPDFKitNative;
import com.pspdfkit.framework.utilities.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import rx.Scheduler;
import rx.functions.Action0;

final class DiskWriteAction implements Action0 {
    final BitmapCache bitmapCache;
    final String key;
    final Bitmap bitmap;
    final Scheduler.Worker worker;

    DiskWriteAction(BitmapCache bitmapCache, String key, Bitmap bitmap, Scheduler.Worker worker) {
        this.bitmapCache = bitmapCache;
        this.key = key;
        this.bitmap = bitmap;
        this.worker = worker;
    }

    @Override
    public final void call() {
        try {
            // Store result into mem cache first.
            PSPDFKitNative.putToCache(key, bitmap);

            // Disk cache access is serialized through LOCK.
            synchronized (BitmapCache.LOCK) {
                // Store result into disk cache.
                if (bitmapCache.diskCache == null) {
                    // If the disk cache was never created, failed to initialize or was cleared,
                    // only the memory copy is kept; the finally block still unsubscribes the
                    // worker.
                    return;
                }

                // Create a new unique file to store the PDF image in.
                File cacheDir = bitmapCache.context.getCacheDir();
                File file = new File(cacheDir, "pspdf_" + System.currentTimeMillis() + ".jpg");

                String cachePath = file.getAbsolutePath();
                if (cachePath == null) {
                    return;
                }

                // Write bitmap to disk as JPEG.
                final FileOutputStream fos = new FileOutputStream(cachePath);
                try {
                    // Quality 97 on the 0 to 100 JPEG scale.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 97, fos);
                } catch (RuntimeException e) {
                    // A partly written file is deleted before rethrowing; a RuntimeException is
                    // not caught below and propagates after the worker is released.
                    file.delete();
                    throw e;
                } finally {
                    fos.close();
                }

                CacheFilePutOptions options = new CacheFilePutOptions(true);

                // Move the image into the disk cache.
                bitmapCache.diskCache.put(key, cachePath, options);
            }

            Logger.debug(0, "PSPDFKit.BitmapCache", "Stored " + key + " to disk cache.");
        } catch (IOException e) {
            // IOException from opening or closing the file stream is only logged; the memory copy
            // stays and the disk write is not retried.
            Logger.warn(0, "PSPDFKit.BitmapCache", "Failed to save bitmap " + key + " to disk cache!");
        } finally {
            worker.unsubscribe();
        }
    }
}
