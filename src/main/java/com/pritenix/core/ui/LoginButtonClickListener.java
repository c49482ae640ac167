/*
 * Forwards a tap on the log-in button to the login fragment, which checks the fields and sends the
 * request.
 */
package com.pritenix.core.ui;

import android.view.View;

/**
 * Click listener for the log-in button
 */
class LoginButtonClickListener implements View.OnClickListener {

	private final LoginFragment owner;

	LoginButtonClickListener(LoginFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {
		owner.attemptLogin();
	}
}
