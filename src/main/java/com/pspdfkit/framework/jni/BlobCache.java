package com.pspdfkit.framework.jni;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Cache keyed by string. Each operation has a blocking form and a form that reports through a
 * completion handler.
 */
public abstract class BlobCache
{

    // <editor-fold desc="Getting information about the cache.">

    /**
     * Returns whether or not a cache entry exits for a given key.
     *
     * @param key key of the entry to look for.
     * @return true if an entry exists.
     */
    public abstract boolean hasEntry( String key);

    /**
     * @return The maximum size of the cache.
     */
    public abstract long maxCacheSize();

    /**

     * @return The current size of the cache.
     */
    public abstract long currentCacheSize();

    // </editor-fold>

    // <editor-fold desc="Synchronous put, get and remove methods.">

    /**
     * Adds an entry to the cache.
     *
     * @param key Key of the entry.
     * @param data Data of the entry.
     * @param putOptions Options for the put operation.
     */
    public abstract void put( String key, byte[] data, CacheBlobPutOptions putOptions);

    /**
     * Retrieves an entry from the cache.
     *
     * @param key Key of the entry.
     * @return the retrieved entry.
     */
    public abstract CacheBlobRetrieveResult get( String key);

    /**
     * Removes an entry from the cache.
     *
     * @param key Key of the entry.
     */
    public abstract void remove( String key);

    // </editor-fold>

    // <editor-fold desc="Asynchronous put, get, remove and update methods.">

    /**
     * Asynchronously adds an entry to the cache.
     *
     * @param key Key of the entry.
     * @param data Data of the entry.
     * @param putOptions Options for the put operation.
     * @param completionHandler Completion handler which will notify you about operation results.
     */
    public abstract void putAsync( String key, byte[] data, CacheBlobPutOptions putOptions, CacheGenericHandler completionHandler);

    /**
     * Asynchronously retrieves an entry from the cache.
     *
     * @param key Key of the entry.
     * @param completionHandler Completion handler which will notify you about operation results.
     */
    public abstract void getAsync( String key, CacheBlobRetrieveHandler completionHandler);

    /**
     * Asynchronously removes an entry from the cache.
     *
     * @param key Key of the entry.
     * @param completionHandler Completion handler which will notify you about operation results.
     */
    public abstract void removeAsync( String key, CacheGenericHandler completionHandler);

    /**
     * Asynchronously updates maximum cache size.
     *
     * @param newMaxCacheSize new maximum cache size.
     * @param completionHandler Completion handler which will notify you about operation results.
     */
    public abstract void setMaxCacheSizeAsync( long newMaxCacheSize, CacheGenericHandler completionHandler);

    // </editor-fold>

    // <editor-fold desc="Modifying the cache properties.">

    /**
     * Change the maximum cache size.
     *
     * @param newMaxCacheSize is a new value of the maximum cache size.
     */
    public abstract void setMaxCacheSize(long newMaxCacheSize);

    // </editor-fold>

    // <editor-fold desc="Clearing the cache.">

    /**
     * Clear the cache.
     */
    public abstract void clear();


    /**
     * Asynchronously clear the cache.
     *
     * @param completionHandler Completion handler which will notify you about operation results.
     */
    public abstract void clearAsync( CacheGenericHandler completionHandler);

    // </editor-fold>

    public static final class CppProxy extends BlobCache
    {
        /**
         * Native reference owned by this proxy; constant once set.
         */
        private final long nativeRef;
        /**
         * Ensures the native cache is freed at most once, whichever of destroy() or finalize()
         * runs first.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero reference is refused at construction, so every method can rely on a live
            // reference.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            boolean destroyed = this.destroyed.getAndSet(true);
            // getAndSet returns the previous state, so only the first call releases the native
            // cache.
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Releases the native cache if nobody called destroy(); runs whenever the garbage
         * collector finalizes the proxy.
         */
        protected void finalize() throws Throwable {
            destroy();
            super.finalize();
        }

