/*
 * Launches AccessActivity after a boot-completed broadcast, only when the stored "autoStart"
 * preference equals "1".
 */
package ixnolix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.playlist.ErrorLogger;
import util.Prefs;

public class AutostartActivity extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!Prefs.get("autoStart").isEmpty()) {
            if (Prefs.get("autoStart").equals("1")) {
                if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

                    ErrorLogger.logMessage("Autorun started!");

                    Intent accessIntent = new Intent(context, AccessActivity.class);
                    // A receiver context has no activity task, so a new task is required.
                    accessIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(accessIntent);
                }
            }
        }
    }
}
