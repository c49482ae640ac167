/*
 * Holds process-wide shared services in static fields. The scheduler provider is built when the
 * class loads, and the bitmap cache is built on its first request.
 */
package com.pspdfkit.framework;

import android.content.Context;

import com.pspdfkit.framework.bitmaps.BitmapCache;
import com.pspdfkit.framework.utilities.SchedulerProvider;

public final class ServiceLocator {
    static BitmapCache bitmapCache;
    static SchedulerProvider schedulerProvider = new SchedulerProvider();

    /**
     * Synchronized so that concurrent first calls create only one cache. After that, the context
     * argument is ignored.
     */
    public static synchronized BitmapCache getBitmapCache(Context context) {
        if (bitmapCache == null) {
            bitmapCache = new BitmapCache(context);
        }
        return bitmapCache;
    }

    public static SchedulerProvider getSchedulerProvider() {
        return schedulerProvider;
    }
}
