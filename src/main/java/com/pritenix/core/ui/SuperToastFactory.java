/*
 * Success notices get the short duration, and warnings and failures the long one; the three differ
 * in nothing else.
 */
package com.pritenix.core.ui;

import android.content.Context;
import android.widget.Toast;

/**
 * Builds the short notices of the app; the caller shows them.
 */
public class SuperToastFactory {

    public static Toast createSuccessToast(Context context, String message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast createWarningToast(Context context, String message) {
        return Toast.makeText(context, message, Toast.LENGTH_LONG);
    }

    public static Toast createFailureToast(Context context, String message) {
        return Toast.makeText(context, message, Toast.LENGTH_LONG);
    }
}
