/*
 * Lets the user buy the in-app product `productId` and turns a server-verified purchase into an
 * activated device. `onCreate` reads the MAC and locale country, then `connectBilling` checks that
 * the billing service can be bound, connects, and `queryPurchases` asks for owned "inapp"
 * purchases. Each owned purchase goes through `handlePurchase` to `PurchaseVerifyTask` and
 * acknowledgement. With none, `billingClient.f` is asked about `productId`, and a returned item is
 * wired to the Activate button, which calls `activate`. From `onResume` to `onStop`, a five-second
 * poll asks the server whether this MAC is registered and leaves for `AccessActivity` once it is.
 * A lost connection, a failed lookup or a missing service outside the trial leads to
 * `TrialExpiredActivity`.
 */
package ixnolix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f_2;
import com.google.firebase.analytics.FirebaseAnalytics;

import billing.AckListener;
import billing.AckParams;
import billing.BillingClientStateListener;
import billing.PurchaseHistoryListener;
import billing.PurchaseQueryListener;
import billing.PurchaseUpdateListener;
import billing.QueryParams;

import iptv.app.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import ixnolix.app.common.App;

import tracking.AppServices;
import tracking.TrackerParamsBuilder;

import util.DeviceInfo;
import app.playlist.ErrorLogger;
import app.playlist.HttpClient;
import util.Prefs;

import com.google.common.collect.ImmutableList;

public class InAppBillingActivity extends Activity {
    private AppServices tracker;
    private FirebaseAnalytics analytics;
    private Button activateButton;
    private TextView activationText;
    private TextView macText;
    private String mac;
    private String country;
    private boolean checkDone = false;
    /**
     * Set as soon as `queryPurchases` starts, so `CheckMacTask` only reconnects billing while no
     * purchase query has been made yet.
     */
    private boolean inventoryQueried = false;
    private BillingClient billingClient;
    /**
     * The one product id sent to `billingClient.f` when no owned purchase comes back.
     */
    private final String productId = "ixnolix_inapp";
    /**
     * Item taken from the `billingClient.f` response; `activate()` reads it and is only attached
     * to the button after it has been set.
     */
    private e_2 purchase;
    private String[] responseMessages = {
        "Success",                                //0
        "Purchase canceled",                      //1
        "Network connection is down",             //2
        "Billing API version is not supported for the type requested",  //3
        "Item is not available for purchase",     //4
        "Invalid arguments provided",             //5
        "Fatal error",                            //6
        "Item is already owned",                  //7
        "Item is not owned"                       //8
    };

    private Handler unusedHandler = new Handler();
    private Handler pollHandler = new Handler();
    /**
     * Starts a `CheckMacTask`, then re-arms itself every 5000 ms; `onResume` schedules the first
     * run and `onStop` removes it.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            checkMacTask = new ixnolix.app.InAppBillingActivity.CheckMacTask().execute();
            pollHandler.postDelayed(this, 5000);
        }
    };
    private AsyncTask checkMacTask;
    private AsyncTask purchaseVerifyTask;
    private AsyncTask deactivateTask;

     /*  ------------- interactions ------------- */

    public void activate() {
        // Builds a one-element parameter list around the stored `purchase` item; the
        // `queryPurchases` callback is the only place that sets it and hooks this method to the
        // button.
        ImmutableList<c_2.b_2> pt = ImmutableList.of(c_2.b_2.a()
                        .b(purchase)
                        .a()
        );
        c_2 bp = c_2.a()
                .b(pt)
                .a();
        // A nonzero `b()` on the returned result sends the user to the trial-expired screen
        // instead of staying here.
        BillingResult res = billingClient.d(this, bp);
        if (res.b()!=0) openTrialExpired();
    }

