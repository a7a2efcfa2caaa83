package ixnolix.app;

import android.app.Activity;
import android.os.Bundle;

import iptv.app.R;

import app.playlist.ErrorLogger;

/**
 * Shown by the gate and billing when the trial period is over.
 */
public class TrialExpiredActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ErrorLogger.logMessage("onCreate " + getClass().getSimpleName());
        setContentView(R.layout.trial_expired);
    }
}
