// Stand-in for Google Play Billing's product details query (the library is not served here);
// see README.
package com.android.billingclient.api;

import java.util.List;

public class f_2 {

    final List<b_2> products;

    private f_2(List<b_2> products) {
        this.products = products;
    }

    public static a_2 a() {
        return new a_2();
    }

    public static class a_2 {
        private List<b_2> products;

        /** Sets the products to describe. */
        public a_2 b(List<b_2> products) {
            this.products = products;
            return this;
        }

        public f_2 a() {
            return new f_2(products);
        }
    }

    /** One product to describe. */
    public static class b_2 {
        final String productId;

        private b_2(String productId) {
            this.productId = productId;
        }

        public static a_2 a() {
            return new a_2();
        }

        public static class a_2 {
            private String productId;

            /** Sets the product id. */
            public a_2 b(String productId) {
                this.productId = productId;
                return this;
            }

            /** Sets the product type. */
            public a_2 c(String productType) {
                return this;
            }

            public b_2 a() {
                return new b_2(productId);
            }
        }
    }
}
