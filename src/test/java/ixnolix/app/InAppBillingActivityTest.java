/*
 * Tests InAppBillingActivity with Play billing either absent or registered as a service through
 * the package manager shadow. Without billing the screen ends: a trial device simply goes back,
 * and any other status goes to the trial-end screen. With billing, the screen names the product on
 * its activate button and verifies an owned purchase through the checkout request before marking
 * the device active. It also polls check_mac and reopens the access screen once the reply is
 * active. The trial-end screen's message is checked too.
 */
package ixnolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import iptv.app.R;

import util.Prefs;

public class InAppBillingActivityTest extends WithServer {

    private static void registerBillingService() {
        // Registering the billing service component with its BIND intent filter lets a bind to it
        // resolve under Robolectric; without this the screen acts as if billing were missing.
        ComponentName service = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
    }

    @Test
    public void withoutBillingATrialGoesBackAndOthersSeeTheTrialEnd() {
        Prefs.put("deviceStatus", "trial");
        InAppBillingActivity billing = start(InAppBillingActivity.class, null);
        assertTrue(billing.isFinishing());
        // For a trial device the screen just finishes without starting anything.
        assertNull(shadowOf(billing).getNextStartedActivity());
        Prefs.put("deviceStatus", "none");
        assertStarted(start(InAppBillingActivity.class, null), TrialExpiredActivity.class);
    }

    @Test
    public void unpaidShowsTheProductAndActivateEndsInTrialEnd() {
        registerBillingService();
        InAppBillingActivity billing = start(InAppBillingActivity.class, null);
        Button activate = billing.findViewById(R.id.activateButton);
        // The button names the product id; with nothing owned, pressing it ends on the trial-end
        // screen.
        assertEquals("Activate ixnolix_inapp", activate.getText().toString());
        activate.performClick();
        assertStarted(billing, TrialExpiredActivity.class);
    }

    @Test
    public void paidPurchaseIsVerifiedAcknowledgedAndStored() throws Exception {
        registerBillingService();
        replies.put("checkout", "success");
        // A purchase placed in BillingClient.ownedPurchases is expected to be found as already
        // owned when the screen starts.
        BillingClient.ownedPurchases.add(new Purchase("o1", "ixnolix_inapp", "token1", 1000L, 1));
        InAppBillingActivity billing = start(InAppBillingActivity.class, null);
        // The purchase token is sent to checkout; after the success reply the device status
        // becomes active, ackStatus becomes 1 and the access screen opens.
        assertEquals("token1", request("checkout").getRequestUrl().queryParameter("purchaseToken"));
        assertTrue(BillingClient.ownedPurchases.get(0).h());
        assertEquals("active", Prefs.get("deviceStatus"));
        assertEquals("1", Prefs.get("ackStatus"));
        assertStarted(billing, AccessActivity.class);

        // Handling a purchase with an unrecognised token directly ends with consumeFailed set to 1
        // and ackStatus removed.
        billing.handlePurchase(new Purchase("o2", "ixnolix_inapp", "unknown", 1000L, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", Prefs.get("consumeFailed"));
        assertFalse(Prefs.contains("ackStatus"));
    }

    @Test
    public void pollReopensTheGateOnceTheDeviceIsRegistered() {
        registerBillingService();
        replies.put("check_mac", "unregistered");
        InAppBillingActivity billing = start(InAppBillingActivity.class, null);
        // The poll runs on the main looper: five seconds with an unregistered reply start nothing,
        // and after the reply turns active the next five seconds open AccessActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(billing).getNextStartedActivity());
        replies.put("check_mac", "active");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertStarted(billing, AccessActivity.class);
    }

    @Test
    public void trialExpiredScreenShowsItsMessage() {
        TrialExpiredActivity screen = start(TrialExpiredActivity.class, null);
        // The message view is found as the first child of the content root.
        TextView message = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(screen.getString(R.string.trial_expired), message.getText().toString());
    }
}
