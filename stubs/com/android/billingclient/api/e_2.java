// Stand-in for Google Play Billing's product details (the library is not served here); see README.
package com.android.billingclient.api;

public class e_2 {

    final String productId;

    e_2(String productId) {
        this.productId = productId;
    }

    /** The one-time offer details. */
    public a_2 a() {
        return new a_2();
    }

    public class a_2 {
        /** The name the offer is shown under. */
        public String a() {
            return productId;
        }
    }
}
