package ru.torsarix.meteo;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

/** Регистрация устройства (fid) на события станций — серверные пуши. */
final class DevicePush {

    /** Взять токен и FID из FCM и зарегистрировать их по всем сохранённым станциям. */
    static void registerCurrent(Context context) {
        try {
            FirebaseApp app = FirebaseApp.initializeApp(context.getApplicationContext());
            if (app == null) {
                return;            // нет google-services.json → пушей в сборке нет
            }
            // FID registration starts only after a token is obtained. Neither task has a failure
            // listener, so failures end silently.
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(token -> FirebaseInstallations.getInstance(app)
                            .getId()
                            .addOnSuccessListener(fid -> registerAll(context, fid)));
        } catch (Exception ignored) {
            // онлайн-пуши недоступны
        }
    }

    /** Регистрация по известному FID на всех сохранённых станциях. */
    static void registerAll(Context context, String fid) {
        if (fid == null || fid.isEmpty()) {
            return;
        }
        // Uses the application context because the thread can outlive the caller.
        Context app = context.getApplicationContext();
        // Built once on the calling thread and sent unchanged for every station.
        JSONObject policy = policy(app);
        new Thread(() -> {
            for (Store.Station s : Store.stations(app)) {
                // Stations are registered one by one and responses are ignored.
                Api.registerDevice(s.code, fid, policy);   // сеть — только с фонового потока
            }
        }).start();
    }

    /** Снять регистрацию устройства для станции code. */
    static void unregister(Context context, String code) {
        try {
            // getInstance throws if Firebase was never initialised; that exception is caught
            // below.
            FirebaseInstallations.getInstance(FirebaseApp.getInstance()).getId()
                    .addOnSuccessListener(fid -> new Thread(
                            () -> Api.unregisterDevice(code, fid)).start());
        } catch (Exception ignored) {
            // нет Firebase в сборке
        }
    }

    private static JSONObject policy(Context c) {
        JSONObject policy = new JSONObject();
        JSONObject limits = new JSONObject();
        try {
            String season = Store.season(c);
            policy.put("season", season);
            policy.put("alerts", Store.alertsEnabled(c));
            policy.put("notifications", Store.notificationsEnabled(c));
            policy.put("freezeCritical", Store.freezeCriticalEnabled(c));
            policy.put("heatRepeat", Store.heatRepeatEnabled(c));
            for (String k : Store.KINDS) {
                limits.put(k, Store.limit(c, season, k));
            }
            policy.put("limits", limits);
        } catch (Exception ignored) {
        }
        return policy;
    }

    private DevicePush() {
    }
}
