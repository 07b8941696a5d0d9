// Stand-in for Firebase Cloud Messaging's RemoteMessage (the push host, which delivers the served
// SDK's messages through Play services, cannot be had here). It reads a message from the extras the
// push host delivers: google.* and gcm.* keys are the host's own, the rest is the data payload.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * The data payload: every string extra except the host's own keys and "from".
     */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // The SDK also leaves message_type and collapse_key out of the data; here they stay in
            // it.
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /**
     * Only google.message_id is read; the SDK falls back to a message_id extra.
     */
    public String getMessageId() {
        return bundle.getString("google.message_id");
    }

    /**
     * The notification payload, or null where the message carries none.
     */
    public Notification getNotification() {
        return "1".equals(bundle.getString("gcm.n.e")) ? new Notification(bundle) : null;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(Bundle bundle) {
            title = bundle.getString("gcm.n.title");
            body = bundle.getString("gcm.n.body");
        }

        /** The notification's title. */
        public String getTitle() {
            return title;
        }

        /** The notification's body. */
        public String getBody() {
            return body;
        }
    }
}
