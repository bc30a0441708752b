// Stand-in for Firebase Cloud Messaging (Google's SDK, not served here): the push token of
// the default app is made once on this device and kept.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
    private final FirebaseApp app;

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance());
    }

    public Task<String> getToken() {
        SharedPreferences p = app.getApplicationContext()
                .getSharedPreferences("firebase_stub", Context.MODE_PRIVATE);
        String token = p.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            p.edit().putString("token", token).apply();
        }
        return new Task<>(token);
    }
}
