/*
 * Gatekeeper launch screen that decides where the app goes next. onCreate works out from stored
 * preferences whether the channel playlist is due for a refresh. onResume then checks Play billing
 * purchases, unless the phone-state prompt is still pending on API 26 to 28. The routing step
 * either opens a screen directly or runs ConfigTask, which posts device info to the server and
 * copies the returned account fields. When a refresh is due, PlaylistUploadTask uploads every
 * fetched playlist, and openNextActivity stores the fields and picks the next screen;
 * needsPlistUpdate is rewritten at each of these stages.
 */
package ixnolix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.firebase.messaging.FirebaseMessaging;

import billing.BillingClientStateListener;
import billing.PurchaseQueryListener;
import billing.PurchaseUpdateListener;
import billing.QueryParams;

import iptv.app.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import permissions.Permission;
import permissions.PermissionChecker;
import permissions.PermissionDismissListener;
import permissions.PermissionRequest;
import permissions.PermissionResultListener;

import tracking.AppServices;

import ixnolix.app.common.App;

import tasks.TaskCompleteListener;
import tasks.TaskResult;

import util.DeviceInfo;
import app.playlist.ErrorLogger;
import app.playlist.HttpClient;
import util.Prefs;
import app.playlist.StreamFetcher;

public class AccessActivity extends Activity {

    private AppServices appComponent;
    private TextView versionStatus;

    private ConfigTask configTask;
    /**
     * Recomputed from whether the "ackStatus" preference exists every time the purchase query
     * answers.
     */
    private boolean ackStatus = false;
    private PlaylistUploadTask uploadTask;
    /**
     * Starts true, set by refreshPlaylistIfDue, then overridden by the server's plistUpdate value
     * and cleared when an upload fails; openNextActivity reads it to set "chListUpdate" and the
     * "plistUpdate" intent extra.
     */
    private boolean needsPlistUpdate = true;
    private boolean hasPhonePermission = false;

    private String plistUpdate;
    private ArrayList<String> playlistUrls, xmlUrls;
    /**
     * Number of playlist URLs; buildPlaylistStream recurses until its index reaches this.
     */
    private int urlCount;

    /**
     * Epoch seconds of the last successful upload, or 0 when unset or unparsable, and 0 forces a
     * refresh.
     */
    private Integer lastPlistTime;

    /**
     * Index three from the end of App.refreshOptions, used whenever "plistRefresh" is missing or
     * not a number; with nine options this is 6, which refreshes after more than 86400 seconds.
     */
    int defaultRefreshLevel = App.refreshOptions.size() - 3;
    int refreshLevel = defaultRefreshLevel;

    private String user, serial, keep;
    private String extUrl, epgUrl, gpToken, vkToken, deviceStatus, newVersion, epgId, macLock, secret, localXml;

