/*
 * Keeps the sync status listeners the app registers in a static map and calls those whose mask
 * matches when AndroidHost reports a sync status change; the map is cleared between tests.
 */
package com.pritenix.core;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Android's sync status listeners, which Robolectric's content resolver leaves to a system service that it lacks. */
@Implements(ContentResolver.class)
public class SyncStatusShadow extends ShadowContentResolver {
    /**
     * Concurrent, so a listener can be added or removed while notifyObservers walks the map.
     */
    private static final Map<SyncStatusObserver, Integer> observers = new ConcurrentHashMap<>();

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        // The callback is its own handle, so removeStatusChangeListener finds it; adding it again
        // replaces its mask.
        observers.put(callback, mask);
        return callback;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
        observers.remove(handle);
    }

    /** Tells the listeners whose mask holds {@code which} that the sync status changed, as the sync manager does. */
    public static void notifyObservers(int which) {
        for (Map.Entry<SyncStatusObserver, Integer> observer : observers.entrySet()) {
            // A listener whose mask shares a bit with which is called once with that value.
            if ((observer.getValue() & which) != 0) observer.getKey().onStatusChanged(which);
        }
    }

    /**
     * Called by AndroidHost before each test.
     */
    static void clearObservers() {
        observers.clear();
    }
}
