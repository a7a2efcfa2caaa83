// Stand-in for Google Play Billing's acknowledgement parameters (not served here); see README.
package billing;

public class AckParams {

    public final String purchaseToken;

    private AckParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * This builds even when no token was set, unlike Google Play Billing, which throws.
         */
        public AckParams build() {
            return new AckParams(purchaseToken);
        }
    }
}
