/*
 * First step of sign-in. After the login request succeeds, it checks the stored user token and
 * login flag, then requests permissions and hands over to PermissionsCallback, which reaches the
 * fragment through this object's owner field. Network errors and failed local checks both end in
 * the fragment's error toast.
 */
package com.pritenix.core.ui;

import android.util.Log;

import com.pritenix.core.PritenixCoreApplication;
import com.pritenix.core.PritenixPreferences;
import com.pritenix.core.network.PritenixApiClientFactory;
import com.pritenix.core.network.PritenixCallback;
import com.pritenix.core.network.PritenixNetworkErrorException;

import java.util.Map;

/**
 * Callback for authentication request
 */
class LoginCallback implements PritenixCallback {

	final LoginFragment owner;

	LoginCallback(LoginFragment owner) {
		this.owner = owner;
	}

	public void handleLoginResult(Map<String, String> result) {

		String userToken = PritenixPreferences.getUserToken(PritenixCoreApplication.getInstance());
		// A success reply alone is not enough. An empty stored token or a cleared login flag shows
		// the generic error, because -1 matches neither 401 nor 403.
		if (userToken.isEmpty() || !PritenixPreferences.isLoggedIn(PritenixCoreApplication.getInstance())) {
			owner.showLoginError(-1);
			return;
		}

		PritenixApiClientFactory.getClient(owner.getActivity()).getPermissions(userToken, new PermissionsCallback(this));
	}

	@Override
	public void handleError(PritenixNetworkErrorException exception) {

		final int statusCode = exception.getStatusCode();

		Log.e(LoginFragment.TAG, "Login error #" + statusCode + ": " + exception.getMessage());

		owner.showLoginError(statusCode);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void handleSuccess(Object result) {
		handleLoginResult((Map<String, String>) result);
	}
}
