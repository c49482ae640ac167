package com.pspdfkit.framework.bitmaps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pspdfkit.framework.jni.CacheFactory;
import com.pspdfkit.framework.jni.CacheFileRetrieveResult;
import com.pspdfkit.framework.jni.FileCache;
import com.pspdfkit.framework.jni.PSPDFKitNative;
import com.pspdfkit.framework.utilities.Logger;
import com.pspdfkit.framework.utilities.SchedulerProvider;

import java.io.File;
import java.io.IOException;

import rx.Observable;
import rx.Scheduler;
import rx.functions.Func1;

/** Utility class for handling that reads from and writes to both the memory and disk cache. */
public final class BitmapCache {

    /**
     * Static, so one lock serializes disk cache access across every BitmapCache instance and
     * DiskWriteAction.
     */
    @NonNull public static final Object LOCK = new Object();

    /** The memory cache size in bytes. */
    public int memoryCacheSize = 1024 * 1024 * 15;

    /** The disk cache size in bytes. */
    public int diskCacheSize = 1024 * 1024 * 50;

    /** The disk cache. */
    @Nullable public FileCache diskCache;

    final Context context;

    public boolean initialized = false;

    /**
     * Keeps the application context, so the cache never holds on to an Activity passed in.
     */
    public BitmapCache(@NonNull final Context context) {
        this.context = context.getApplicationContext();
    }

    /** Initializes internal caches. */
    synchronized void initialize() {
        // Only the first call does any work. Because the flag is set before the disk setup, a
        // failed disk cache is not retried.
        if (initialized) {
            return;
        }

        // Set the flag
        initialized = true;

        // Init the native image cache.
        Logger.info("PSPDFKit.BitmapCache", "Initializing caches [MEMORY: %.2f MB] [DISK: %.2f MB]", memoryCacheSize/(1024.0*1024.0), diskCacheSize/(1024.0*1024.0));
        // The sizes are read only here, so changing memoryCacheSize or diskCacheSize after the
        // first lookup has no effect. 15 MB is 15728640 bytes and is logged as 15.00 MB.
        PSPDFKitNative.initCache(memoryCacheSize);

        // Init the disk cache.
        try {
            // A size of 0 or less disables the disk cache. diskCache stays null, and every disk
            // path becomes a no-op.
            if (diskCacheSize > 0) {
                final File directory = new File(context.getCacheDir(), "pspdfkit");

                if (!directory.exists() && !directory.mkdirs()) {
                    throw new IOException("Failed to create PSPDFKit cache directory.");
                }
                diskCache = CacheFactory.createDiskFileCache(directory.getAbsolutePath(), diskCacheSize, 26293, new JavaFileOperations());
            }
        } catch (IOException e) {
            // diskCache stays null, and the memory cache keeps working.
            Logger.warn("PSPDFKit.BitmapCache", "Could not initialize disk cache, operating without it!");
        }
    }

    /**
     * Tries to load the image with the given key from the disk cache.
     * @param key The cache key to access the bitmap.
     * @param outputBitmap Optional bitmap to re-use the pixel data.
     * @return The found bitmap or null if none was found.
     */
    @Nullable Bitmap loadFromDisk(final String key, final Bitmap outputBitmap) {
        // Disk cache access is serialized through LOCK.
        synchronized (LOCK) {
            // Without a disk cache every lookup is a miss.
            if (diskCache == null) {
                return null;
            }

            Bitmap decodedBitmap = null;

            // Try the disk cache.
            if (diskCache.hasEntry(key)) {
                try {
                    final CacheFileRetrieveResult retrieveResult = diskCache.get(key);

                    final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    // inMutable keeps the result usable as a later inBitmap. A sample size of 1
                    // decodes at full resolution.
                    bitmapOptions.inJustDecodeBounds = false;
                    bitmapOptions.inMutable = true;
                    bitmapOptions.inSampleSize = 1;
                    bitmapOptions.inBitmap = outputBitmap;

                    try {
                        // decodeFile throws IllegalArgumentException when outputBitmap cannot be
                        // reused for this image.
                        decodedBitmap = BitmapFactory.decodeFile(retrieveResult.getFilePath(), bitmapOptions);
                    } catch (IllegalArgumentException ignore) { }

                    // Try again without "inBitmap".
                    if (decodedBitmap == null) {
                        // The retry allocates a new bitmap, so the result may not be outputBitmap.
                        bitmapOptions.inBitmap = null;
                        decodedBitmap = BitmapFactory.decodeFile(retrieveResult.getFilePath(), bitmapOptions);
                    }

                    if (decodedBitmap == null) {
                            Logger.warn(0, "PSPDFKit.BitmapCache", "Failed to decode image " + key + " from disk cache!");
                    } else {
                        Logger.debug(0, "PSPDFKit.BitmapCache", "Retrieved image " + key + " from disk cache.");
                    }
                } catch (RuntimeException e) {
                    Logger.error("PSPDFKit.BitmapCache", e, "Cache error: " + e.getMessage());
                    // Runtime errors from the native cache or the decoder count as a miss.
                    return null;
                }
            }

            // Null when the entry is absent or both decodes failed.
            return decodedBitmap;
        }
    }

