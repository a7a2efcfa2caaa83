/*
 * Keeps string settings in one SharedPreferences file called "prefs", opened through App.context
 * on every call, so App.onCreate must run before any use. Writes use apply, so a value reads back
 * at once but reaches disk later; getString and putString behave the same as get and put.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

import ixnolix.app.common.App;

/**
 * String settings kept in SharedPreferences; a missing key reads as "".
 */
public class Prefs {

    private static SharedPreferences prefs() {
        return App.context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public static String get(String key) {
        return prefs().getString(key, "");
    }

    public static String getString(String key) {
        return get(key);
    }

    public static void put(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void putString(String key, String value) {
        put(key, value);
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }

    public static boolean contains(String key) {
        return prefs().contains(key);
    }
}
