package com.pritenix.core.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pritenix.core.PritenixPreferences;

import java.util.HashSet;

/**
 * Resets the new-issue notification title list once the notification
 * was dismissed (see {@link com.pritenix.core.service.push.GcmIntentService#createOnDismissedIntent(int)}).
 */
public class NewIssueNotificationDismissedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // An empty list means the next push starts a fresh inbox instead of adding to titles the
        // user already dismissed.
        PritenixPreferences.setNewIssueTitleList(context, new HashSet<String>());
    }
}