        @Override
        public boolean hasEntry( String key)
        {
            // Each method requires that destroy() has not run. The check is active only with
            // assertions enabled.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_hasEntry(this.nativeRef, key);
        }
        @Override
        public void setMaxCacheSize(long newMaxCacheSize)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Blocking form of setMaxCacheSizeAsync below.
            native_setMaxCacheSize(this.nativeRef, newMaxCacheSize);
        }
        @Override
        public void setMaxCacheSizeAsync(long newMaxCacheSize, CacheGenericHandler completionHandler)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The result of the size change comes back through the handler, not as a return value.
            native_setMaxCacheSizeAsync(this.nativeRef, newMaxCacheSize, completionHandler);
        }
        @Override
        public long maxCacheSize()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_maxCacheSize(this.nativeRef);
        }
        @Override
        public long currentCacheSize()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Compare with maxCacheSize() to see how full the cache is; both values come from
            // native code.
            return native_currentCacheSize(this.nativeRef);
        }
        @Override
        public void put( String key, byte[] data, CacheBlobPutOptions putOptions)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The key, the byte array and the options are all handed to native code as given.
            native_put(this.nativeRef, key, data, putOptions);
        }

        @Override
        public CacheBlobRetrieveResult get( String key)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Blocking lookup; the entry comes back wrapped in a CacheBlobRetrieveResult.
            return native_get(this.nativeRef, key);
        }

        @Override
        public void remove( String key)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_remove(this.nativeRef, key);
        }

        @Override
        public void putAsync( String key, byte[] data, CacheBlobPutOptions putOptions, CacheGenericHandler completionHandler)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Returns at once, before the entry is stored. Success or failure is reported through
            // the completion handler.
            native_putAsync(this.nativeRef, key, data, putOptions, completionHandler);
        }

        @Override
        public void getAsync( String key, CacheBlobRetrieveHandler completionHandler)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // A found entry arrives in the handler's successHandler as a CacheBlobRetrieveResult;
            // failures arrive as a CacheError.
            native_getAsync(this.nativeRef, key, completionHandler);
        }

        @Override
        public void removeAsync( String key, CacheGenericHandler completionHandler)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The outcome is reported through the handler's successHandler or errorHandler.
            native_removeAsync(this.nativeRef, key, completionHandler);
        }

        @Override
        public void clear()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_clear(this.nativeRef);
        }

        @Override
        public void clearAsync( CacheGenericHandler completionHandler)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Returns before clearing ends; completion is reported through the handler.
            native_clearAsync(this.nativeRef, completionHandler);
        }

        /**
         * Declaration order here differs from the public methods. JNI binds by name, not position,
         * so only the names matter.
         */
        private native void nativeDestroy(long _nativeRef);
        private native boolean native_hasEntry(long _nativeRef, String key);
        private native void native_setMaxCacheSize(long _nativeRef, long newMaxCacheSize);
        private native void native_setMaxCacheSizeAsync(long _nativeRef, long newMaxCacheSize, CacheGenericHandler completionHandler);
        private native long native_maxCacheSize(long _nativeRef);
        private native long native_currentCacheSize(long _nativeRef);
        private native void native_put(long _nativeRef, String key, byte[] data, CacheBlobPutOptions putOptions);

        private native CacheBlobRetrieveResult native_get(long _nativeRef, String key);
        private native void native_remove(long _nativeRef, String key);
        private native void native_putAsync(long _nativeRef, String key, byte[] data, CacheBlobPutOptions putOptions, CacheGenericHandler completionHandler);
        private native void native_getAsync(long _nativeRef, String key, CacheBlobRetrieveHandler completionHandler);
        private native void native_removeAsync(long _nativeRef, String key, CacheGenericHandler completionHandler);
        private native void native_clear(long _nativeRef);
        private native void native_clearAsync(long _nativeRef, CacheGenericHandler completionHandler);
    }
}
