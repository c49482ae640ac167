// Stands in for the native PDF engine's cache error codes (only named by CacheError).
package com.pspdfkit.framework.jni;

public enum CacheErrorCodes {
}
