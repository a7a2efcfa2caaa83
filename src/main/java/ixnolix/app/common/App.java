package ixnolix.app.common;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;

import app.playlist.ErrorLogger;

import tracking.AppServices;

import util.Prefs;

/**
 * Application: holds the shared context, the one HTTP client every request derives from and the
 * app-wide settings.
 */
public class App extends Application {

    public static Context context;
    public static OkHttpClient httpClient = new OkHttpClient();
    public static String version = "";
    public static int apiLevel = Build.VERSION.SDK_INT;
    /** Labels of the refresh levels the gate understands: 0 every start, 1 never, 2 to 8 ages. */
    public static final List<String> refreshOptions = Arrays.asList("Every start", "Never", "1 hour",
            "3 hours", "6 hours", "12 hours", "1 day", "3 days", "1 week");
    public static boolean menuButtonSeen;
    public static boolean menuAsBack;

    private final AppServices appServices = new AppServices();

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ErrorLogger.logError(e);
        }
        menuButtonSeen = Prefs.contains("menuButton");
    }

    public AppServices getAppServices() {
        return appServices;
    }
}
