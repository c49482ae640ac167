/*
 * AsyncTask that asks GoogleCloudMessaging for a registration id using the sender id from
 * resources, stores the id and passes it to the callback.
 */
package com.pritenix.core.service.push;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pritenix.core.PritenixPreferences;
import com.pritenix.core.R;

import java.io.IOException;

final class GcmRegistrationTask extends AsyncTask {
    final Context context;
    final GcmRegistrar.RegistrationCallback callback;

    GcmRegistrationTask(final Context context, final GcmRegistrar.RegistrationCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(final Object[] params) {
        try {
            final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this.context);
            final String registrationId = gcm.register(this.context.getString(R.string.gcm_sender_id));
            PritenixPreferences.setGcmRegistrationId(this.context, registrationId);
            // Both callbacks run here on the background thread, not the main thread. Only an
            // IOException from register reaches onRegistrationError.
            this.callback.onRegistered(registrationId);
        } catch (IOException ex) {
            this.callback.onRegistrationError(ex);
        }

        return "";
    }
}
