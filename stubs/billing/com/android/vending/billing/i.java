// Stand-in for an in-app billing purchase: its product id, purchase data and signature.
package com.android.vending.billing;

public class i {
    private final String sku;
    private final String originalJson;
    private final String signature;

    /**
     * The sku is passed in here, while the real purchase reads productId from the purchase data.
     */
    i(String sku, String originalJson, String signature) {
        this.sku = sku;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String b() {
        return sku;
    }

    public String d() {
        return originalJson;
    }

    public String e() {
        return signature;
    }
}
