package com.pspdfkit.framework.jni;

/**
 * Result of a file retrieval action (path).
 */
public final class CacheFileRetrieveResult
{
    /**
     * Only a path is held; reading the file is left to the receiver.
     */
    final String mFilePath;

    public CacheFileRetrieveResult( String filePath)
    {
        this.mFilePath = filePath;
    }

    public String getFilePath()
    {
        return mFilePath;
    }
}
