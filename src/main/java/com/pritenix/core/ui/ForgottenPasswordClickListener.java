/*
 * Passes the forgotten-password address given at construction to the login fragment, which opens
 * it with a view intent.
 */
package com.pritenix.core.ui;

import android.view.View;

class ForgottenPasswordClickListener implements View.OnClickListener {

	private final LoginFragment owner;
	private final String uri;

	ForgottenPasswordClickListener(LoginFragment owner, String uri) {
		this.owner = owner;
		this.uri = uri;
	}

	@Override
	public void onClick(View view) {
		owner.openUri(uri);
	}
}
