// Part of a small runtime-permission helper standing in for the permissions library the app was
// built with (not served here); see README.
package permissions;

import java.util.ArrayList;

public interface PermissionDismissListener {

    /** Called when a required permission is refused. */
    void onDismiss(Event callbackInfo);

    class Event {
        public final ArrayList<Permission> refused;

        Event(ArrayList<Permission> refused) {
            this.refused = refused;
        }
    }
}
