/*
 * Home-screen widget that shows one station's temperature per widget instance. Updates arrive from
 * the system, from boot or reinstall broadcasts, from a repeating inexact alarm and from
 * updateAll. Each of these paths calls schedule and then refresh, which fetches every widget's
 * station on a background thread, caches and alert-checks good readings, and renders through
 * views. views and the two info helpers turn the JSON, or its absence, into the name, temperature
 * and status lines.
 */
package ru.torsarix.meteo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.RemoteViews;

import org.json.JSONException;
import org.json.JSONObject;

public class MeteoWidget extends AppWidgetProvider {
    static final String ACTION_REFRESH = "ru.torsarix.meteo.REFRESH";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String a = intent.getAction();
        // Boot and reinstall are handled like a refresh because pending alarms do not survive a
        // reboot; the alarm is set again only while at least one widget exists.
        if (ACTION_REFRESH.equals(a)
                || Intent.ACTION_BOOT_COMPLETED.equals(a) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(a)) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, MeteoWidget.class));
            if (ids.length > 0) { schedule(ctx); refresh(ctx, ids); }
        } else super.onReceive(ctx, intent);
    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) { schedule(ctx); refresh(ctx, ids); }

    @Override
    public void onDeleted(Context ctx, int[] ids) {
        // Clears what Store keeps for each removed widget.
        for (int id : ids) Store.removeWidget(ctx, id);
    }

    @Override
    public void onDisabled(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Runs when the last widget is gone; cancelling works because refreshIntent rebuilds a
        // PendingIntent matching the scheduled one.
        if (am != null) am.cancel(refreshIntent(ctx));
    }

    /** Fire an immediate refresh of every widget. */
    static void updateAll(Context ctx) {
        ctx.sendBroadcast(new Intent(ctx, MeteoWidget.class).setAction(ACTION_REFRESH));
    }

    private static PendingIntent refreshIntent(Context ctx) {
        // The fixed request code 1 and the same action yield the same PendingIntent every time, so
        // schedule replaces and onDisabled cancels one single alarm.
        return PendingIntent.getBroadcast(ctx, 1,
                new Intent(ctx, MeteoWidget.class).setAction(ACTION_REFRESH),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void schedule(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Non-wakeup, inexact alarm every 15 minutes, so it waits while the device
        // sleeps. Scheduling again with the same PendingIntent replaces the old alarm instead of
        // adding one.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, refreshIntent(ctx));
    }

    private void refresh(Context ctx, int[] ids) {
        Context app = ctx.getApplicationContext();
        // goAsync keeps the broadcast alive past onReceive while network calls run off the main
        // thread; finish in the finally block releases it even if a fetch throws.
        final BroadcastReceiver.PendingResult pr = goAsync();
        new Thread(() -> {
            try {
                AppWidgetManager mgr = AppWidgetManager.getInstance(app);
                for (int id : ids) {
                    String code = Store.widgetCode(app, id);
                    if (code == null) {
                        mgr.updateAppWidget(id, views(app, id, null, null, false));
                        continue;
                    }
                    // Only a successful fetch is cached and passed to the alerts. A 404 renders a
                    // synthetic object whose http field makes info say the station was not found,
                    // and any other failure shows the last cached reading marked offline.
                    Api.Result r = Api.station(code, 1);
                    if (r.ok()) {
                        Store.cache(app, code, r.json);
                        Store.Station st = Store.find(app, code);
                        // An unknown station gives an empty name, which MeteoAlerts replaces with
                        // its default heading.
                        MeteoAlerts.evaluate(app, code, st == null ? "" : st.title(), r.json);
                        mgr.updateAppWidget(id, views(app, id, code, r.json, false));
                    } else if (r.code == 404) {
                        JSONObject gone = new JSONObject();
                        try { gone.put("http", 404); } catch (JSONException ignored) {}
                        mgr.updateAppWidget(id, views(app, id, code, gone, false));
                    } else {
                        mgr.updateAppWidget(id, views(app, id, code, Store.cached(app, code), true));
                    }
                }
            } finally {
                pr.finish();
            }
        }).start();
    }

    static RemoteViews views(Context ctx, int widgetId, String code, JSONObject d, boolean offline) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget);
        Intent open;
        // Without a station, a tap opens the configuration screen for this widget id; otherwise it
        // opens the main screen.
        if (code == null) {
            open = new Intent(ctx, WidgetConfigActivity.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            v.setTextViewText(R.id.w_name, "Метеостанция");
            v.setTextViewText(R.id.w_temp, "+");
            v.setTextColor(R.id.w_temp, Fmt.CYAN);
            v.setTextViewText(R.id.w_info, "нажмите, чтобы выбрать");
            v.setTextColor(R.id.w_info, Fmt.DIM);
        } else {
            open = new Intent(ctx, MainActivity.class);
            Store.Station st = Store.find(ctx, code);
            // The name falls back from the reading's own name to the saved station's name and
            // finally to the bare code.
            String name = d == null ? "" : d.optString("name", "");
            if (name.isEmpty() && st != null) name = st.name;
            if (name == null || name.isEmpty()) name = code;
            v.setTextViewText(R.id.w_name, name);

            if (d != null && d.has("t")) {
                double t = d.optDouble("t");
                v.setTextViewText(R.id.w_temp, Fmt.temp(t));
                v.setTextColor(R.id.w_temp, Fmt.tempColor(t));
            } else {
                v.setTextViewText(R.id.w_temp, "—");
                v.setTextColor(R.id.w_temp, Fmt.DIM);
            }

            v.setTextViewText(R.id.w_info, info(d, offline));
            v.setTextColor(R.id.w_info, infoColor(d, offline));
        }
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the widget id as the request code keeps each widget's tap intent separate; with
        // one shared code, FLAG_UPDATE_CURRENT would give every widget the extras of the last one
        // built.
        v.setOnClickPendingIntent(R.id.w_root, PendingIntent.getActivity(ctx, widgetId, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return v;
    }

    /**
     * Info line states: no data, station not found, a fresh reading with its time, or a stale
     * reading that shows the last time when ts is known. The main screen shows the same line.
     */
    static String info(JSONObject d, boolean offline) {
        long ts = d == null ? 0 : d.optLong("ts", 0);
        // Order matters: a cached reading flagged online but shown while offline falls to the last
        // line, so ts > 0 gives "нет интернета · " plus its time and ts = 0 gives "станция ещё не
        // на связи".
        if (d == null) return offline ? "нет интернета" : "нет данных";
        if (d.optInt("http", 200) == 404) return "станция не найдена";
        if (d.optBoolean("online") && !offline) return "в " + Fmt.when(ts);
        return ts > 0 ? (offline ? "нет интернета · " : "станция молчит · ") + Fmt.when(ts)
                : "станция ещё не на связи";
    }

    /** Only a fresh reading is dim; every other state is orange. */
    static int infoColor(JSONObject d, boolean offline) {
        // The condition matches the fresh-reading branch of info exactly, so colour and text
        // always agree.
        return d != null && d.optInt("http", 200) != 404 && d.optBoolean("online") && !offline
                ? Fmt.DIM : Fmt.ORANGE;
    }
}
