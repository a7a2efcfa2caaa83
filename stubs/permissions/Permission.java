// Part of a small runtime-permission helper standing in for the permissions library the app was
// built with (not served here); see README.
package permissions;

import android.Manifest;

public enum Permission {
    READ_PHONE_STATE(Manifest.permission.READ_PHONE_STATE);

    public final String name;

    Permission(String name) {
        this.name = name;
    }
}
