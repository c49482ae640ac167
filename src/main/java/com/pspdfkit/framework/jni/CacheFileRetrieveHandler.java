package com.pspdfkit.framework.jni;

/**
 * This is a wrapper response for retrieving files from the cache.
 */
public abstract class CacheFileRetrieveHandler
{
    /**
     * When a file has been retrieved this function will be called.
     *
     * @param cacheFileRetrieveResult contains the path to the location of the requested file.
     */
    public abstract void successHandler( CacheFileRetrieveResult cacheFileRetrieveResult);

    /**
     * If an error occurs during file retrieval, this handler will be called.
     *
     * @param cacheError describes what kind of problem occurred.
     */
    public abstract void errorHandler( CacheError cacheError);

}
