// Stand-in for Firebase Cloud Messaging's client (not served by any registry reached here, and it
// needs Google's servers): it keeps the topics the app subscribes to.
package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    public final Set<String> topics = new LinkedHashSet<>();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /**
     * Returns nothing here, where Firebase returns a Task.
     */
    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }
}
