package ru.torsarix.meteo;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

/**
 * Push message with a station code and, optionally, its temperature: the temperature is run
 * through MeteoAlerts, then every widget is asked to refresh.
 */
public class MeteoMessagingService extends FirebaseMessagingService {

    /**
     * Widgets refresh even when the push has no code or a malformed t.
     */
    @Override
    public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> data = msg.getData();
        String code = data.get("code");
        if (code != null) {
            String name = data.get("name");
            try {
                String t = data.get("t");
                if (t != null) {
                    // MeteoAlerts.evaluate reads only t from this object. A non-numeric t throws
                    // here and skips the alert.
                    JSONObject d = new JSONObject();
                    d.put("t", Double.parseDouble(t));
                    d.put("ts", System.currentTimeMillis() / 1000);
                    d.put("online", true);
                    MeteoAlerts.evaluate(this, code, name, d);
                }
            } catch (Exception ignored) { /* malformed push -> drop silently */ }
        }
        MeteoWidget.updateAll(this);
    }
}
