/*
 * Returned by the write, copy, move and remove operations of CacheFileOperations. When isError is
 * false it reports success, so callers check the flag before reading the description.
 */
package com.pspdfkit.framework.jni;

/**
 * Binary data file operation result.
 */
public final class CacheFileOperationError
{
    final boolean mIsError;
    final String mErrorDescription;

    public CacheFileOperationError( boolean isError,  String errorDescription)
    {
        this.mIsError = isError;
        this.mErrorDescription = errorDescription;
    }

    public boolean getIsError()
    {
        return mIsError;
    }

    public String getErrorDescription()
    {
        return mErrorDescription;
    }
}
