/*
 * A status screen that reports device state kept in `Prefs` and offers ways to move on. `onCreate`
 * reads `deviceStatus`, `newVersion`, `macIsLocked` and the `nolist` intent extra to decide which
 * labels and buttons appear. It wires buttons to `startUpdate`, `openAccess`, `LockMacTask` and
 * `InAppBillingActivity`. While resumed, a five-second poll runs `CheckPlaylistTask` and opens
 * `AccessActivity` once the server answers "1". `finishAll`, set when the screen opened without
 * `nolist`, decides whether leaving closes only this screen or the screens below it too.
 */
package ixnolix.app;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import iptv.app.R;

import org.json.JSONException;
import org.json.JSONObject;

import ixnolix.app.common.App;

import util.DeviceInfo;
import app.playlist.ErrorLogger;
import app.playlist.HttpClient;
import util.Prefs;

public class NoListActivity extends Activity {

    private final int stateNone = 0;
    private final int stateActive = 1;
    private Button unlockButton;
    private Button updateButton;
    private Button restartButton;
    /**
     * Fixed pin sent with every unlock request.
     */
    private String pin = "0000";
    private String mode = "scroll";
    /**
     * True when started without the `nolist` extra; `openAccess` then uses `finishAffinity`
     * instead of closing only this screen.
     */
    private Boolean finishAll = false;
    private Button activateButton;
    private TextView deviceStatusText;
    private TextView playlistStatusText;
    private TextView versionStatusText;
    private TextView macText;
    /**
     * Read once in `onCreate` for `LockMacTask`; `CheckPlaylistTask` reads its values from `Prefs`
     * on every run instead.
     */
    private String userName;
    private String secretKey;
    private Handler handler = new Handler();
    private Handler pollHandler = new Handler();
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // A check still waiting for its answer is left to finish instead of queueing another.
            if (checkPlaylistTask == null || checkPlaylistTask.getStatus() == AsyncTask.Status.FINISHED)
                checkPlaylistTask = new CheckPlaylistTask().execute();
            // Reschedules whether or not a new check started, so polling goes on every 5000 ms
            // until `onStop` or `onDestroy` removes it.
            pollHandler.postDelayed(this, 5000);
        }
    };
    private AsyncTask checkPlaylistTask;
    private AsyncTask unlockTask;
    private Toast toast;
    private TextView macIdText;

     /*  ------------- interactions ------------- */

    /**
     * Downloads the version the service announces (Prefs "newVersion") through the system
     * DownloadManager, whose finished-download notification opens the installer. Below API 29,
     * without the storage permission, it is asked for first; a grant comes back with install true.
     */
    private void startUpdate(Boolean install) {
        if (!install && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("https://scr.service.example/common/scripts/get_apk.php?ver=" + Prefs.getString("newVersion")))
                .setTitle(getString(R.string.app_name) + " " + Prefs.getString("newVersion"))
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
        showMessage("Downloading update...");
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nolist);
        // `firstRun` is dropped as soon as this screen opens, as `InAppBillingActivity` does when
        // it leaves.
        Prefs.remove("firstRun");
        versionStatusText = findViewById(R.id.versionStatus);
        macText = findViewById(R.id.macAddress);
        deviceStatusText = findViewById(R.id.deviceStatus);
        playlistStatusText = findViewById(R.id.plistStatus);
        macIdText = findViewById(R.id.macIdText);
        updateButton = findViewById(R.id.updateButton);
        restartButton = findViewById(R.id.restartButton);
        unlockButton = findViewById(R.id.unlockButton);
        activateButton = findViewById(R.id.activateButton);
        macIdText.setText(getString(R.string.id_your_playlist));
        unlockButton.setText(getString(R.string.unlock_id));
        restartButton.requestFocus();

        updateButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startUpdate(false);
                }
            }
        );
        restartButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Prefs.putString("plistUpdate", "1");
                    openAccess();
                }
            }
        );
        unlockButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A still-running unlock request is cancelled, so only the newest press
                    // reports its result.
                    if (unlockTask != null) unlockTask.cancel(true);
                    unlockTask = new LockMacTask().execute();
                }
            }
        );
        activateButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openInAppBilling();
                }
            }
        );

        String mac = DeviceInfo.getInfo().optString("mac");
        macText.setText(mac);
        // "active" and "trial" each get their own label and a tint multiplied into the label's
        // background, and trial also shows the activate button. Any other status, or none stored,
        // hides the label.
        if (Prefs.contains("deviceStatus")) {
            if (Prefs.getString("deviceStatus").equals("active")) {
                deviceStatusText.setText(R.string.tv_activated);
                deviceStatusText.getBackground().setColorFilter(0xff315600, PorterDuff.Mode.MULTIPLY);
            } else if (Prefs.getString("deviceStatus").equals("trial")) {
                deviceStatusText.setText(R.string.trial_period);
                deviceStatusText.getBackground().setColorFilter(0xffc49014, PorterDuff.Mode.MULTIPLY);
                activateButton.setVisibility(View.VISIBLE);
            } else {
                deviceStatusText.setVisibility(View.GONE);
            }
        } else {
            deviceStatusText.setVisibility(View.GONE);
        }

        // A `newVersion` of "0" shows nothing and "1" shows the text without a number. Any other
        // value is placed into it, e.g. "5" gives the `updated_version` text followed by "5 is
        // available".
        if (Prefs.contains("newVersion")) {
            String newVersion = Prefs.getString("newVersion");
            if (!newVersion.equals("0")) {
                versionStatusText.setVisibility(View.VISIBLE);
                if (!newVersion.equals("1")) {
                    versionStatusText.setText(getResources().getString(R.string.updated_version) + newVersion + " is available");
                } else {
                    versionStatusText.setText(getResources().getString(R.string.updated_version) + " is available");
                }
            }
        }

        Intent intent = getIntent();
        // A missing extra reads as false, which selects `finishAll`.
        Boolean noList = intent.getBooleanExtra("nolist", false);
        if (noList) {
            playlistStatusText.setVisibility(View.VISIBLE);
        } else {
            playlistStatusText.setVisibility(View.GONE);
            finishAll = true;
        }

        // Only whether `macIsLocked` exists matters, not its value; `LockMacTask` removes it after
        // a non-empty reply.
        if (Prefs.contains("macIsLocked")) {
            unlockButton.setVisibility(View.VISIBLE);
        }

        userName = Prefs.getString("myUzer");
        secretKey = Prefs.getString("secret");
        // This blank Toast is never shown; it only gives `showMessage` something to cancel the
        // first time.
        toast = new Toast(NoListActivity.this);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ErrorLogger.logMessage("onDestroy "+this.getClass().getSimpleName());
        pollHandler.removeCallbacks(pollRunnable);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first menu press is remembered in `Prefs` and `App.menuButtonSeen`. With
        // `App.menuAsBack`, the key acts as back on key-down through the superclass's back
        // handling rather than this class's override.
        if (keyCode==KeyEvent.KEYCODE_MENU || keyCode==KeyEvent.KEYCODE_M) {
            if (!App.menuButtonSeen) {
                Prefs.putString("menuButton", "1");
                App.menuButtonSeen = true;
            }
            if (App.menuAsBack) {
                super.onBackPressed();
                return true;
            }
        } else if (keyCode==KeyEvent.KEYCODE_PROG_BLUE) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode==KeyEvent.KEYCODE_MENU || keyCode==KeyEvent.KEYCODE_M) {
            if (App.menuAsBack) {
                super.onBackPressed();
                return true;
            }
        } else if (keyCode==KeyEvent.KEYCODE_BUTTON_X || keyCode==KeyEvent.KEYCODE_PROG_BLUE) {
            super.onBackPressed();
            return true;
        } else if (keyCode==KeyEvent.KEYCODE_L) {
            super.onBackPressed();
            return true;
        } else if (keyCode==KeyEvent.KEYCODE_B || keyCode==KeyEvent.KEYCODE_DEL || keyCode==KeyEvent.KEYCODE_BACK) {
            super.onBackPressed();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        switch (requestCode) {
            // Request code 0 is the one `startUpdate` asks with; an empty `grantResults`, as when
            // the request is interrupted, is handled as a denial.
            case 0: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ErrorLogger.logMessage("Permission granted!");
                    // Passing true skips the permission check, so a grant cannot loop back into
                    // another request.
                    startUpdate(true);
                } else {
                    ErrorLogger.logMessage("Permission denied!");
                    showMessage("Update cancelled!");
                }
                return;
            }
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
        // First playlist check five seconds after resuming.
        pollHandler.postDelayed(pollRunnable, 5000);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onStart() {
        super.onStart();
        ErrorLogger.logMessage("onStart "+this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        ErrorLogger.logMessage("onStop "+this.getClass().getSimpleName());
        // Stops polling while hidden; `onResume` schedules it again.
        pollHandler.removeCallbacks(pollRunnable);
    }

    /* ------------- features ------------- */

    private void showMessage(String text) {
        int duration = Toast.LENGTH_LONG;
        // Cancelling first makes a new message replace the current one instead of queueing behind
        // it.
        toast.cancel();
        toast = Toast.makeText(NoListActivity.this, text, duration);
        // Placed at the bottom-left, shifted 252 px right and 153 px up.
        toast.setGravity(Gravity.BOTTOM | Gravity.LEFT, 252, 153);
        toast.show();
    }

    private void openInAppBilling() {
        Intent billing = new Intent(this, InAppBillingActivity.class);
        startActivity(billing);
    }

    private void openAccess() {
        Intent access = new Intent(this, AccessActivity.class);
        startActivity(access);
        // `finishAffinity` also closes the screens below this one in the task; otherwise only this
        // screen closes.
        if (finishAll) {
            this.finishAffinity();
        } else {
            this.finish();
        }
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

    /* ------------- ASync-Tasks ------------- */

    private class LockMacTask extends AsyncTask<Void, Integer, String> {
        @Override
        protected void onPreExecute() { }

        @Override
        protected String doInBackground(Void... params) {
            String fcmToken = Prefs.getString("fcmToken");
            JSONObject paramJSON = new JSONObject();
            try {
                // `getString` throws on a missing key, and the catch below then skips the rest, so
                // a missing mac or serial leaves every later field out of the request.
                paramJSON.put("mac", DeviceInfo.getInfo().getString("mac"));
                paramJSON.put("serial", DeviceInfo.getInfo().getString("serial"));
                paramJSON.put("user", userName);
                paramJSON.put("pin", pin);
                paramJSON.put("secret", secretKey);
                paramJSON.put("token", fcmToken);
            } catch (JSONException e) {
                ErrorLogger.logError(e);
            }
            String url = "https://scr.service.example/common/scripts/lock_mac.php";
            // The reply is returned untrimmed; only whether it is empty is checked.
            return HttpClient.postForm(url, paramJSON);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // postForm gives "" when the request failed; the lock then stays.
            if (response.isEmpty()) {
                showMessage("Unlock failed!");
                return;
            }
            Prefs.remove("macIsLocked");
            unlockButton.setVisibility(View.GONE);
            showMessage("ID Unlocked!");
        }
    }

    private class CheckPlaylistTask extends AsyncTask<Void, Integer, String> {
        @Override
        protected void onPreExecute() { }

        @Override
        protected String doInBackground(Void... params) {
            ErrorLogger.logMessage("checkPlaylistTask doInBackground");
            String user = Prefs.getString("myUzer");
            JSONObject paramJSON = new JSONObject();
            try {
                // User and secret come from `Prefs` on every poll, so values changed elsewhere are
                // picked up.
                paramJSON.put("user", user);
                paramJSON.put("secret", Prefs.getString("secret"));
                paramJSON.put("build", 304);
            } catch (JSONException e) {
                ErrorLogger.logError(e);
            }
            String url = "https://scr.service.example/common/scripts/check_plist.php";
            return HttpClient.postForm(url, paramJSON).trim();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            ErrorLogger.logMessage("checkPlaylistTask onPostExecute!");
            // Only an exact "1" after trimming leaves for `AccessActivity`; anything else waits
            // for the next poll.
            if (result.equals("1")) openAccess();
        }

    }
}
