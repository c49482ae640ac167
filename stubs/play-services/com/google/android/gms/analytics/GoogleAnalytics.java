// Stand-in for Google Analytics' GoogleAnalytics: hands out trackers that keep what they are sent; nothing leaves the device.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId, 0);
    }

    public Tracker newTracker(int configResId) {
        // The resource is never read, so trackingId stays null; the real call loads the tracker's
        // settings from it.
        return new Tracker(null, configResId);
    }
}
