// Stand-in for Google Play Billing's client (the library is not served here); see README.
// It answers unpaid: setup succeeds, no purchases are owned, product details describe the product
// asked for, and the purchase flow can't be completed here.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import billing.AckListener;
import billing.AckParams;
import billing.BillingClientStateListener;
import billing.PurchaseHistoryListener;
import billing.PurchaseQueryListener;
import billing.PurchaseUpdateListener;
import billing.QueryParams;

public class BillingClient {

    /** What the store holds as bought by this account: nothing, unless a test puts it there. */
    public static final List<Purchase> ownedPurchases = new ArrayList<>();

    private boolean ready;

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        /** No purchase flow completes here, so the listener is never told of one. */
        public Builder setListener(PurchaseUpdateListener listener) {
            return this;
        }

        /** Enables pending purchases. */
        public Builder b() {
            return this;
        }

        /** Builds the client. */
        public BillingClient a() {
            return new BillingClient();
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(0));
    }

    /** Whether the client is connected. */
    public boolean c() {
        return ready;
    }

    /** Ends the connection. */
    public void b() {
        ready = false;
    }

    public void queryPurchasesAsync(QueryParams params, PurchaseQueryListener queryListener) {
        queryListener.onQueryPurchasesResponse(new BillingResult(0), new ArrayList<>(ownedPurchases));
    }

    /** Queries product details: each product asked for is described by its id. */
    public void f(f_2 params, PurchaseHistoryListener detailsListener) {
        List<e_2> details = new ArrayList<>();
        for (f_2.b_2 product : params.products) {
            details.add(new e_2(product.productId));
        }
        detailsListener.onResponse(new BillingResult(0), details);
    }

    /** Launches the purchase flow, which has no store to run in here: BILLING_UNAVAILABLE (3). */
    public BillingResult d(Activity activity, c_2 params) {
        return new BillingResult(3);
    }

    /** Acknowledges an owned purchase; a token the store doesn't hold gives ITEM_NOT_OWNED (8). */
    public void a(AckParams params, AckListener ackListener) {
        for (Purchase purchase : ownedPurchases) {
            if (purchase.f().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
                ackListener.onAcknowledged(new BillingResult(0));
                return;
            }
        }
        ackListener.onAcknowledged(new BillingResult(8));
    }
}
