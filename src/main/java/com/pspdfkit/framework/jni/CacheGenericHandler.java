package com.pspdfkit.framework.jni;

/**
 * Use these methods to report success or errors of cache operations.
 */
public abstract class CacheGenericHandler
{

    /**
     * Called when the cache operation succeeded.
     */
    public abstract void successHandler();

    /**
     * Called when an error occurred during the cache operation.
     *
     * @param cacheError Error
     */
    public abstract void errorHandler( CacheError cacheError);

}
