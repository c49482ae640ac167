/*
 * Hosts one SyncAdapter that all instances of this service share, and gives its binder to any
 * client that binds. Android runs onCreate before onBind, so the static adapter is set by the time
 * onBind reads it.
 */
package com.pritenix.core.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.pritenix.core.adapter.SyncAdapter;

/**
 * Service to handle synchronization.
 * To be bound to from the SyncAdapter Framework.
 */
public class DocumentsSyncService extends Service {
    private static final String TAG = DocumentsSyncService.class.getSimpleName();

    private static final Object LOCK = new Object();
    private static SyncAdapter syncAdapter = null;

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        // The lock makes the null check and the creation one step, so only one adapter is ever
        // built.
        synchronized (LOCK) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext(), true /* autoInitialize */);
            }
        }
    }
}
