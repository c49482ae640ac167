/*
 * Immutable pair of a cache error code and a text description, passed to the errorHandler
 * callbacks of the cache handlers.
 */
package com.pspdfkit.framework.jni;

public final class CacheError
{
    final CacheErrorCodes mErrorCode;
    final String mErrorDescription;

    public CacheError(CacheErrorCodes errorCode, String errorDescription)
    {
        this.mErrorCode = errorCode;
        this.mErrorDescription = errorDescription;
    }

    public CacheErrorCodes getErrorCode()
    {
        return mErrorCode;
    }

    public String getErrorDescription()
    {
        return mErrorDescription;
    }
}
