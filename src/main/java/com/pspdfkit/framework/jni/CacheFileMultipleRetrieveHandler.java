package com.pspdfkit.framework.jni;

/**
 * This is a wrapper response for multiple file retrieval actions.
 */
public abstract class CacheFileMultipleRetrieveHandler
{
    public abstract void successHandler();
    /**
     * Receives a result holding a file path, not the file's data.
     */
    public abstract void retrieveHandler( CacheFileRetrieveResult data);
    public abstract void errorHandler( CacheError error);
}