    /** Clears the file cache and the memory cache. */
    public void clear() {
        // Clear the disk cache.
        if (diskCache != null) {
            // Setting diskCache to null turns disk caching off for good. initialize() will not
            // rebuild it, because initialized stays true.
            synchronized (LOCK) {
                diskCache.clear();
                diskCache = null;
            }
        }

        // Clear the memory cache.
        PSPDFKitNative.clearCache();
    }

    /** Only clears the memory cache. */
    public static void clearMemory() {
        PSPDFKitNative.clearCache();
    }


    /** Lazy bitmap operator that transforms a key observable to a bitmap observable. */
    public final class CacheTransformer implements Observable.Transformer<Bitmap, Bitmap> {

        /** Key observable source. */
        private final Observable<String> source;
        final Bitmap bitmap;

        public CacheTransformer(final Observable<String> source, final Bitmap bitmap) {
            this.source = source;
            this.bitmap = bitmap;
        }

        @Override
        public Observable<Bitmap> call(final Observable<Bitmap> bitmapSrc) {
            // Each emitted key runs one lookup. The subscription moves to background scheduler(5).
            final Observable<Bitmap> lookup = source.flatMap(new CacheLookup(this, bitmapSrc));
            return lookup.subscribeOn(SchedulerProvider.INSTANCE.background().withPriority(5));
        }

        final class CacheLookup implements Func1<String, Observable<Bitmap>> {
            final CacheTransformer transformer;
            final Observable<Bitmap> bitmapSrc;

            CacheLookup(CacheTransformer transformer, Observable<Bitmap> bitmapSrc) {
                this.transformer = transformer;
                this.bitmapSrc = bitmapSrc;
            }

            @Override
            public final Observable<Bitmap> call(final String key) {
                // First-time initialization happens here, on the background thread.
                initialize();

                // First try the memory cache.
                if (PSPDFKitNative.getFromCache(key, transformer.bitmap)) {
                    // On a hit the emitted bitmap is transformer.bitmap itself, so every hit hands
                    // out the same instance.
                    Logger.debug(0, "PSPDFKit.BitmapCache", "Retrieved bitmap " + key + " from cache.");
                    return Observable.just(transformer.bitmap);
                } else {
                    // Try the disk cache.
                    final Bitmap diskBitmap = loadFromDisk(key, transformer.bitmap);

                    // If the image is found on disk.
                    if (diskBitmap != null) {
                        // Copy resulting bitmap to memory.
                        PSPDFKitNative.putToCache(key, diskBitmap);
                        // Return the image from the disk cache.
                        return Observable.just(diskBitmap);
                    } else {
                        // Otherwise take the bitmap from the source and store it in the caches.
                        return bitmapSrc.map(new CacheStore(this, key));
                    }
                }
            }

            /**
             * Passes the source bitmap through unchanged and schedules the cache write on its own
             * worker, so the emission is not held up by JPEG encoding.
             */
            final class CacheStore implements Func1<Bitmap, Bitmap> {
                final CacheLookup lookup;
                final String key;

                CacheStore(CacheLookup lookup, String key) {
                    this.lookup = lookup;
                    this.key = key;
                }

                @Override
                public final Bitmap call(Bitmap pageBitmap) {
                    // DiskWriteAction releases this worker in its finally block.
                    Scheduler.Worker worker = SchedulerProvider.INSTANCE.background().withPriority(1).createWorker();
                    worker.schedule(new DiskWriteAction(BitmapCache.this, key, pageBitmap, worker));
                    return pageBitmap;
                }
            }
        }
    }

}
