/*
 * Shows the login screen as a fragment that fills the content area; the activity has no layout of
 * its own.
 */
package com.pritenix.core.ui;

import android.os.Bundle;

/**
 * Hosts the {@link LoginFragment}, which finishes this activity once the user is logged in.
 */
public class LoginActivity extends ThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            // commit is asynchronous, so the fragment is attached after onCreate returns.
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, LoginFragment.newInstance())
                    .commit();
        }
    }
}
