/*
 * Tests NoListActivity, the screen shown when no playlist is available. It reads stored
 * preferences such as deviceStatus, newVersion and macIsLocked to choose its texts and visible
 * buttons. The cases cover those texts, the restart, activate, unlock and update buttons, and the
 * check_plist poll that reopens AccessActivity once a playlist exists.
 */
package ixnolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import okhttp3.HttpUrl;

import org.junit.Test;

import iptv.app.R;

import util.DeviceInfo;
import util.Prefs;

public class NoListActivityTest extends WithServer {

    private static NoListActivity open() {
        // Each case opens the screen with nolist true, as FullscreenActivity does when a list has
        // no channels.
        return start(NoListActivity.class, new Intent().putExtra("nolist", true));
    }

    private static int visibility(NoListActivity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void showsTheDeviceStatusAndTheUpdateBanner() {
        Prefs.put("deviceStatus", "trial");
        Prefs.put("newVersion", "3.1");
        NoListActivity screen = open();
        // The MAC shown is taken from DeviceInfo.
        assertEquals(DeviceInfo.getInfo().optString("mac"), ((TextView) screen.findViewById(R.id.macAddress)).getText().toString());
        // A trial status shows Trial period together with the activate button, and newVersion 3.1
        // fills in the update text.
        assertEquals("Trial period", ((TextView) screen.findViewById(R.id.deviceStatus)).getText().toString());
        assertEquals(View.VISIBLE, visibility(screen, R.id.activateButton));
        assertEquals("New version 3.1 is available", ((TextView) screen.findViewById(R.id.versionStatus)).getText().toString());
        assertEquals(View.VISIBLE, visibility(screen, R.id.plistStatus));

        Prefs.put("deviceStatus", "active");
        screen = open();
        // An active status shows TV activated and hides the activate button; with no status
        // stored, the status text is hidden altogether.
        assertEquals("TV activated", ((TextView) screen.findViewById(R.id.deviceStatus)).getText().toString());
        assertEquals(View.GONE, visibility(screen, R.id.activateButton));

        Prefs.remove("deviceStatus");
        assertEquals(View.GONE, visibility(open(), R.id.deviceStatus));
    }

    @Test
    public void restartAndActivateOpenTheirScreens() {
        NoListActivity screen = open();
        screen.findViewById(R.id.restartButton).performClick();
        // Restart stores plistUpdate as 1 and returns to AccessActivity.
        assertEquals("1", Prefs.get("plistUpdate"));
        assertStarted(screen, AccessActivity.class);
        screen = open();
        screen.findViewById(R.id.activateButton).performClick();
        assertStarted(screen, InAppBillingActivity.class);
    }

    @Test
    public void unlockPostsTheStoredUserAndClearsTheLockOnceAnswered() throws Exception {
        Prefs.put("macIsLocked", "1");
        Prefs.put("myUzer", "u1");
        Prefs.put("secret", "k");
        NoListActivity screen = open();
        assertEquals(View.VISIBLE, visibility(screen, R.id.unlockButton));
        // No answer: the lock stays.
        screen.findViewById(R.id.unlockButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, visibility(screen, R.id.unlockButton));
        assertTrue(Prefs.contains("macIsLocked"));
        // Once lock_mac answers OK, the request carries the stored user and secret, and both the
        // lock flag and the unlock button are cleared.
        replies.put("lock_mac", "OK");
        screen.findViewById(R.id.unlockButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        HttpUrl sent = request("lock_mac").getRequestUrl();
        assertEquals("u1", sent.queryParameter("user"));
        assertEquals("k", sent.queryParameter("secret"));
        assertEquals(View.GONE, visibility(screen, R.id.unlockButton));
        assertFalse(Prefs.contains("macIsLocked"));
    }

    @Test
    public void pollOpensTheGateOnceAPlaylistIsThere() {
        replies.put("check_plist", "0");
        NoListActivity screen = open();
        // check_plist is polled from the main looper: 0 keeps the screen, and 1 lets the next poll
        // within five seconds open AccessActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(screen).getNextStartedActivity());
        replies.put("check_plist", "1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertStarted(screen, AccessActivity.class);
    }

    @Test
    public void updateDownloadsThePackageWithNoPermissionAsked() {
        Prefs.put("newVersion", "3.1");
        NoListActivity screen = open();
        screen.findViewById(R.id.updateButton).performClick();
        // The download is queued without asking for any permission first.
        assertNull(shadowOf(screen).getLastRequestedPermission());
        DownloadManager downloads = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // The package URL carries the version stored in newVersion.
        assertEquals("https://scr.service.example/common/scripts/get_apk.php?ver=3.1", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
    }
}
