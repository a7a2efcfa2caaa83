package util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.playlist.ErrorLogger;

import ixnolix.app.common.App;

/**
 * The device fields the service identifies this device by: mac, serial and fcmToken.
 */
public class DeviceInfo {

    public static JSONObject getInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put("mac", mac());
            info.put("serial", serial());
            info.put("fcmToken", Prefs.get("fcmToken"));
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
        return info;
    }

    private static String mac() {
        // From API 30 apps can't read the MAC: a random UUID, kept so it stays the same.
        if (App.apiLevel >= Build.VERSION_CODES.R) {
            if (Prefs.get("uuid").isEmpty()) {
                Prefs.put("uuid", UUID.randomUUID().toString());
            }
            return Prefs.get("uuid");
        }
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] address = networkInterface.getHardwareAddress();
                if (address == null || address.length == 0) continue;
                StringBuilder mac = new StringBuilder();
                for (byte b : address) {
                    mac.append(mac.length() > 0 ? ":" : "").append(String.format("%02X", b));
                }
                return mac.toString();
            }
        } catch (SocketException | NullPointerException e) {
            ErrorLogger.logError(e);
        }
        return "";
    }

    private static String serial() {
        // The gate asks for the phone-state permission on API 26 to 28, where getSerial needs it.
        if (App.apiLevel >= Build.VERSION_CODES.O && App.apiLevel <= Build.VERSION_CODES.P
                && App.context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            return Build.getSerial();
        }
        return Build.SERIAL;
    }
}