    public void deactivate() {
        // The reply only matters for clearing `ackStatus`, which `DeactivateTask` does itself in
        // `onPostExecute`.
        deactivateTask = new ixnolix.app.InAppBillingActivity.DeactivateTask().execute();
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
        ErrorLogger.logMessage("onBackPressed "+this.getClass().getSimpleName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ErrorLogger.logMessage("onCreate "+this.getClass().getSimpleName());
        setContentView(R.layout.iab);
        // `onStart` runs after `onCreate` and uses `tracker`, so it has to be assigned here.
        tracker = ((App) getApplication()).getAppServices();
        analytics = FirebaseAnalytics.getInstance(this);
        activationText = findViewById(R.id.activationText);
        macText = findViewById(R.id.macAddress);
        activateButton = findViewById(R.id.activateButton);
        activateButton.requestFocus();
        // Must come before any verify or deactivate task, since those send the `mac` and `country`
        // fields filled here.
        loadDeviceInfo();
        connectBilling();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ErrorLogger.logMessage("onDestroy "+this.getClass().getSimpleName());
        // The connection is ended only when a client was built, which needs the billing service to
        // exist, and `c()` returns true.
        if (billingClient!=null && billingClient.c()) {
            billingClient.b();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        ErrorLogger.logMessage("onRestart "+this.getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();
        ErrorLogger.logMessage("onResume "+this.getClass().getSimpleName());
        hideSystemUi();
        // First poll five seconds after resuming; the runnable schedules the rest.
        pollHandler.postDelayed(pollRunnable, 5000);
    }

    @Override
    public void onStart() {
        super.onStart();
        ErrorLogger.logMessage("onStart "+this.getClass().getSimpleName());
        tracker.setScreenName("Google IAP");
        tracker.send(new TrackerParamsBuilder()
                .build());
    }

    @Override
    public void onStop() {
        super.onStop();
        ErrorLogger.logMessage("onStop "+this.getClass().getSimpleName());
        // Drops `firstRun` whenever the screen leaves view, as `openAccessAndFinish` also does.
        Prefs.remove("firstRun");
         // Stops the registration poll while hidden; `onResume` starts it again.
         pollHandler.removeCallbacks(pollRunnable);
    }

    /* ------------- features ------------- */

    public void loadDeviceInfo() {
        // `optString` gives an empty string when `DeviceInfo` has no `mac` entry, so `mac` is not
        // null here.
        mac = DeviceInfo.getInfo().optString("mac");
        // `getCountry` returns the locale's region code, or an empty string when the locale has
        // none.
        country = getResources().getConfiguration().locale.getCountry();
        macText.setText(mac);
    }

    public void hideSystemUi(){
        View decor = this.getWindow().getDecorView();
        decor.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            |View.SYSTEM_UI_FLAG_FULLSCREEN
            |View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    public void connectBilling() {
        // Without a bindable billing service, a device on "trial" only toasts and goes back, while
        // any other status ends at the trial-expired screen.
        if (!isBillingServiceAvailable(this)) {
            if (Prefs.getString("deviceStatus").equals("trial")) {
                showToast("In-app billing service is unavailable");
                this.onBackPressed();
            } else {
                openTrialExpired();
            }
        } else {
            // `purchaseListener` is registered on the builder, so purchase updates the client
            // reports arrive in `onPurchasesUpdated`.
            billingClient = BillingClient.newBuilder(this)
                            .setListener(purchaseListener)
                            .b()
                            .a();
            billingClient.startConnection(
                new BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                        // A dropped connection is handled like missing billing and leaves for the
                        // trial-expired screen.
                        openTrialExpired();
                    }
                    @Override
                    public void onBillingSetupFinished(BillingResult res) {
                        // Only a zero `b()` goes on to query purchases; any other setup result
                        // leaves the screen as it is, with only the poll still running.
                        if (res.b() == 0) {
                            queryPurchases();
                        }
                    }
                }
            );
        }
    }

    public void queryPurchases() {
        // Set before the asynchronous query, so a `CheckMacTask` reply arriving meanwhile won't
        // call `connectBilling` again.
        inventoryQueried = true;
        billingClient.queryPurchasesAsync(
            QueryParams.newBuilder()
                    .setProductType("inapp")
                    .build(),
            new PurchaseQueryListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult result, List<Purchase> list) {
                    // A nonzero `b()` or an empty list, e.g. size 0, falls back to asking
                    // `billingClient.f` about `productId`; otherwise every owned purchase is
                    // handled.
                    if (result.b() != 0 || list.size() < 1) {
                        //empty history
                        ImmutableList<f_2.b_2> pt = ImmutableList.of(f_2.b_2.a()
                                .b(productId)
                                .c("inapp")
                                .a()
                        );
                        f_2 params = f_2.a()
                                .b(pt)
                                .a();
                        billingClient.f(params, new PurchaseHistoryListener() {
                            @Override
                            public void onResponse(BillingResult result, List<e_2> list) {
                                // Nothing returned, or a nonzero `b()`, ends at the trial-expired
                                // screen, posted to the UI thread like the label change below.
                                if (result.b() != 0 || list.size() < 1) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            openTrialExpired();
                                        }
                                    });
                                } else {
                                    // `ackStatus` is stored after a successful acknowledgement, so
                                    // finding it here asks the server to deactivate;
                                    // `DeactivateTask` removes it locally only on an "OK" reply.
                                    if (Prefs.contains("ackStatus")) {
                                        deactivate();
                                    }
                                    // Each item overwrites `purchase` and the button label, so
                                    // with several items the last one is what `activate()` uses.
                                    for (int i = 0; i < list.size(); i++) {
                                        purchase = list.get(i);
                                        // `requireNonNull` throws when `a()` on the item is null,
                                        // rather than labelling the button "Activate null".
                                        final String productName = Objects.requireNonNull(purchase.a()).a();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                activateButton.setText("Activate "+productName);
                                            }
                                        });
                                        activateButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                activate();
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    } else {
                        for (Purchase p : list) {
                            handlePurchase(p);
                        }
                    }
                }
            }
        );
    }

    public void handlePurchase(Purchase p) {
        // A `d()` of 1 is sent for server verification. A `d()` of 2 asks the user to come back
        // and turns the button into a restart into `AccessActivity`. Other values are ignored.
        if (p.d() == 1) {
            purchaseVerifyTask = new ixnolix.app.InAppBillingActivity.PurchaseVerifyTask().execute(p);
        } else if (p.d() == 2) {
            showToast("Please return after completing purchase!");
            activateButton.setText("Restart");
            activateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAccessAndFinish();
                }
            });
        }
    }

    private PurchaseUpdateListener purchaseListener = new PurchaseUpdateListener() {
        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> list) {
            // Zero with a list hands every purchase to `handlePurchase`, and 1 is ignored. Any
            // other code is shown as a number, e.g. "Billing Error: 6". A zero code with a null
            // list also falls to the last branch and shows "Billing Error: 0".
            if (result.b() == 0 && list!=null) {
                for (Purchase p : list) handlePurchase(p);
            } else if (result.b() == 1) {
                // Handle an error caused by a user cancelling the purchase flow.
            } else {
                // Handle any other error codes.
                showToast("Billing Error: " + result.b());
            }
        }
    };

    static private Intent billingServiceIntent() {
        // The bind intent is pinned to the `com.android.vending` package, so only a service in
        // that package can resolve it.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        return intent;
    }

    static private boolean isBillingServiceAvailable(Context context) {
        // Flags 0 applies no filtering; one resolved service is enough to count as available, and
        // a null list counts as none.
        List<ResolveInfo> list = context.getPackageManager().queryIntentServices(billingServiceIntent(), 0);
        return list != null && list.size() > 0;
    }

    private void openAccessAndFinish() {
        Prefs.remove("firstRun");
        Intent access = new Intent(this, AccessActivity.class);
        startActivity(access);
        // `finishAffinity` also closes the screens below this one in the task, so back cannot
        // return to billing.
        this.finishAffinity();
    }

    private void openTrialExpired() {
        // The same toast text appears for every caller, whether the cause was a missing service, a
        // lost connection or a failed lookup.
        this.showToast("In-app billing service is unavailable");
        Intent trial = new Intent(this, TrialExpiredActivity.class);
        startActivity(trial);
        this.finish();
    }

    private void showToast(String message) {
        CharSequence text = message;
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(this, text, duration);
        toast.show();
    }

    /*  ------------- async-request ------------- */

    private class PurchaseVerifyTask extends AsyncTask<Purchase, Integer, Map<String, Object>> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Map<String, Object> doInBackground(Purchase... params) {
            // Only the first argument is read; `handlePurchase` always passes exactly one
            // purchase.
            Purchase p = params[0];
            String purchaseToken = p.f();
            String myToken = Prefs.getString("fcmToken");
            JSONObject paramJSON = new JSONObject();
            try {
                paramJSON.put("purchaseTime", p.e());
                // Only the first product id of the purchase is sent.
                paramJSON.put("productId", p.c().get(0));
                paramJSON.put("orderId", p.a());
                paramJSON.put("purchaseToken", purchaseToken);
                paramJSON.put("gpToken", Prefs.getString("gpToken"));
                paramJSON.put("fcmToken", myToken);
                paramJSON.put("mac", mac);
                paramJSON.put("country", country);
                paramJSON.put("build", 304);
            } catch (JSONException e) {
                // A JSON error is only logged, and the request still goes out with the fields put
                // so far.
                ErrorLogger.logError(e);
            }
            String url = "https://service.example/billing/android/checkout.php";
            // The trimmed reply travels with the purchase in the map to `onPostExecute`, which
            // runs on the UI thread.
            String headers = HttpClient.postForm(url, paramJSON).trim();
            Map<String, Object> map = new HashMap<>();
            map.put("response", headers);
            map.put("purchase", p);
            return map;
        }

        @Override
        protected void onPostExecute(Map<String, Object> map) {
            super.onPostExecute(map);
            String response = (String) map.get("response");
            Purchase p = (Purchase) map.get("purchase");
            // Matching is by substring and ignores case. "Success" leads to acknowledgement, while
            // any reply containing "restarting", e.g. "success, restarting", does nothing at all.
            if (response.toLowerCase().contains("success") && !response.toLowerCase().contains("restarting")) {
                AckParams ap = AckParams.newBuilder()
                        .setPurchaseToken(p.f())
                        .build();
                AckListener ackListener = new AckListener() {
                    @Override
                    public void onAcknowledged(BillingResult result) {
                        // Either way the user moves on to `AccessActivity`. Only a zero `b()`
                        // marks the device active and stores `ackStatus`; otherwise
                        // `consumeFailed` records the failed acknowledgement.
                        if (result.b() == 0) {
                            Prefs.putString("deviceStatus", "active");
                            Prefs.putString("ackStatus", "1");
                            Prefs.remove("consumeFailed");
                        } else {
                            Prefs.remove("ackStatus");
                            Prefs.putString("consumeFailed", "1");
                        }
                        openAccessAndFinish();
                    }
                };
                billingClient.a(ap, ackListener);
            } else if (!response.toLowerCase().contains("restarting")) {
                showToast(response);
            }
        }
    }

    private class DeactivateTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            String myToken = Prefs.getString("fcmToken");
            // Sends the same identifying fields as `PurchaseVerifyTask`, without any purchase
            // data.
            JSONObject paramJSON = new JSONObject();
            try {
                paramJSON.put("gpToken", Prefs.getString("gpToken"));
                paramJSON.put("fcmToken", myToken);
                paramJSON.put("mac", mac);
                paramJSON.put("country", country);
                paramJSON.put("build", 304);
            } catch (JSONException e) {
                ErrorLogger.logError(e);
            }
            String url = "https://service.example/billing/android/deactivate.php";
            return HttpClient.postForm(url, paramJSON)
                .trim();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Only an exact "OK" after trimming clears `ackStatus`. Any other reply leaves it, so
            // the next lookup that finds no owned purchase deactivates again.
            if (result.equals("OK")) {
                Prefs.remove("ackStatus");
            }
        }
    }

    private class CheckMacTask extends AsyncTask<Void, Integer, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            // Re-reads the MAC on every poll and stores it in the shared field the other tasks
            // send.
            mac = DeviceInfo.getInfo().optString("mac");
            String user = Prefs.getString("myUzer");
            JSONObject paramJSON = new JSONObject();
            try {
                paramJSON.put("mac", mac);
                paramJSON.put("user", user);
                paramJSON.put("secret", Prefs.getString("secret"));
                paramJSON.put("build", 304);
            } catch (JSONException e) {
                ErrorLogger.logError(e);
            }
            String url = "https://service.example/billing/android/check_mac.php";
            return HttpClient.postForm(url, paramJSON)
                .trim();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Any reply other than "unregistered" counts as registered and leaves for
            // `AccessActivity`. While unregistered, billing is reconnected only if no purchase
            // query has started.
            if (!result.equals("unregistered")) {
                openAccessAndFinish();
            } else {
                if (!inventoryQueried) connectBilling();
            }
        }
    }
}
