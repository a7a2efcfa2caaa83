// Stand-in for Google Play Billing's purchase (the library is not served here); see README.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {

    private final String orderId;
    private final String productId;
    private final String purchaseToken;
    private final long purchaseTime;
    private final int purchaseState;
    boolean acknowledged;

    public Purchase(String orderId, String productId, String purchaseToken, long purchaseTime, int purchaseState) {
        this.orderId = orderId;
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
    }

    /** Order id. */
    public String a() {
        return orderId;
    }

    /** Product ids. */
    public List<String> c() {
        return Collections.singletonList(productId);
    }

    /** Purchase state: 1 purchased, 2 pending. */
    public int d() {
        return purchaseState;
    }

    /** Purchase time. */
    public long e() {
        return purchaseTime;
    }

    /** Purchase token. */
    public String f() {
        return purchaseToken;
    }

    /** Whether the purchase is acknowledged. */
    public boolean h() {
        return acknowledged;
    }
}