    private JSONObject playlistJson;
    private BillingClient billingClient;
    /**
     * Starts as an already-empty stream so buildPlaylistStream can chain every playlist onto it
     * with SequenceInputStream without a null case.
     */
    private InputStream playlistStream = new InputStream() {
        @Override
        public int read() {
            return -1;
        }
    };
    /**
     * Registered on the billing client built in checkPurchases.
     */
    private PurchaseUpdateListener purchaseListener = new PurchaseUpdateListener() {

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            if (billingResult.b() == 0
                    && purchases != null) {
                for (Purchase purchase : purchases) {
                }
            }
        }
    };

    /**
     * Clearing "firstRun" makes the next openMainScreen go through ConfigTask instead of jumping
     * straight to FullscreenActivity; the permission dismiss listener also lands here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Prefs.remove("firstRun");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ErrorLogger.logMessage("onCreate " + getClass().getSimpleName());
        // Relaxing the thread policy lets network and disk work run on the main thread without a
        // StrictMode violation.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        setContentView(R.layout.main);

        appComponent = ((App) getApplication()).getAppServices();

        versionStatus = findViewById(R.id.versionStatus);

        // API 26-28
        Permission permission = Permission.READ_PHONE_STATE;

        // Read once here; onResume relies on this value to decide whether to wait for the
        // permission prompt.
        hasPhonePermission = PermissionChecker.isGranted(this, permission);
        // The stale "phone" marker is removed so onResume keeps waiting until the result listener
        // stores it again.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) && !hasPhonePermission) {

            Prefs.remove("phone");

            PermissionRequest.builder().permission(permission).setRequired(true).setDismissListener(new PermissionDismissListener() {
                @Override
                public void onDismiss(PermissionDismissListener.Event callbackInfo) {
                    // The prompt is required, so dismissing it leaves the screen.
                    onBackPressed();
                }
            }).setResultListener(new PermissionResultListener() {
                @Override
                public void onResult(ArrayList<Permission> grantedPermission, ArrayList<Permission> filteredPermission, ArrayList<Permission> deniedPermission, ArrayList<Permission> noNeedsPermission) {
                    // Stored whatever the granted and denied lists contain, so later resumes go on
                    // to checkPurchases.
                    Prefs.put("phone", "1");
                }
            }).request(this);
        }

        refreshPlaylistIfDue();
    }

    /**
     * Level 0, a missing plist time or a pending "plistUpdate" flag always refresh; levels 2 to 8
     * need more than 1h, 3h, 6h, 12h, 1d, 3d and 7d since lastPlistTime, and any other level, such
     * as 1, never refreshes. Example: level 3 with the last upload 11000 seconds ago gives 11000 >
     * 10800, so a refresh is due.
     */
    private void refreshPlaylistIfDue() {
        loadRefreshInterval();
        loadPlistTime();

        long nowSeconds = System.currentTimeMillis() / 1000;

        boolean refreshNow = refreshLevel == 0
                || lastPlistTime == 0
                || Prefs.contains("plistUpdate");

        if (refreshNow) {
            needsPlistUpdate = true;
        } else if (refreshLevel == 2 && (nowSeconds - lastPlistTime > 3600)) {
            needsPlistUpdate = true;
        } else if (refreshLevel == 3 && (nowSeconds - lastPlistTime > 10800)) {
            needsPlistUpdate = true;
        } else if (refreshLevel == 4 && (nowSeconds - lastPlistTime > 21600)) {
            needsPlistUpdate = true;
        } else if (refreshLevel == 5 && (nowSeconds - lastPlistTime > 43200)) {
            needsPlistUpdate = true;
        } else if (refreshLevel == 6 && (nowSeconds - lastPlistTime > 86400)) {
            needsPlistUpdate = true;
        } else if (refreshLevel == 7 && (nowSeconds - lastPlistTime > 259200)) {
            needsPlistUpdate = true;
        } else if (refreshLevel == 8 && (nowSeconds - lastPlistTime > 604800)) {
            needsPlistUpdate = true;
        } else {
            needsPlistUpdate = false;
        }

        // Removing "firstRun" forces openMainScreen down the ConfigTask path, where the refresh
        // actually happens.
        if (needsPlistUpdate) {
            Prefs.remove("firstRun");
        }

        // The server-requested flag is consumed after one check.
        Prefs.remove("plistUpdate");
    }

    private void loadPlistTime() {
        if (Prefs.contains("plistTime")) {
            try {
                lastPlistTime = Integer.parseInt(Prefs.get("plistTime"));
            } catch (NumberFormatException e) {
                lastPlistTime = 0;
            }
        } else {
            lastPlistTime = 0;
        }
    }

    /**
     * Runs on PlaylistUploadTask's background thread and recurses once per URL, from index 0 to
     * urlCount. A URL also listed in xmlUrls is fetched as "xml" unless localXml is "0"; every
     * other URL is fetched as "plist". Example: URLs [A, B], xmlUrls [B], localXml "1" fetch A as
     * plist and B as xml. The body posted is the params JSON, then a marker plus A, then a marker
     * plus B.
     */
    private void buildPlaylistStream(int i) {
        if (i < urlCount) {
            String method = xmlUrls.contains(playlistUrls.get(i)) && !localXml.equals("0")
                    ? "xml"
                    : "plist";

            InputStream stream = StreamFetcher.fetchStream(playlistUrls.get(i), method);

            // A failed fetch becomes a text entry naming the 1-based playlist number, so the
            // upload still has one section per URL.
            if (stream == null) {
                stream = new ByteArrayInputStream(("group,URL Nr. " + (i + 1) + " Error!\n" +
                        "ext,Check playlist Nr. " + (i + 1) + " URL!," + "Check_your_playlist_URL").getBytes());
            }

            // The marker line separates playlists inside the single combined body.
            SequenceInputStream markedStream = new SequenceInputStream(new ByteArrayInputStream("\n#EXTPLIST\n".getBytes()), stream);
            // Appending on the right keeps the URL order.
            playlistStream = new SequenceInputStream(playlistStream, markedStream);
            buildPlaylistStream(i + 1);
        } else {
            ErrorLogger.logMessage("Server upload...");

            JSONArray jsonArray = new JSONArray();

            for (int j = 0; j < playlistUrls.size(); j++) {
                jsonArray.put(playlistUrls.get(j));
            }

            JSONObject params = new JSONObject();

            try {
                params.put("user", user);
                params.put("serial", serial);
                params.put("keep", keep);
                params.put("method", "file");
                params.put("urls", jsonArray);
            } catch (JSONException e) {
                ErrorLogger.logError(e);
            }

            // Prepended last so the JSON request fields come before all playlist data.
            playlistStream = new SequenceInputStream(new ByteArrayInputStream(params.toString().getBytes()), playlistStream);

            boolean uploaded = StreamFetcher.postStream("https://api.service.example/scripts/process_upload_blob.php", playlistStream);
            // Success restarts the refresh timer. Failure sets keep to "2" with needsPlistUpdate
            // false, so openNextActivity stores privateList "2" and removes "chListUpdate".
            if (uploaded) {
                savePlistTime();
            } else {
                keep = "2";
                needsPlistUpdate = false;
            }
        }
    }

    /**
     * Targets the store's billing bind action, limited to the store package, so
     * isBillingServiceAvailable only matches that service.
     */
    private static Intent billingServiceIntent() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        return intent;
    }

    /**
     * Mirrors loadPlistTime, falling back to defaultRefreshLevel instead of 0.
     */
    private void loadRefreshInterval() {
        if (Prefs.contains("plistRefresh")) {
            try {
                refreshLevel = Integer.parseInt(Prefs.get("plistRefresh"));
            } catch (NumberFormatException e) {
                refreshLevel = defaultRefreshLevel;
            }
        } else {
            refreshLevel = defaultRefreshLevel;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ErrorLogger.logMessage("onDestroy " + getClass().getSimpleName());
        // Cancelling with interruption keeps the tasks' follow-up navigation from running after
        // the screen is gone.
        if (configTask != null) {
            configTask.cancel(true);
        }
        if (uploadTask != null) {
            uploadTask.cancel(true);
        }
        if (billingClient != null && billingClient.c()) {
            billingClient.b();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards to the permission library so the dismiss and result listeners set in onCreate
        // fire.
        PermissionRequest.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        ErrorLogger.logMessage("onResume " + getClass().getSimpleName());

        hideSystemUi();

        // API 26-28
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) && !hasPhonePermission && !Prefs.contains("phone")) {
            // do nothing here... user needs permission to continue
        } else {
            checkPurchases();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ErrorLogger.logMessage("onStart " + getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        ErrorLogger.logMessage("onStop " + getClass().getSimpleName());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Sticky immersive mode hides the status and navigation bars; it is reapplied on every resume.
     */
    public void hideSystemUi() {
        final int visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(visibility);
    }

    /**
     * Without a resolvable billing service the purchase check is skipped and routing starts at
     * once. Otherwise the client connects, queryInAppPurchases runs only when setup returns result
     * 0, and a disconnect falls back to openMainScreen.
     */
    public void checkPurchases() {
        if (!isBillingServiceAvailable(this)) {
            openMainScreen();
        } else {
            billingClient = BillingClient.newBuilder(this)
                    .setListener(purchaseListener)
                    .b()
                    .a();

            billingClient.startConnection(new BillingClientStateListener() {

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.b() == 0) {
                        queryInAppPurchases();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    openMainScreen();
                }
            });
        }
    }

    /**
     * Routing depends on the purchase list and stored preferences. With purchases and no
     * "ackStatus", it marks "ackUser" and opens the main screen when no "myUzer" is stored, and
     * opens billing otherwise. With "ackStatus", it opens the main screen for purchases passing
     * h(). No purchases plus "ackStatus" opens billing; every other case opens the main screen.
     */
    public void queryInAppPurchases() {

        billingClient.queryPurchasesAsync(QueryParams.newBuilder().setProductType("inapp").build(), new PurchaseQueryListener() {

            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                deviceStatus = Prefs.get("deviceStatus");
                ackStatus = Prefs.contains("ackStatus");
                if (billingResult.b() == 0
                        && purchases.size() > 0) {
                    for (Purchase purchase : purchases) {
                        if (!ackStatus) {
                            if (!Prefs.contains("myUzer")) {
                                // "ackUser" later makes openNextActivity send this user to
                                // InAppBillingActivity after the config call.
                                Prefs.put("ackUser", "1");
                                openMainScreen();
                            } else {
                                openBillingActivity();
                            }
                        } else {
                            if (purchase.h()) {
                                if (deviceStatus.equals("trial")) {
                                    Prefs.put("ackUser", "1");
                                }
                                openMainScreen();
                            }
                        }
                    }
                } else if (ackStatus && purchases.size() == 0) {
                    openBillingActivity();
                } else {
                    openMainScreen();
                }
            }
        });
    }

    /**
     * finish() keeps Back from returning to this gate screen.
     */
    public void openBillingActivity() {
        Intent intent = new Intent(AccessActivity.this, InAppBillingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * A null or empty match list counts as unavailable.
     */
    private static boolean isBillingServiceAvailable(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent billingServiceIntent = billingServiceIntent();
        List<ResolveInfo> list = packageManager.queryIntentServices(billingServiceIntent, 0);
        return list != null && list.size() > 0;
    }

    /**
     * The banner hides for "0", shows generic text for "1", and appends any other value as the
     * version; runOnUiThread keeps the view change on the UI thread whichever thread calls this.
     */
    public void openMainScreen() {
        if (Prefs.contains("newVersion")) {
            final String version = Prefs.get("newVersion");
            if (!version.equals("0")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        versionStatus.setVisibility(View.VISIBLE);
                        if (!version.equals("1")) {
                            versionStatus.setText(getResources().getString(R.string.updated_version) + version + " is available");
                        } else {
                            versionStatus.setText(getResources().getString(R.string.updated_version) + " is available");
                        }
                    }
                });
            }
        }

        // Non-DPAD devices go straight to MyListActivity. On DPAD devices, "consumeFailed" opens
        // billing, a missing "firstRun" runs ConfigTask, and anything else opens
        // FullscreenActivity.
        if (getResources().getConfiguration().navigation != Configuration.NAVIGATION_DPAD) {

            Intent intent = new Intent(AccessActivity.this, MyListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

        } else {

            if (Prefs.contains("consumeFailed")) {

                Intent intent = new Intent(AccessActivity.this, InAppBillingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

            } else {

                if (!Prefs.contains("firstRun")) {

                    if (!Prefs.contains("fcmToken")) {
                        // A fallback string is stored when the token fetch fails, and ConfigTask
                        // runs in both outcomes.
                        FirebaseMessaging.getInstance().getToken().addCompleteListener(new TaskCompleteListener<String>() {
                            @Override
                            public void onComplete(TaskResult<String> task) {
                                if (!task.isSuccessful()) {
                                    Prefs.put("fcmToken", getResources().getString(R.string.no_serviceid));
                                    AccessActivity.this.configTask = new ConfigTask();
                                    AccessActivity.this.configTask.execute();
                                } else {
                                    Prefs.put("fcmToken", task.getResult());
                                    AccessActivity.this.configTask = new ConfigTask();
                                    AccessActivity.this.configTask.execute();
                                }
                            }
                        });
                    } else {
                        this.configTask = new ConfigTask();
                        this.configTask.execute();
                    }

                } else {
                    startActivity(new Intent(AccessActivity.this, FullscreenActivity.class));
                }

            }

        }

        // Set after every call, so later calls skip ConfigTask unless refreshPlaylistIfDue or
        // onBackPressed removes it.
        Prefs.put("firstRun", "on");
    }

    /**
     * Runs on ConfigTask's background thread, posting the device JSON with the app version.
     * optString yields empty strings for missing keys, so the equals checks below do not meet
     * null. Server plistUpdate "0" cancels a refresh, "2" forces one, and other values keep the
     * local decision.
     */
    private void applyConfig(JSONObject d) {
        String response = HttpClient.postForm("https://api.service.example/common/go_android_local.php?ver=" + App.version, d);
        JSONObject json = HttpClient.parseJsonObject(response);

        if (json != null) {
            user = json.optString("user");
            serial = json.optString("serial");
            keep = json.optString("private");
            extUrl = json.optString("extUrl");
            epgUrl = json.optString("epgUrl");
            gpToken = json.optString("gpToken");
            vkToken = json.optString("vkToken");
            deviceStatus = json.optString("status");
            newVersion = json.optString("newVersion");
            epgId = json.optString("epgId");
            macLock = json.optString("macLock");
            secret = json.optString("secret");
            localXml = json.optString("localXml");
            plistUpdate = json.optString("plistUpdate");

            if (plistUpdate.equals("0")) {
                needsPlistUpdate = false;
            } else if (plistUpdate.equals("2")) {
                needsPlistUpdate = true;
            }

            if (!macLock.equals("0")) {
                Prefs.put("macIsLocked", "1");
            } else {
                Prefs.remove("macIsLocked");
            }

            // From API 30 on, the device JSON's "mac" value is stored as "uuid".
            if (App.apiLevel >= Build.VERSION_CODES.R) {
                Prefs.put("uuid", d.optString("mac"));
            }

            if (!needsPlistUpdate) {
                openNextActivity();
            } else {
                // An upload needs playlist URLs and a user name without "default". Otherwise a
                // forced update still records the plist time, so the local timer restarts.
                if (!extUrl.isEmpty() && !user.contains("default")) {

                    playlistUrls = HttpClient.parseStringArray(extUrl);
                    xmlUrls = HttpClient.parseStringArray(epgUrl);
                    urlCount = playlistUrls.size();
                    playlistJson = new JSONObject();

                    // The task calls openNextActivity itself when the upload finishes.
                    this.uploadTask = new PlaylistUploadTask();
                    this.uploadTask.execute();
                } else {
                    if (plistUpdate.equals("2")) {
                        savePlistTime();
                    }

                    openNextActivity();
                }

            }
        } else {

            // A null parse result, from a failed request or unreadable reply, ends here instead of
            // navigating onward.
            showConnectionError();

            if (this.configTask != null) {
                this.configTask.cancel(true);
            }

        }
    }

    /**
     * Without cached "chData", it resets to group 0, channel 1 and opens NoListActivity; otherwise
     * it clears "chListUpdate" and opens the player with the cached data.
     */
    private void showConnectionError() {
        // we're not getting anything from Server...
        ErrorLogger.logMessage("Connection Failed!");
        if (!Prefs.contains("chData")) {
            Prefs.put("currentGroup", "0");
            Prefs.put("currentChannel", "1");
            Intent intent = new Intent(AccessActivity.this, NoListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            Prefs.remove("chListUpdate");
            startActivity(new Intent(AccessActivity.this, FullscreenActivity.class));
        }
    }

    /**
     * Persists the server fields, then maps keep: "1" is a private list with no update flag, "2"
     * is private with "chListUpdate" only when a refresh is due, and anything else clears both.
     * extUrl is stored or cleared only on a forced update.
     */
    private void openNextActivity() {
        Prefs.put("myUzer", user);
        Prefs.put("gpToken", gpToken);
        Prefs.put("vkToken", vkToken);
        Prefs.put("deviceStatus", deviceStatus);
        Prefs.put("newVersion", newVersion);
        Prefs.put("epgId", epgId);
        Prefs.put("secret", secret);

        if (keep.equals("1")) {
            Prefs.put("privateList", "1");
            Prefs.remove("chListUpdate");
        } else if (keep.equals("2")) {
            Prefs.put("privateList", "2");
            if (needsPlistUpdate) {
                Prefs.put("chListUpdate", "1");
            } else {
                Prefs.remove("chListUpdate");
            }
        } else {
            Prefs.remove("privateList");
            Prefs.remove("chListUpdate");
        }

        if (plistUpdate.equals("2")) {
            if (!extUrl.isEmpty()) {
                Prefs.put("extUrl", extUrl);
            } else {
                Prefs.remove("extUrl");
            }
        }

        // "ackUser" is one-shot: removed here as it sends the user to billing.
        if (user.equals("default") || Prefs.contains("ackUser")) {

            Prefs.remove("ackUser");

            Intent intent = new Intent(AccessActivity.this, InAppBillingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

        } else if (user.equals("default-apk")) {

            Intent intent = new Intent(AccessActivity.this, TrialExpiredActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

        } else {
            Intent intent = new Intent(AccessActivity.this, FullscreenActivity.class);
            // The extra tells the player a new playlist was just uploaded.
            if (needsPlistUpdate) {
                intent.putExtra("plistUpdate", true);
            }
            startActivity(intent);
        }
    }

    private void savePlistTime() {
        Prefs.put("plistTime", String.valueOf(System.currentTimeMillis() / 1000));
    }

    /**
     * doInBackground does the network config call, which may already start the next screen or the
     * upload task. onPostExecute then updates the banner from the fresh newVersion, hiding it and
     * clearing the stored value when the value is null or "0".
     */
    private class ConfigTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... params) {
            JSONObject deviceJson = DeviceInfo.getInfo();
            applyConfig(deviceJson);
            return "done!";
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (AccessActivity.this.newVersion != null && !AccessActivity.this.newVersion.equals("0")) {
                versionStatus.setVisibility(View.VISIBLE);
                if (!newVersion.equals("1")) {
                    versionStatus.setText(getResources().getString(R.string.updated_version) + newVersion + " is available");
                } else {
                    versionStatus.setText(getResources().getString(R.string.updated_version) + " is available");
                }
            } else {
                versionStatus.setVisibility(View.INVISIBLE);
                Prefs.remove("newVersion");
            }
        }
    }

    /**
     * Uploads in the background, and only then calls openNextActivity on the UI thread, so keep
     * and needsPlistUpdate changes from a failed upload are seen.
     */
    private class PlaylistUploadTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... params) {
            buildPlaylistStream(0);
            return "done!";
        }

        @Override
        protected void onCancelled(String result) {
            super.onCancelled(result);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            openNextActivity();
        }
    }
}
