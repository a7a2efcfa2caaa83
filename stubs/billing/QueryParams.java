// Stand-in for Google Play Billing's purchase query parameters (not served here); see README.
// The stand-in store holds in-app products only, so the type asked for changes nothing.
package billing;

public class QueryParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setProductType(String productType) {
            return this;
        }

        public QueryParams build() {
            return new QueryParams();
        }
    }
}
