// Stand-in for a Google Play Billing listener (the library is not served here); see README.
package billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.e_2;

import java.util.List;

public interface PurchaseHistoryListener {

    void onResponse(BillingResult billingResult, List<e_2> productDetails);
}
