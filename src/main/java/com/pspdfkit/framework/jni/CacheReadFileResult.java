/*
 * Returned by CacheFileOperations.readFile, pairing the file's contents with an error flag and a
 * description. getData returns the stored array itself, and callers check getIsError before using
 * it.
 */
package com.pspdfkit.framework.jni;

/**
 * Result with file data or error.
 */
public final class CacheReadFileResult
{
    final byte[] mData;
    final boolean mIsError;
    final String mErrorDescription;

    public CacheReadFileResult( byte[] data, boolean isError,  String errorDescription)
    {
        this.mData = data;
        this.mIsError = isError;
        this.mErrorDescription = errorDescription;
    }

    public byte[] getData()
    {
        return mData;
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
