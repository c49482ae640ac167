/*
 * Handles incoming push messages on the IntentService worker thread and turns each non-empty data
 * message into one summary notification of newly published documents. Document names build up in a
 * set stored in preferences. Each push adds one name and redraws the notification from the whole
 * set, and dismissing the notification clears the set through
 * NewIssueNotificationDismissedReceiver. The wake lock taken by GcmBroadcastReceiver is released
 * at the end of every handled intent.
 */
package com.pritenix.core.service.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pritenix.core.PritenixCoreApplication;
import com.pritenix.core.PritenixPreferences;
import com.pritenix.core.R;
import com.pritenix.core.service.NewIssueNotificationDismissedReceiver;

import java.util.Set;

public class GcmIntentService extends IntentService {
    private static final String TAG = GcmIntentService.class.getSimpleName();

    private static final String PUSH_NOTIFICATION_TYPE_EXTRA = "notification_type";
    private static final String PUSH_NOTIFICATION_TYPE_NEW_ISSUE = "document-publish";
    private static final String PUSH_NOTIFICATION_MESSAGE_ID_EXTRA = "message";
    /**
     * Key of the push extra holding the document name that becomes one line of the notification.
     */
    private static final String PUSH_NOTIFICATION_DOCUMENT_NAME_EXTRA = "document_name";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Log.d(TAG, "onHandleIntent called");

        final Bundle extras = intent.getExtras();
        final String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);

        Log.d(TAG, "MessageType: " + messageType);

        // only show notification if we're not receiving an error/deleted message
        if (!extras.isEmpty() && !GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType) && !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)
                && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            // Only a plain data message that has extras gets here. Every other message type still
            // falls through to the wake lock release below.
            logPushExtras(intent);
            sendNewIssueNotification(extras);
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNewIssueNotification(final Bundle bundle) {
        // The code reads the set, adds the name and writes the set back. The set holds every name
        // received since the last dismissal or kiosk start, and a repeated name is kept once. For
        // example, a stored {A} plus a push for B gives {A, B}, so the title uses the plural form
        // for 2 and the badge number is 2.
        final Set<String> newIssueTitle = PritenixPreferences.getNewIssueTitleList(this);
        newIssueTitle.add(bundle.getString(PUSH_NOTIFICATION_DOCUMENT_NAME_EXTRA));
        PritenixPreferences.setNewIssueTitleList(this, newIssueTitle);

        final NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        String newIssueNotificationAction = "";
        try {
            // The content intent's action comes from the manifest meta-data key
            // new_issue_notification_action, so the screen to open is chosen there and not in
            // code.
            Bundle metaData = getPackageManager().getApplicationInfo(getApplication().getPackageName(), PackageManager.GET_META_DATA).metaData;
            newIssueNotificationAction = metaData.getString("new_issue_notification_action");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        final Intent contentIntent = new Intent(newIssueNotificationAction);
        contentIntent.putExtras(bundle);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every push and
        // replaces its extras, so a tap always carries the latest push's data.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(this, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final String notificationTitle = this.getResources().getQuantityString(R.plurals.new_issue_notification, newIssueTitle.size(), newIssueTitle.size());
        final String appName = this.getResources().getString(R.string.app_name);

        final NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        for (final String newIssueTitleString : newIssueTitle) {
            inboxStyle.addLine(newIssueTitleString);
        }
        inboxStyle.setSummaryText(appName);

        final Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(notificationTitle)
                .setSmallIcon(R.drawable.ic_stat_notify_newdoc)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setAutoCancel(true)
                .setStyle(inboxStyle)
                .setDeleteIntent(createOnDismissedIntent(PritenixCoreApplication.newIssueNotificationId))
                .setNumber(newIssueTitle.size())
                .setContentText(appName)
                .setContentIntent(contentPendingIntent)
                .build();

        // A fixed id makes each push replace the earlier notification instead of adding another.
        // KioskActivity cancels this same id.
        notificationManager.notify(PritenixCoreApplication.newIssueNotificationId, notification);
    }

    private PendingIntent createOnDismissedIntent(final int notificationId) {
        // This explicit intent goes to the receiver that empties the stored set, so after a
        // dismissal the next notification starts again at one name.
        final Intent intent = new Intent(this, NewIssueNotificationDismissedReceiver.class);
        intent.putExtra("com.pritenix.core.notification.id", notificationId);
        // With flags 0, a matching PendingIntent that already exists is returned unchanged.
        return PendingIntent.getBroadcast(getApplicationContext(), notificationId, intent, 0);
    }

    private void logPushExtras(Intent intent) {
        for (String key : intent.getExtras().keySet()) {
            // The wake lock id extra is an int, so it is read with getIntExtra, and every other
            // extra is read as a string.
            if (!"android.support.content.wakelockid".equals(key)) {
                Log.i(TAG, "Push Notification Extra: [" + key + " : " + intent.getStringExtra(key) + "]");

            } else {
                Log.i(TAG, "Push Notification Extra: [" + key + " : " + intent.getIntExtra(key, -1) + "]");
            }
        }
    }
}
