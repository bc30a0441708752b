// Stand-in for Firebase's RemoteMessage (Google's SDK, not served here): a push's data
// payload, taken from the string extras of the push intent.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        if (extras != null) {
            for (String k : extras.keySet()) {
                Object v = extras.get(k);
                if (v instanceof String) {
                    data.put(k, (String) v);
                }
            }
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
