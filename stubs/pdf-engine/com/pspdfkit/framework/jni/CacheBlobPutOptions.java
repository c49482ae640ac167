// Stands in for the native PDF engine's blob cache put options (only named by BlobCache's declarations).
package com.pspdfkit.framework.jni;

public final class CacheBlobPutOptions {
}
