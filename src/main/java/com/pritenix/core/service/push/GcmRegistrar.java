/*
 * Gets a push registration id in the background after checking that Google Play services is
 * present, and reports the result through RegistrationCallback. It can also tell whether a sender
 * id is set in resources.
 */
package com.pritenix.core.service.push;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.pritenix.core.R;

public final class GcmRegistrar {
    private static final String TAG = GcmRegistrar.class.getSimpleName();

    /**
     * With a null callback nothing runs at all, not even registration. If Play services is
     * missing, the callback gets onRegistrationError with a bare RuntimeException.
     */
    public static void register(final Context context, final RegistrationCallback callback) {
        if (isPlayServicesAvailable(context)) {
            if (callback != null) {
                performRegistration(context, callback);
            }
        } else if (callback != null) {
            callback.onRegistrationError(new RuntimeException());
        }
    }

    public static boolean isSenderIdConfigured(final Context context) {
        return !context.getString(R.string.gcm_sender_id).isEmpty();
    }

    private static void performRegistration(final Context context, final RegistrationCallback callback) {
        // The three nulls fill the task's varargs parameters, which doInBackground does not read.
        new GcmRegistrationTask(context, callback).execute(null, null, null);
    }

    private static boolean isPlayServicesAvailable(final Context context) {
        boolean isPlayServicesAvailable = true;
        final int connectionResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if(connectionResult != ConnectionResult.SUCCESS) {
            isPlayServicesAvailable = false;
            Log.i(TAG, "This device is not supported.");
        }
        return isPlayServicesAvailable;
    }

    public interface RegistrationCallback {
        void onRegistered(final String registrationId);

        void onRegistrationError(final Throwable throwable);
    }
}
