// Stands in for the YouTube player library's initialization result.
package com.google.android.youtube.player;

/**
 * Only SERVICE_MISSING exists here; the library's enum also has SUCCESS and other errors.
 */
public enum YouTubeInitializationResult {
    /** The player service is not on this machine. */
    SERVICE_MISSING
}
