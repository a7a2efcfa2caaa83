// Stand-in for a Google Play Billing listener (the library is not served here); see README.
package billing;

import com.android.billingclient.api.BillingResult;

public interface AckListener {

    void onAcknowledged(BillingResult billingResult);
}
