// Stand-in for Firebase Cloud Messaging's message: the sender, the recipient and the data map.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final String to;
    private final Map<String, String> data;

    /**
     * Real messages come from RemoteMessage.Builder, not from this constructor.
     */
    public RemoteMessage(String from, String to, Map<String, String> data) {
        this.from = from;
        this.to = to;
        this.data = data;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public Map<String, String> getData() {
        return data;
    }
}
