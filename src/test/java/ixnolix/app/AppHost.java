/*
 * Walks the app's screens on the JVM. The launcher activity is resolved from the package manager
 * and built with Robolectric. The loop then waits until that activity starts another one, prints
 * the screen's visible texts and continues with the started activity, stopping after ten screens
 * or when nothing was started.
 */
package ixnolix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ixnolix.app.common.App;

/**
 * Starts the app as a TV (D-pad) device, as its launcher would, follows each activity it starts
 * and prints each screen's class and visible texts. Requests go to a closed port on this machine,
 * so the service is unreachable. Run: mvn -q test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "dpad")
public class AppHost {

    @Test
    public void run() throws Exception {
        int closedPort;
        // A socket on port 0 gets a free port; closing it at once leaves a port nothing listens
        // on, so each connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        App.httpClient = WithServer.redirectedTo("localhost", closedPort);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("iptv.app");
        // The launcher query is limited to the iptv.app package and takes the first matching
        // activity.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Intent intent = launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        for (int screens = 0; intent != null && screens < 10; screens++) {
            // setup() runs create, start and resume, so the screen is laid out before it is
            // printed.
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            // Polls up to 50 times at 100 ms, about five seconds, draining the main looper each
            // time so background work posting back to it can start the next screen.
            for (int wait = 0; wait < 50 && shadowOf(activity).peekNextStartedActivity() == null; wait++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("== " + activity.getClass().getName());
            print(activity.getWindow().getDecorView());
            // getNextStartedActivity takes the intent off the queue; null, when the screen started
            // nothing, ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void print(View view) {
        // Returning here skips a hidden view together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
