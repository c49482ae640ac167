package com.pritenix.core;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.pritenix.core.provider.ProviderUris;
import com.pritenix.core.service.PritenixAccountService;

/**
 * Sync requests all target the account built from sync_account_type on ProviderUris.authority.
 */
public class SyncHelper {

    /**
     * The setup_complete flag lives in the default shared preferences, not in the
     * PritenixPreferences file. Clearing either store can therefore trigger the initial sync.
     */
    public static void setupSyncAccount(Context ctx) {
        boolean newAccount = false;
        boolean setupComplete = PreferenceManager
                .getDefaultSharedPreferences(ctx).getBoolean("setup_complete", false);

        Account account = PritenixAccountService.createAccount(ctx.getString(R.string.sync_account_type));
        AccountManager accountManager =
                (AccountManager) ctx.getSystemService(Context.ACCOUNT_SERVICE);
        // This returns false when the account already exists, so the syncable and auto-sync
        // settings are applied only when the account is created. Automatic sync is off, so syncs
        // run only on request.
        if (accountManager.addAccountExplicitly(account, null, null)) {
            ContentResolver.setIsSyncable(account, ProviderUris.authority, 1);
            ContentResolver.setSyncAutomatically(account, ProviderUris.authority, false);
            newAccount = true;
        }
        // Schedule an initial sync if we detect problems with either our account
        // or our local data has been deleted. (Note that it's possible to clear
        // app data WITHOUT affecting the account list, so we need to check
        // both.)
        if (newAccount || !setupComplete) {
            requestSync(ctx, false);
            // The flag is set once the request is queued, not when the sync finishes.
            PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                    .putBoolean("setup_complete", true).commit();
        }
    }

    /**
     * The delete flag is stored in preferences before the request and also passed in the extras.
     * Requests are manual and expedited.
     */
    public static void requestSync(Context ctx, boolean deleteAll) {
        //delete all causes deleting of all downloaded files
        Bundle args = new Bundle();

        PritenixPreferences.setForceDeleteOnSync(ctx, deleteAll);
        args.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);

        args.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        args.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

        args.putBoolean("SYNC_EXTRAS_DELETE_ALL_DOWNLOADED_ISSUES", deleteAll);
        ContentResolver.requestSync(PritenixAccountService.createAccount(ctx.getString(R.string.sync_account_type)),
                ProviderUris.authority, args);
    }


    public static void cancelSync(Context ctx) {
        ContentResolver.cancelSync(PritenixAccountService.createAccount(ctx.getString(R.string.sync_account_type)),
                ProviderUris.authority);
    }

    public static boolean isSyncActive(Context ctx) {
        return ContentResolver.isSyncActive(PritenixAccountService.createAccount(ctx.getString(R.string.sync_account_type)),
                ProviderUris.authority);
    }
}
