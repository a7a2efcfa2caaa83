/*
 * Checks that a boot-completed broadcast starts AccessActivity when the stored autoStart
 * preference is 1 and starts nothing when it is 0.
 */
package ixnolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import util.Prefs;

public class AutostartActivityTest extends WithServer {

    @Test
    public void bootStartsTheGateOnlyWhenAutoStartIsOn() {
        Application app = RuntimeEnvironment.getApplication();
        Prefs.put("autoStart", "0");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts are delivered on the main looper, so it is idled before the started
        // activities are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        Prefs.put("autoStart", "1");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AccessActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
