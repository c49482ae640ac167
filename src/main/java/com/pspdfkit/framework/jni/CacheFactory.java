package com.pspdfkit.framework.jni;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Entry point for creating caches. All factories are static native calls, and sizes are in bytes.
 */
public abstract class CacheFactory
{

    /**
     * Creates a blob cache for storing data in memory.
     *
     * @param maxCacheSize maximum cache size in bytes.
     * @return The blob cache.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static native BlobCache createMemoryBlobCache(long maxCacheSize);

    /**
     * Creates a file (disk) cache for storing, retrieving and managing files.
     *
     * @param pathToCacheRoot A path to folder in which the cache will be.
     * @param maxCacheSize    a Maximum cache size in bytes.
     * @param fileOperations  are platform-specific filesystem operations.
     * @return                The file cache.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static FileCache createDiskFileCache(
            String pathToCacheRoot,
            long maxCacheSize,
            int  labels,
            CacheFileOperations fileOperations
    ) { return new FileCache(pathToCacheRoot, maxCacheSize, fileOperations); }

    /**
     * Creates a blob cache for storing and retrieving Blobs on disk.
     *
     * @param pathToCacheRoot A path to folder in which the cache will be.
     * @param maxCacheSize    a Maximum cache size in bytes.
     * @param fileOperations  are platform-specific filesystem operations.
     * @return                The blob cache.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static native BlobCache createDiskBlobCache(
            String pathToCacheRoot,
            long maxCacheSize,
            int  labels,
            CacheFileOperations fileOperations
            );

    /**
     * Creates a blob cache for storing data in memory and on disk.
     *
     * @param pathToCacheRoot A path to folder in which the cache will be.
     * @param memoryMaxCacheSize maximum cache size for memory cache in bytes.
     * @param diskMaxCacheSize maximum cache size for disk cache in bytes.
     * @param fileOperations  are platform-specific filesystem operations.
     * @return                The blob cache.
     */
    @SuppressWarnings("UnusedDeclaration")
    native static public BlobCache createMemoryDiskBlobCache(
            String pathToCacheRoot,
            long memoryMaxCacheSize,
            long diskMaxCacheSize,
            int  labels,
            CacheFileOperations fileOperations
    );

    /**
     * The proxy only handles the lifecycle. CacheFactory declares no abstract methods, so there is
     * nothing to override.
     */
    public static final class CppProxy extends CacheFactory
    {
        /**
         * Native reference held for the proxy's whole life.
         */
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // Zero is refused so the proxy always holds a real reference.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // Only the first caller frees the native object; later calls and the finalizer do
            // nothing.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Frees the native object if destroy() was never called.
         */
        protected void finalize() throws Throwable {
            destroy();
            super.finalize();
        }

        /**
         * Resolved by JNI through the package, class and method name.
         */
        private native void nativeDestroy(long _nativeRef);
    }
}
