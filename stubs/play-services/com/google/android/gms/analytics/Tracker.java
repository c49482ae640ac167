// Stand-in for Google Analytics' Tracker: keeps its id, its configuration and the settings it is sent.
package com.google.android.gms.analytics;

public class Tracker {
    public final String trackingId;
    public final int configResId;
    public boolean advertisingIdCollection;

    Tracker(String trackingId, int configResId) {
        this.trackingId = trackingId;
        this.configResId = configResId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        // This only records the flag; the real tracker changes what its hits collect.
        advertisingIdCollection = enabled;
    }
}
