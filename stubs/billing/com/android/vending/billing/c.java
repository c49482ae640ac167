// Stand-in for the in-app billing helper: setup succeeds, nothing is owned, every purchase flow ends unpaid; only recordPurchaseForTest records a purchase.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class c {
    /** Purchase finished. */
    public interface a {
        void a(g result, i purchase);
    }

    /** Setup finished. */
    public interface b {
        void a(g result);
    }

    /** Inventory received. */
    public interface c_2 {
        void a(g result, h inventory);
    }

    private static final Map<String, i> purchases = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;
    private boolean setupDone;
    private boolean disposed;

    /**
     * Both arguments are ignored, whereas the real helper keeps the key to check each purchase's
     * signature.
     */
    public c(Context context, String base64PublicKey) {
    }

    /** A test's own call: the store then reports this product as bought by this device. */
    public static i recordPurchaseForTest(String sku) {
        String json = "{\"orderId\":\"local." + System.currentTimeMillis() + "\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseState\":0}";
        i purchase = new i(sku, json, sign(json));
        synchronized (purchases) {
            purchases.put(sku, purchase);
        }
        return purchase;
    }

    /** A test's own call: forgets every recorded purchase. */
    public static void clearPurchasesForTest() {
        synchronized (purchases) {
            purchases.clear();
        }
    }

    /** The stand-in's signature of purchase data: Base64 of its SHA-256. */
    private static String sign(String data) {
        try {
            // Google Play signs purchase data with RSA, and that signature is checked against the
            // app's public key, so this digest would fail such a check.
            return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public void a(boolean enableDebugLogging) {
        debugLogging = enableDebugLogging;
    }

    public void a(final b listener) {
        if (disposed || setupDone) {
            throw new IllegalStateException("IAB helper is already set up or disposed.");
        }
        handler.post(() -> {
            if (!disposed) {
                setupDone = true;
                listener.a(new g(0, "Setup successful."));
            }
        });
    }

    public void a() {
        setupDone = false;
        disposed = true;
    }

    public void a(boolean querySkuDetails, List<String> moreSkus, final c_2 listener) {
        checkSetupDone("queryInventory");
        final h inventory = new h();
        synchronized (purchases) {
            for (i purchase : purchases.values()) {
                // Here moreSkus only narrows the owned purchases, and every details entry has an
                // empty price; in the real helper, moreSkus names extra products whose details are
                // queried whether they are owned or not.
                if (moreSkus == null || moreSkus.contains(purchase.b())) {
                    inventory.add(purchase, querySkuDetails ? new k("") : null);
                }
            }
        }
        handler.post(() -> {
            if (!disposed) {
                listener.a(new g(0, "Inventory refresh successful."), inventory);
            }
        });
    }

    /** No store sells here: an owned product answers 7 (already owned), any other 4 (unavailable). */
    public void a(Activity activity, String sku, int requestCode, final a listener) {
        checkSetupDone("launchPurchaseFlow");
        boolean owned;
        synchronized (purchases) {
            owned = purchases.containsKey(sku);
        }
        final g result = owned ? new g(7, "Item already owned.") : new g(4, "Item unavailable.");
        handler.post(() -> listener.a(result, null));
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }
}
