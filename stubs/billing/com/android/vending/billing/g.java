// Stand-in for the in-app billing result: its response code (0 is success) and message.
package com.android.vending.billing;

public class g {
    private final int response;
    private final String message;

    public g(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int a() {
        return response;
    }

    public boolean c() {
        return response == 0;
    }

    public boolean d() {
        return !c();
    }

    @Override
    public String toString() {
        // This shows the bare response code, where the real IabResult's message names the response
        // in words.
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
