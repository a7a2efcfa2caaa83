// Stand-in for Google Play Billing's purchase flow parameters (the library is not served here);
// see README. The purchase flow can't run here, so nothing reads what they are given.
package com.android.billingclient.api;

import java.util.List;

public class c_2 {

    public static a_2 a() {
        return new a_2();
    }

    public static class a_2 {
        /** Sets the products to buy. */
        public a_2 b(List<b_2> products) {
            return this;
        }

        public c_2 a() {
            return new c_2();
        }
    }

    /** One product to buy. */
    public static class b_2 {
        public static a_2 a() {
            return new a_2();
        }

        public static class a_2 {
            /** Sets the product details. */
            public a_2 b(e_2 details) {
                return this;
            }

            public b_2 a() {
                return new b_2();
            }
        }
    }
}
