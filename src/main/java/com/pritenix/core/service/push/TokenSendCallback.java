/*
 * Receives the result of uploading the push token. Success and failure are both only written to
 * the log under PushTokenManager's tag, and nothing is retried or stored.
 */
package com.pritenix.core.service.push;

import android.util.Log;

import com.pritenix.core.data.model.Device;
import com.pritenix.core.network.PritenixCallback;
import com.pritenix.core.network.PritenixNetworkErrorException;

final class TokenSendCallback implements PritenixCallback<Device> {
    /**
     * Called from handleSuccess. The device record is not read.
     */
    public void onTokenSent(final Device device) {
        Log.i(PushTokenManager.TAG, "Successfully sent token to server.");
    }

    @Override
    public void handleError(final PritenixNetworkErrorException exception) {
        Log.e(PushTokenManager.TAG, "Failed to send token to server.", exception);
    }

    @Override
    public void handleSuccess(final Device device) {
        // The client must deliver a Device here. Any other type throws ClassCastException.
        onTokenSent(device);
    }
}
