// Stand-in for Firebase Cloud Messaging (Google services are not here); see README.
// The token task completes unsuccessfully, as it does on a device without Google services.
package com.google.firebase.messaging;

import tasks.TaskResult;

public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /** The messaging token task. */
    public TaskResult<String> getToken() {
        return new TaskResult<>(false, null);
    }
}
