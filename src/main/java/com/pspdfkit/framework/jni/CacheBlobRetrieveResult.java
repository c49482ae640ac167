/*
 * Wraps a cache entry's bytes; getBlob returns the very array given to the constructor, without
 * copying it.
 */
package com.pspdfkit.framework.jni;

public final class CacheBlobRetrieveResult
{
    final byte[] mBlob;

    public CacheBlobRetrieveResult( byte[] blob)
    {
        this.mBlob = blob;
    }

    public byte[] getBlob()
    {
        return mBlob;
    }
}
