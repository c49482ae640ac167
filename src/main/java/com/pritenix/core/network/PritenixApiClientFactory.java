/*
 * Hands callers the shared PritenixClientImpl singleton behind the PritenixClient interface. The
 * context matters only on the first call, which builds the instance.
 */
package com.pritenix.core.network;

import android.content.Context;

/**
 * This factory returns the one PritenixClient implementation.
 */
public class PritenixApiClientFactory {

    public static PritenixClient getClient(Context context) {
        return PritenixClientImpl.getInstance(context);
    }
}
