/*
 * Makes sure the server knows this device's push registration id. When no id is stored, syncToken
 * requests one first and uploads it once it arrives. When an id is stored, syncToken uploads it at
 * once. Nothing happens unless a sender id is configured and Google Play services is present.
 */
package com.pritenix.core.service.push;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.pritenix.core.PritenixPreferences;
import com.pritenix.core.network.PritenixApiClientFactory;

import java.util.ArrayList;
import java.util.List;

public final class PushTokenManager {
    static final String TAG = PushTokenManager.class.getSimpleName();

    public static void registerDevice(final Context context) {
        // Registers the device with an empty group list.
        syncToken(context, new ArrayList(0));
    }

    public static void syncToken(final Context context, final List<String> groups) {
        if (GcmRegistrar.isSenderIdConfigured(context) && isPlayServicesAvailable(context)) {
            final String gcmRegistrationId = PritenixPreferences.getGcmRegistrationId(context);
            if (gcmRegistrationId.isEmpty()) {
                GcmRegistrar.register(context, new GcmRegistrationHandler(context, groups));
            } else {
                sendTokenToServer(context, groups);
            }
        }
    }

    /**
     * Same check as in GcmRegistrar, but a failure is logged here as an error.
     */
    private static boolean isPlayServicesAvailable(final Context context) {
        boolean isPlayServicesAvailable = true;
        final int connectionResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if(connectionResult != ConnectionResult.SUCCESS) {
            isPlayServicesAvailable = false;
            Log.e(TAG, "This device does not support push notifications");
        }
        return isPlayServicesAvailable;
    }

    /**
     * Expects the registration id to be stored already, which both paths in syncToken ensure.
     * TokenSendCallback only logs the outcome.
     */
    static void sendTokenToServer(final Context context, final List<String> groups) {
        final String hardwareId = PritenixPreferences.getUniqueDeviceId(context);
        final String gcmRegistrationId = PritenixPreferences.getGcmRegistrationId(context);
        Log.d(TAG, "Device HW-ID: "+hardwareId);
        Log.d(TAG, "GCM-REG-ID: "+gcmRegistrationId);
        PritenixApiClientFactory.getClient(context).registerDevice(hardwareId, gcmRegistrationId, groups, new TokenSendCallback());
    }
}
