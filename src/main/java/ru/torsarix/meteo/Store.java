/*
 * Keeps all app state in the private shared preferences file "meteo". The station list is one JSON
 * array under "stations", the last good reading of each station sits under "cache_<code>", widget
 * bindings under "widget_<id>", and alarm settings under flat keys. Station edits read the whole
 * list, change it in memory and write it back through save, replacing the stored array each time.
 * Readers fall back to defaults when a key is missing.
 */
package ru.torsarix.meteo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Сохранённые станции, кэш показаний, виджеты и настройки тревог (файл настроек "meteo"). */
final class Store {
    /** Пороги тревог по порядку: cold, freeze, criticalCold, heat, criticalHeat, fire. */
    static final String[] KINDS = {"cold", "freeze", "criticalCold", "heat", "criticalHeat", "fire"};
    /**
     * Default thresholds in °C, indexed like KINDS; for example, cold defaults to 12 in summer and
     * 10 in winter.
     */
    private static final int[] SUMMER = {12, 7, 3, 24, 30, 50};
    private static final int[] WINTER = {10, 7, 3, 20, 27, 50};

    /**
     * An immutable code and name pair; the name is "" when the user has not set one.
     */
    static final class Station {
        final String code;
        final String name;

        Station(String code, String name) {
            this.code = code;
            this.name = name;
        }

        /** Имя, а без него — код. */
        String title() {
            // For example, a station ("GARAGE", "") is shown as "GARAGE".
            return name == null || name.isEmpty() ? code : name;
        }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("meteo", Context.MODE_PRIVATE);
    }

    static List<Station> stations(Context c) {
        // The list is parsed anew on every call, so callers may change the returned list freely.
        List<Station> list = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(prefs(c).getString("stations", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                // A missing name reads as "" through optString. If the JSON breaks partway
                // through, the entries read before the error are kept and the rest are skipped.
                list.add(new Station(o.getString("code"), o.optString("name")));
            }
        } catch (JSONException ignored) {
        }
        return list;
    }

    static Station find(Context c, String code) {
        for (Station s : stations(c)) {
            // The match is exact and case-sensitive.
            if (s.code.equals(code)) return s;
        }
        return null;
    }

    /** Добавляет станцию или меняет имя уже сохранённой. */
    static void saveStation(Context c, String code, String name) {
        // Every entry with this code gets the new name. A new code is appended, so the list keeps
        // the order in which stations were added.
        List<Station> list = stations(c);
        boolean found = false;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).code.equals(code)) {
                list.set(i, new Station(code, name));
                found = true;
            }
        }
        if (!found) list.add(new Station(code, name));
        save(c, list);
    }

    /** Убирает станцию и её кэш. */
    static void removeStation(Context c, String code) {
        List<Station> list = stations(c);
        // All entries with the code are dropped. The cached reading is removed in a separate edit
        // afterwards.
        list.removeIf(s -> s.code.equals(code));
        save(c, list);
        prefs(c).edit().remove("cache_" + code).apply();
    }

    private static void save(Context c, List<Station> list) {
        JSONArray a = new JSONArray();
        for (Station s : list) {
            try {
                a.put(new JSONObject().put("code", s.code).put("name", s.name));
            } catch (JSONException ignored) {
            }
        }
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        prefs(c).edit().putString("stations", a.toString()).apply();
    }

    static void cache(Context c, String code, JSONObject d) {
        // The reading is stored as JSON text, which cached parses back.
        prefs(c).edit().putString("cache_" + code, d.toString()).apply();
    }

    /** Последнее удачное показание станции или null. */
    static JSONObject cached(Context c, String code) {
        try {
            // Stored text that does not parse also gives null.
            String s = prefs(c).getString("cache_" + code, null);
            return s == null ? null : new JSONObject(s);
        } catch (JSONException e) {
            return null;
        }
    }

    static String widgetCode(Context c, int widgetId) {
        // Returns null for a widget that was never configured or has been removed.
        return prefs(c).getString("widget_" + widgetId, null);
    }

    static void setWidget(Context c, int widgetId, String code) {
        prefs(c).edit().putString("widget_" + widgetId, code).apply();
    }

    static void removeWidget(Context c, int widgetId) {
        prefs(c).edit().remove("widget_" + widgetId).apply();
    }

    /** "summer" или "winter". */
    static String season(Context c) {
        // Defaults to "summer" until settings are first saved.
        return prefs(c).getString("season", "summer");
    }

    /** Порог вида kind (см. KINDS) в °C для сезона. */
    static int limit(Context c, String season, String kind) {
        // Keys look like "limit_winter_fire". Any season other than "winter" uses the summer
        // defaults; for example, a never-saved winter "cold" gives WINTER[0], which is 10.
        int i = Arrays.asList(KINDS).indexOf(kind);
        return prefs(c).getInt("limit_" + season + "_" + kind,
                ("winter".equals(season) ? WINTER : SUMMER)[i]);
    }

    static boolean alertsEnabled(Context c) {
        return prefs(c).getBoolean("alerts", true);
    }

    static boolean notificationsEnabled(Context c) {
        return prefs(c).getBoolean("notifications", true);
    }

    static boolean freezeCriticalEnabled(Context c) {
        return prefs(c).getBoolean("freeze_critical", true);
    }

    static boolean heatRepeatEnabled(Context c) {
        return prefs(c).getBoolean("heat_repeat", false);
    }

    /** Сезон, переключатели и пороги сезона (по порядку KINDS). */
    static void saveSettings(Context c, String season, boolean alerts, boolean notifications,
            boolean freezeCritical, boolean heatRepeat, int[] limits) {
        // One editor with one apply stores the season, the four switches and the season's limits
        // together. The limits array must follow KINDS order, and the other season's keys stay
        // untouched.
        SharedPreferences.Editor e = prefs(c).edit().putString("season", season)
                .putBoolean("alerts", alerts).putBoolean("notifications", notifications)
                .putBoolean("freeze_critical", freezeCritical).putBoolean("heat_repeat", heatRepeat);
        for (int i = 0; i < KINDS.length; i++) {
            e.putInt("limit_" + season + "_" + KINDS[i], limits[i]);
        }
        e.apply();
    }

    private Store() {
    }
}
