// Stand-in for Firebase Installations (Google's SDK, not served here): the installation id
// (FID) is made once on this device and kept.
package com.google.firebase.installations;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstallations {
    private final FirebaseApp app;

    private FirebaseInstallations(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseInstallations getInstance(FirebaseApp app) {
        return new FirebaseInstallations(app);
    }

    public Task<String> getId() {
        SharedPreferences p = app.getApplicationContext()
                .getSharedPreferences("firebase_stub", Context.MODE_PRIVATE);
        String fid = p.getString("fid", null);
        if (fid == null) {
            fid = UUID.randomUUID().toString().replace("-", "");
            p.edit().putString("fid", fid).apply();
        }
        return new Task<>(fid);
    }
}
