// Part of a small runtime-permission helper standing in for the permissions library the app was
// built with (not served here); see README.
package permissions;

import java.util.ArrayList;

public interface PermissionResultListener {

    /**
     * filtered: denied for good (the system no longer asks); noNeeds: granted before the request.
     */
    void onResult(ArrayList<Permission> granted, ArrayList<Permission> filtered, ArrayList<Permission> denied, ArrayList<Permission> noNeeds);
}
