// Stand-in for Firebase Messaging's com.google.firebase.messaging.RemoteMessage: a received push, whose
// data is the string extras of the bundle it was built from (a test builds one with new RemoteMessage(bundle)).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Every string extra is kept, where the real getData leaves out reserved google. and
            // gcm. keys.
            if (value instanceof String) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
