/*
 * Returned by CacheFileOperations.fileSize, pairing a file size with an error flag and a
 * description. The size is stored whatever the flag says, so callers check getIsError before
 * trusting getFileSize.
 */
package com.pspdfkit.framework.jni;

/**
 * File size operation result with error.
 */
public final class CacheFileSizeResult
{
    final long mFileSize;
    final boolean mIsError;
    final String mErrorDescription;

    public CacheFileSizeResult( long fileSize, boolean isError,  String errorDescription)
    {

        this.mFileSize = fileSize;
        this.mIsError = isError;
        this.mErrorDescription = errorDescription;

    }

    public long getFileSize()
    {
        return mFileSize;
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
