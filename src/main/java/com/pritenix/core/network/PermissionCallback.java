/*
 * Handles the asynchronous permissions reply. It parses the body into CheckPermissionResponse,
 * copies the permission strings into a new list, saves the list and the raw reply in
 * PritenixPreferences, and passes the list to the caller. A missing permissions field is reported
 * as a conversion error. Unlike login, failures are wrapped directly instead of going through the
 * client's handleError, so network errors keep Retrofit's status and body fields.
 */
package com.pritenix.core.network;

import android.util.Log;

import com.google.gson.Gson;
import com.pritenix.core.PritenixPreferences;
import com.pritenix.core.network.responses.CheckPermissionResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.ConversionException;

class PermissionCallback implements retrofit.Callback<Response> {

    final PritenixClientImpl client;
    final PritenixCallback callback;

    PermissionCallback(PritenixClientImpl client, PritenixCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public void failure(RetrofitError e) {
        Log.e(client.tag, "Check permission Call Error");
        callback.handleError(new PritenixNetworkErrorException(e));
    }

    @Override
    public void success(Response result, Response response) {
        onPermissionsSuccess(result, response);
    }

    public void onPermissionsSuccess(Response result, Response response) {

        String permissionsString = ResponseBodyReader.readBody(result);
        Gson gson = new Gson();

        CheckPermissionResponse permissionResponse = gson.fromJson(permissionsString, CheckPermissionResponse.class);

        List<String> permissions = new ArrayList<>();

        // An empty array still counts as success and stores an empty list. Only a null field takes
        // the error path, for example when Gson finds no permissions key.
        if (permissionResponse.permissions != null) {
            for (String permission : permissionResponse.permissions) permissions.add(permission);

            PritenixPreferences.setPermissions(client.context, permissions);
            // The raw data is read from the response argument, separately from the result body
            // parsed above.
            PritenixPreferences.setPermissionsCallRawData(client.context, ResponseBodyReader.readBody(response));
            callback.handleSuccess(permissions);
        } else {
            Log.e(client.tag, "Check permission Call, conversion error");
            callback.handleError(new PritenixNetworkErrorException(RetrofitError.conversionError(response.getUrl(), response, null, null, new ConversionException("Unknown error!"))));
        }
    }
}
