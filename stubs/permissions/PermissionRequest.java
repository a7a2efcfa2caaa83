// Part of a small runtime-permission helper standing in for the permissions library the app was
// built with (not served here); see README. It asks over requestPermissions and hands the answer
// to the request's listeners.
package permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import java.util.ArrayList;

public class PermissionRequest {

    private static final SparseArray<PermissionRequest> pending = new SparseArray<>();
    private static int nextRequestCode = 4200;

    private final ArrayList<Permission> permissions = new ArrayList<>();
    private final ArrayList<Permission> noNeeds = new ArrayList<>();
    private boolean required;
    private PermissionDismissListener dismissListener;
    private PermissionResultListener resultListener;

    public static PermissionRequest builder() {
        return new PermissionRequest();
    }

    public PermissionRequest permission(Permission permission) {
        permissions.add(permission);
        return this;
    }

    public PermissionRequest setRequired(boolean required) {
        this.required = required;
        return this;
    }

    public PermissionRequest setDismissListener(PermissionDismissListener dismissListener) {
        this.dismissListener = dismissListener;
        return this;
    }

    public PermissionRequest setResultListener(PermissionResultListener resultListener) {
        this.resultListener = resultListener;
        return this;
    }

    public void request(Activity activity) {
        ArrayList<String> names = new ArrayList<>();
        for (Permission permission : permissions) {
            if (PermissionChecker.isGranted(activity, permission)) {
                noNeeds.add(permission);
            } else {
                names.add(permission.name);
            }
        }
        if (names.isEmpty()) {
            resultListener.onResult(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), noNeeds);
            return;
        }
        int requestCode = nextRequestCode++;
        pending.put(requestCode, this);
        activity.requestPermissions(names.toArray(new String[0]), requestCode);
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        PermissionRequest request = pending.get(requestCode);
        if (request == null) return;
        pending.remove(requestCode);
        ArrayList<Permission> granted = new ArrayList<>();
        ArrayList<Permission> filtered = new ArrayList<>();
        ArrayList<Permission> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            for (Permission permission : request.permissions) {
                if (!permission.name.equals(permissions[i])) continue;
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(permission);
                } else if (activity.shouldShowRequestPermissionRationale(permissions[i])) {
                    denied.add(permission);
                } else {
                    filtered.add(permission);
                }
            }
        }
        if (request.required && granted.size() + request.noNeeds.size() < request.permissions.size()) {
            ArrayList<Permission> refused = new ArrayList<>(denied);
            refused.addAll(filtered);
            request.dismissListener.onDismiss(new PermissionDismissListener.Event(refused));
        } else {
            request.resultListener.onResult(granted, filtered, denied, request.noNeeds);
        }
    }
}
