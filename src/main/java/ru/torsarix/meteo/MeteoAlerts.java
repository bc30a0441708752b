/*
 * Turns a station reading into at most one alarm notification per call. evaluate picks the first
 * matching band from the seasonal limits in Store, compares it with the kind and time last stored
 * for that station in the "meteo" preferences, and only then calls post. post ensures the channels
 * exist through createChannel before building the notification. Fire alarms go to their own
 * channel with a bundled sound, and every other band shares one channel.
 */
package ru.torsarix.meteo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import org.json.JSONObject;

/** Temperature alarms: FIRE / critical heat / heat / critical cold / freeze / cold. */
final class MeteoAlerts {
    private static final String CHANNEL = "meteo_alarm_v1";
    private static final String FIRE_CHANNEL = "meteo_fire_v1";   // own channel -> own fire_alarm sound
    /**
     * Minimum gap between two posts of the same repeating kind for one station; kinds that do not
     * repeat ignore it.
     */
    private static final long REPEAT_MS = 60_000L;

    private MeteoAlerts() {}

    static void evaluate(Context ctx, String code, String name, JSONObject d) {
        if (!Store.alertsEnabled(ctx) || !Store.notificationsEnabled(ctx)) return;
        if (d == null || !d.has("t")) return;
        double t = d.optDouble("t", Double.NaN);
        if (Double.isNaN(t)) return;

        String head = (name == null || name.isEmpty()) ? "Метеостанция" : name;
        String season = Store.season(ctx);
        String title = head;
        String body = "";
        String kind = "";
        // Hot bands are checked hottest first, then cold bands coldest first, so the first band
        // hit wins. With, say, heat at 30 and critical heat at 35, t = 32 fails fire and critical
        // heat and lands on heat. A reading inside all limits leaves kind empty.
        if (t > Store.limit(ctx, season, "fire")) {
            title = "ПОЖАР · " + head;
            body = "Температура " + Fmt.temp(t) + ". Срочно проверь помещение!";
            kind = "fire";
        } else if (t > Store.limit(ctx, season, "criticalHeat")) {
            title = "Критическая жара · " + head;
            body = "Температура выше " + Store.limit(ctx, season, "criticalHeat") + " °C";
            kind = "critical_heat";
        } else if (t > Store.limit(ctx, season, "heat")) {
            title = "Высокая температура · " + head;
            body = "Температура выше " + Store.limit(ctx, season, "heat") + " °C";
            kind = "heat";
        } else if (t < Store.limit(ctx, season, "criticalCold") && Store.freezeCriticalEnabled(ctx)) {
            title = "КРИТИЧЕСКИЙ ХОЛОД · " + head;
            body = "Ниже 3 °C. Возможное замерзание!";
            kind = "critical_cold";
        } else if (t < Store.limit(ctx, season, "freeze")) {
            title = "Риск замерзания · " + head;
            body = "Ниже 7 °C: проверь воду и сосуды.";
            kind = "freeze";
        } else if (t < Store.limit(ctx, season, "cold")) {
            title = "Низкая температура · " + head;
            body = "Ниже " + Store.limit(ctx, season, "cold") + " °C";
            kind = "cold";
        }

        String key = "alarm_" + code;
        long now = System.currentTimeMillis();
        String lastKind = ctx.getSharedPreferences("meteo", Context.MODE_PRIVATE).getString(key, "");
        long lastTs = ctx.getSharedPreferences("meteo", Context.MODE_PRIVATE).getLong(key + "_at", 0L);
        // Back in the normal range, the stored kind and time are cleared, so the next out-of-range
        // reading alarms again even if it is the same kind as before.
        if (kind.isEmpty()) {
            ctx.getSharedPreferences("meteo", Context.MODE_PRIVATE).edit()
                    .remove(key).remove(key + "_at").apply();
            return;
        }
        boolean repeat = kind.equals("fire") || kind.equals("critical_cold")
                || (kind.equals("critical_heat") && Store.heatRepeatEnabled(ctx));
        // A kind equal to the last one is dropped unless it repeats and a full minute has passed.
        // Example: fire posted at 0 s, fire again at 30 s is skipped, and at 65 s it posts and the
        // stored time moves to 65 s. A change of kind always posts.
        if (kind.equals(lastKind) && (!repeat || now - lastTs < REPEAT_MS)) return;
        ctx.getSharedPreferences("meteo", Context.MODE_PRIVATE).edit()
                .putString(key, kind).putLong(key + "_at", now).apply();
        // The hash of the station code is the notification id, so a newer alarm for a station
        // replaces its earlier one instead of stacking.
        post(ctx, code.hashCode(), title, body, kind.equals("fire"));
    }

    static void createChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        NotificationChannel ch = new NotificationChannel(CHANNEL,
                "Температурные тревоги", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Предупреждения о холоде и жаре");
        ch.enableVibration(true);
        ch.setVibrationPattern(new long[]{0, 350, 150, 350});
        ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), attrs);
        // Creation is skipped when the channel already exists; once a channel is created, the
        // system keeps its sound and vibration, so later changes to these builders would not
        // apply.
        if (nm.getNotificationChannel(CHANNEL) == null) nm.createNotificationChannel(ch);

        NotificationChannel fire = new NotificationChannel(FIRE_CHANNEL,
                "Пожарная тревога", NotificationManager.IMPORTANCE_HIGH);
        fire.setDescription("Сигнал «пик-пик — Пожар»");
        fire.enableVibration(true);
        fire.setVibrationPattern(new long[]{0, 350, 150, 350, 250, 700});
        // The fire channel plays the app's bundled raw sound, while the other channel uses the
        // device's default alarm tone.
        fire.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.fire_alarm), attrs);
        if (nm.getNotificationChannel(FIRE_CHANNEL) == null) nm.createNotificationChannel(fire);
    }

    private static void post(Context ctx, int id, String title, String text, boolean fire) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // On Android O and later a notification on a missing channel is not shown, so channels are
        // ensured before every post.
        createChannel(ctx);
        Intent openApp = new Intent(ctx, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(ctx, id, openApp,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Before Android O there are no channels, so the priority and vibration set below are what
        // take effect there.
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, fire ? FIRE_CHANNEL : CHANNEL)
                : new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title).setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(pi).setAutoCancel(false)
                .setCategory(Notification.CATEGORY_ALARM).setPriority(Notification.PRIORITY_MAX)
                .setVibrate(new long[]{0, 350, 150, 350, 250, 700});
        // A fire alarm is ongoing and cannot be swiped away; with auto-cancel off, tapping does
        // not remove any alarm either.
        if (fire) b.setOngoing(true);
        nm.notify(id, b.build());
    }
}
