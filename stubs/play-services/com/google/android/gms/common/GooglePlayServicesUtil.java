// Stand-in for Play services' GooglePlayServicesUtil: the services are reported available unless a test reports them missing.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    private static volatile boolean missingForTest;

    public static int isGooglePlayServicesAvailable(Context context) {
        // The context is ignored; the real check inspects the device and can return other codes as
        // well.
        return missingForTest ? ConnectionResult.SERVICE_MISSING : ConnectionResult.SUCCESS;
    }

    /** A test's own call: the services are then reported missing (false restores them). */
    public static void setMissingForTest(boolean missing) {
        missingForTest = missing;
    }
}
