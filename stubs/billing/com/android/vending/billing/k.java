// Stand-in for in-app billing product details: its price as the store gives it.
package com.android.vending.billing;

public class k {
    private final String price;

    k(String price) {
        this.price = price;
    }

    public String b() {
        return price;
    }
}
