// Part of a small runtime-permission helper standing in for the permissions library the app was
// built with (not served here); see README.
package permissions;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionChecker {

    public static boolean isGranted(Context context, Permission permission) {
        return context.checkSelfPermission(permission.name) == PackageManager.PERMISSION_GRANTED;
    }
}
