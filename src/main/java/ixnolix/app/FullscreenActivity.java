package ixnolix.app;

import android.app.Activity;

import org.json.JSONArray;

public class FullscreenActivity extends Activity {

    public static String iconList = "";
    public static String iconListSmall = "";
    public static String iconListHi = "";
    public static String iconListSmallHi = "";
    public static JSONArray archiveList = new JSONArray();
}
