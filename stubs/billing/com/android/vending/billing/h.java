// Stand-in for the in-app billing inventory: the purchases and product details the store reported.
package com.android.vending.billing;

import java.util.HashMap;
import java.util.Map;

public class h {
    private final Map<String, i> purchases = new HashMap<>();
    private final Map<String, k> details = new HashMap<>();

    void add(i purchase, k skuDetails) {
        purchases.put(purchase.b(), purchase);
        if (skuDetails != null) {
            details.put(purchase.b(), skuDetails);
        }
    }

    public k a(String sku) {
        return details.get(sku);
    }

    public i b(String sku) {
        return purchases.get(sku);
    }

    public boolean c(String sku) {
        return purchases.containsKey(sku);
    }
}
