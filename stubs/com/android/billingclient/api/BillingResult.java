// Stand-in for Google Play Billing's result (the library is not served here); see README.
package com.android.billingclient.api;

public class BillingResult {

    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    /** The response code, 0 for OK. */
    public int b() {
        return responseCode;
    }
}
