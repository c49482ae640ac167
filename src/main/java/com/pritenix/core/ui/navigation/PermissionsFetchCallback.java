/*
 * Receives the permissions response for a logged-in user and syncs the push token with it. On
 * success the response is cast to a list of strings, its size is logged, and the list goes to
 * PushTokenManager as tags. On a network error only a log entry is written, so the token is not
 * synced.
 */
package com.pritenix.core.ui.navigation;

import android.content.Context;
import android.util.Log;

import com.pritenix.core.network.PritenixCallback;
import com.pritenix.core.network.PritenixNetworkErrorException;
import com.pritenix.core.service.push.PushTokenManager;

import java.util.List;

class PermissionsFetchCallback implements PritenixCallback {

    final BaseNavigationActivity activity;

    final Context context;

    PermissionsFetchCallback(BaseNavigationActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    public void handlePermissions(List<String> permissions) {
        Log.d(BaseNavigationActivity.TAG, String.valueOf(permissions.size()));
        PushTokenManager.syncToken(context, permissions);
    }

    @Override
    public void handleError(PritenixNetworkErrorException exception) {
        Log.e(BaseNavigationActivity.TAG, "Permissions could not be fetched from server", exception);
    }

    @Override
    public void handleSuccess(Object responseObject) {
        // The response is taken to be a list of permission strings; anything that is not a List
        // throws ClassCastException here.
        handlePermissions((List<String>) responseObject);
    }

}
