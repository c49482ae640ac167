package com.pspdfkit.framework.jni;

/**
 * This is a wrapper response for the blob retrieval action.
 */
public abstract class CacheBlobRetrieveHandler
{
    /**
     * Receives the entry for a successful getAsync.
     */
    public abstract void successHandler( CacheBlobRetrieveResult cacheBlobRetrieveResult);

    /**
     * Receives the failure for getAsync.
     */
    public abstract void errorHandler( CacheError error);
}
