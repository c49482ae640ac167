/*
 * Runs an account authenticator for the app's account type and gives its binder to the system
 * account manager on bind. The authenticator is built in onCreate and lives as long as the
 * service. Most authenticator operations throw UnsupportedOperationException, while adding an
 * account and confirming credentials return null. createAccount builds Account objects of the
 * fixed "Pritenix" type for other code to use.
 */
package com.pritenix.core.service;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * Android service exposing the authenticator for the Pritenix account.
 */
public class PritenixAccountService extends Service {
    private static final String TAG = PritenixAccountService.class.getSimpleName();

    private PritenixAuthenticator authenticator;

    /**
     * Each call returns a new Account. Two calls with the same display name give equal accounts,
     * because Account equality compares name and type.
     */
    public static Account createAccount(String displayName) {
        return new Account("Pritenix", displayName);
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "Service created");

        authenticator = new PritenixAuthenticator(this);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Service destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns the binder of the authenticator made in onCreate, which Android always runs
        // before onBind.
        return authenticator.getIBinder();
    }

    /**
     * Implementation of AbstractAccountAuthenticator for our Pritenix account
     */
    public class PritenixAuthenticator extends AbstractAccountAuthenticator {


        public PritenixAuthenticator(Context context) {
            super(context);
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response,
                                     String accountType) {
            // Unsupported operations throw instead of returning null, so a caller sees a failure
            // rather than an empty result.
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response,
                                 String accountType,
                                 String authTokenType,
                                 String[] requiredFeatures,
                                 Bundle options) {

            // Returns null without using response or options, so this method creates no account.
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response,
                                         Account account,
                                         Bundle options) {
            // Works like addAccount: it returns null and does not read the account or the options.
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response,
                                   Account account,
                                   String authTokenType,
                                   Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response,
                                        Account account,
                                        String authTokenType,
                                        Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response,
                                  Account account,
                                  String[] features) {
            throw new UnsupportedOperationException();
        }
    }
}
