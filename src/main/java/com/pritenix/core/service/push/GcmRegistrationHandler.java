/*
 * Callback that stores a registration id once it arrives and uploads it with the group list given
 * at construction. A registration error is only logged.
 */
package com.pritenix.core.service.push;

import android.content.Context;
import android.util.Log;

import com.pritenix.core.PritenixPreferences;

import java.util.List;

final class GcmRegistrationHandler implements GcmRegistrar.RegistrationCallback {
    final Context context;
    final List tags;

    GcmRegistrationHandler(final Context context, final List tags) {
        this.context = context;
        this.tags = tags;
    }

    @Override
    public void onRegistered(final String registrationId) {
        PritenixPreferences.setGcmRegistrationId(this.context, registrationId);
        // The id is stored first because sendTokenToServer reads it back from preferences.
        PushTokenManager.sendTokenToServer(this.context, this.tags);
    }

    @Override
    public void onRegistrationError(final Throwable throwable) {
        Log.e(PushTokenManager.TAG, "Error fetching GCM registration id.", throwable);
    }
}
