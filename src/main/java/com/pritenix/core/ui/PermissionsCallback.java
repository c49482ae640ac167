/*
 * Second step of sign-in. A successful permissions reply completes the login on the fragment
 * reached through the login callback. An error is logged and shown with its status code, and the
 * returned list itself is not read.
 */
package com.pritenix.core.ui;

import android.util.Log;

import com.pritenix.core.network.PritenixCallback;
import com.pritenix.core.network.PritenixNetworkErrorException;

import java.util.List;

class PermissionsCallback implements PritenixCallback {

	private final LoginCallback owner;

	PermissionsCallback(LoginCallback owner) {
		this.owner = owner;
	}

	public void handlePermissionsResult(List<String> result) {
		owner.owner.onLoginSucceeded();
	}

	@Override
	public void handleError(PritenixNetworkErrorException exception) {
		Log.e(LoginFragment.TAG, "Update permissions error #" + exception.getStatusCode() + ": " + exception.getMessage());
		owner.owner.showLoginError(exception.getStatusCode());
	}

	@Override
	@SuppressWarnings("unchecked")
	public void handleSuccess(Object result) {
		handlePermissionsResult((List<String>) result);
	}
}
