/*
 * Keeps read issue ids, as decimal strings, in an in-memory set behind a lazily created
 * process-wide singleton; reset empties the set, clears the application's job manager and cancels
 * the app's posted notifications.
 */
package com.pritenix.core;

import android.app.NotificationManager;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class IssueReadTracker {

    private static volatile IssueReadTracker instance;
    private Set<String> ids;

    public static IssueReadTracker getInstance() {
        if (instance == null) {
            synchronized (IssueReadTracker.class) {
                if (instance == null) {
                    // The set is created before the volatile field is published, so no thread can
                    // get an instance whose ids is still null.
                    IssueReadTracker tracker = new IssueReadTracker();
                    tracker.init();
                    instance = tracker;
                }
            }
        }
        return instance;
    }

    private void init() {
        ids = new HashSet<>();
    }

    public void markRead(Integer id) {
        // A null id becomes the string "null", so it is tracked like any other id.
        if (!ids.contains(String.valueOf(id))) {
            ids.add(String.valueOf(id));
        }
    }

    public void reset() {
        PritenixCoreApplication.getInstance().getJobManager().clear();
        ids.clear();

        ((NotificationManager) PritenixCoreApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    public void markUnread(Integer id) {
        if (ids.contains(String.valueOf(id))) {
            ids.remove(String.valueOf(id));
        }
    }

    public boolean isRead(Integer id) {
        return ids.contains(String.valueOf(id));
    }

}
