/*
 * Builds the whole main screen in code: a row for adding station codes, one card per saved
 * station, and an alarm settings block, all inside a scroll view. Each card loads its reading on a
 * background thread through Api.station. A successful reply is cached in Store and passed to
 * MeteoAlerts.evaluate, and the result is bound back to the card on the UI thread. Station edits
 * and settings saves are written through Store, after which showStations rebuilds every card.
 * Adding a station and saving settings also call DevicePush.registerCurrent, while removing a
 * station calls DevicePush.unregister.
 */
package ru.torsarix.meteo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;

import org.json.JSONObject;

/** Главный экран: станции с показаниями и графиком, их добавление, переименование, удаление и настройки тревог. */
public final class MainActivity extends Activity {
    /**
     * Field labels indexed like Store.KINDS, so entry i labels limits[i] and names that field in
     * the parse-error toast of saveSettings.
     */
    private static final String[] LIMIT_NAMES = {"Холод", "Риск замерзания", "Критический холод",
            "Жара", "Критическая жара", "Пожар"};

    /** Карточка станции: её виды и окно графика в часах. */
    private static final class Card {
        /**
         * The station the card was built from; its code and local name stay fixed until
         * showStations rebuilds the cards.
         */
        Store.Station st;
        TextView name;
        TextView temp;
        TextView info;
        ChartView chart;
        /**
         * Chart window in hours, toggled between 24 and 168 by the card's button; load reads it
         * when called, so a toggle followed by a reload fetches the new window.
         */
        int hours = 24;
    }

    private LinearLayout list;
    private EditText code;
    private RadioButton winter;
    private Switch alerts;
    private Switch notifications;
    private Switch freezeCritical;
    private Switch heatRepeat;
    /**
     * One field per Store.KINDS entry in the same order, which is the order saveSettings hands the
     * parsed values to Store.saveSettings.
     */
    private final EditText[] limits = new EditText[Store.KINDS.length];
    /**
     * Pixels per density-independent pixel, set first in onCreate because every padding and margin
     * below is multiplied by it.
     */
    private float dp;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        dp = getResources().getDisplayMetrics().density;
        // The channel is created before the first card load, and that load can reach
        // MeteoAlerts.evaluate.
        MeteoAlerts.createChannel(this);
        // From Android 13 posting notifications needs the runtime POST_NOTIFICATIONS permission,
        // so it is requested only there and only when not yet granted; the answer is not handled
        // on this screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        // Runs on every creation as well as after add and saveSettings; the tests expect it to
        // register every saved station with the current alarm settings.
        DevicePush.registerCurrent(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding((int) (12 * dp), (int) (12 * dp), (int) (12 * dp), (int) (12 * dp));
        LinearLayout add = new LinearLayout(this);
        code = new EditText(this);
        code.setHint("Код станции");
        code.setSingleLine(true);
        // Zero width with weight 1 gives the code field all the row width that the Add button
        // leaves.
        add.addView(code, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        add.addView(button("Добавить", v -> add()));
        root.addView(add);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list);
        // The settings block is added after the station list, so cards that showStations adds
        // later still appear above it.
        settings(root);
        // A ScrollView takes a single child, which is why everything is built inside root first.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        showStations();
    }

    /**
     * Trims the entry, so "  DACHA " is saved as "DACHA", while a blank entry only shows a toast.
     */
    private void add() {
        String c = code.getText().toString().trim();
        if (c.isEmpty()) {
            toast("Введите код станции");
            return;
        }
        // A code that is already saved is not written again, so its local name survives; the list
        // is still rebuilt and registration repeated.
        if (Store.find(this, c) == null) Store.saveStation(this, c, "");
        code.setText("");
        showStations();
        DevicePush.registerCurrent(this);
    }

    private void showStations() {
        // Cards are not reused: every call drops them all and starts one fresh network load per
        // station.
        list.removeAllViews();
        for (Store.Station st : Store.stations(this)) {
            list.addView(card(st));
        }
    }

    private View card(Store.Station st) {
        Card c = new Card();
        c.st = st;
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setBackgroundColor(Fmt.PANEL);
        v.setPadding((int) (12 * dp), (int) (8 * dp), (int) (12 * dp), (int) (8 * dp));
        c.name = text(st.title(), Fmt.TEXT, 16);
        // Placeholder shown until the first bind replaces it with a temperature or a dash.
        c.temp = text("…", Fmt.DIM, 32);
        c.info = text("", Fmt.DIM, 12);
        c.chart = new ChartView(this);
        v.addView(c.name);
        v.addView(c.temp);
        v.addView(c.info);
        v.addView(c.chart);
        LinearLayout row = new LinearLayout(this);
        row.addView(button("7 дней", b -> {
            // From 24 the click sets 168 and relabels the button "24 ч", naming the window the
            // next click will return to; the card then reloads with the new window.
            c.hours = c.hours == 24 ? 168 : 24;
            ((Button) b).setText(c.hours == 24 ? "7 дней" : "24 ч");
            load(c);
        }));
        row.addView(button("Переименовать", b -> rename(st)));
        row.addView(button("Удалить", b -> remove(st)));
        v.addView(row);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (12 * dp);
        v.setLayoutParams(lp);
        // Loading starts here, so the card is returned to showStations before its data arrives.
        load(c);
        return v;
    }

    /** Показание с сервера, как у виджета: 404 — «не найдена», сбой — кэш как офлайн. */
    private void load(Card c) {
        // Store and MeteoAlerts receive the application context. The code and hours are copied
        // before the thread starts, so a toggle made while the request is running does not change
        // what this request asks for or how bind draws it.
        Context app = getApplicationContext();
        String code = c.st.code;
        int hours = c.hours;
        new Thread(() -> {
            Api.Result r = Api.station(code, hours);
            if (r.ok()) {
                Store.cache(app, code, r.json);
                MeteoAlerts.evaluate(app, code, c.st.title(), r.json);
            }
            // Three outcomes: on success the server JSON is used; on 404 a one-key object {"http":
            // 404} is passed on to MeteoWidget.info; on any other failure the last cached reading
            // is used, which is null if none was ever cached.
            JSONObject d = r.ok() ? r.json : r.code == 404
                    ? new JSONObject(Collections.singletonMap("http", 404)) : Store.cached(app, code);
            boolean offline = !r.ok() && r.code != 404;
            // Views may only be touched on the UI thread, so the binding is posted back there.
            runOnUiThread(() -> bind(c, d, offline, hours));
        }).start();
    }

    private void bind(Card c, JSONObject d, boolean offline, int hours) {
        // A server-provided name replaces the title only while the user has set no local name, for
        // example right after add, which saves "".
        if (d != null && c.st.name.isEmpty() && !d.optString("name").isEmpty()) {
            c.name.setText(d.optString("name"));
        }
        // A null reading, the 404 object and any reply without "t" all fall through to the dimmed
        // dash.
        if (d != null && d.has("t")) {
            double t = d.optDouble("t");
            c.temp.setText(Fmt.temp(t));
            c.temp.setTextColor(Fmt.tempColor(t));
        } else {
            c.temp.setText("—");
            c.temp.setTextColor(Fmt.DIM);
        }
        c.info.setText(MeteoWidget.info(d, offline));
        c.info.setTextColor(MeteoWidget.infoColor(d, offline));
        // The current time is passed in Unix seconds together with the requested window; a null
        // reading gives the chart a null history.
        c.chart.setData(d == null ? null : d.optJSONArray("history"),
                System.currentTimeMillis() / 1000, hours);
    }

    private void rename(Store.Station st) {
        EditText field = new EditText(this);
        field.setText(st.title());
        new AlertDialog.Builder(this).setTitle("Новое имя станции").setView(field)
                .setPositiveButton("Сохранить", (dlg, w) -> {
                    // A blank name shows a toast, and the dialog still closes because AlertDialog
                    // buttons dismiss it.
                    String name = field.getText().toString().trim();
                    if (name.isEmpty()) {
                        toast("Имя не может быть пустым");
                        return;
                    }
                    // The server is renamed first. The local name is saved and the cards rebuilt
                    // only when that call succeeds, so a failure leaves the old name everywhere.
                    new Thread(() -> {
                        boolean ok = Api.rename(st.code, name).ok();
                        runOnUiThread(() -> {
                            if (!ok) {
                                toast("Не удалось переименовать");
                                return;
                            }
                            Store.saveStation(this, st.code, name);
                            showStations();
                        });
                    }).start();
                })
                .setNegativeButton("Отмена", null).show();
    }

    private void remove(Store.Station st) {
        new AlertDialog.Builder(this).setTitle("Удалить станцию «" + st.title() + "»?")
                .setPositiveButton("Удалить", (dlg, w) -> {
                    // The station and its cached reading are removed locally right away.
                    // DevicePush.unregister is called after that, and the rebuild drops the card.
                    Store.removeStation(this, st.code);
                    DevicePush.unregister(this, st.code);
                    showStations();
                })
                .setNegativeButton("Отмена", null).show();
    }

    /** Сезон, переключатели и шесть порогов выбранного сезона. */
    private void settings(LinearLayout root) {
        // Nothing here is saved until the button is pressed; the switches start from Store and the
        // radio group starts from the stored season.
        TextView head = text("Тревоги", Fmt.TEXT, 18);
        head.setPadding(0, (int) (16 * dp), 0, 0);
        root.addView(head);
        RadioGroup season = new RadioGroup(this);
        season.setOrientation(LinearLayout.HORIZONTAL);
        RadioButton summer = new RadioButton(this);
        summer.setText("Лето");
        winter = new RadioButton(this);
        winter.setText("Зима");
        season.addView(summer);
        season.addView(winter);
        (Store.season(this).equals("winter") ? winter : summer).setChecked(true);
        // Switching the season refills every field with the stored values of the new season, so
        // unsaved edits are lost.
        season.setOnCheckedChangeListener((g, id) -> showLimits());
        root.addView(season);
        alerts = toggle(root, "Тревоги включены", Store.alertsEnabled(this));
        notifications = toggle(root, "Уведомления", Store.notificationsEnabled(this));
        freezeCritical = toggle(root, "Критический холод", Store.freezeCriticalEnabled(this));
        heatRepeat = toggle(root, "Повторять критическую жару", Store.heatRepeatEnabled(this));
        for (int i = 0; i < limits.length; i++) {
            LinearLayout row = new LinearLayout(this);
            row.addView(text(LIMIT_NAMES[i] + ", °C", Fmt.DIM, 14),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            limits[i] = new EditText(this);
            // Accepts digits with an optional minus sign, matching Integer.parseInt in
            // saveSettings.
            limits[i].setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            limits[i].setEms(4);
            row.addView(limits[i]);
            root.addView(row);
        }
        // This has to run after winter and all six fields exist, because showLimits reads both.
        showLimits();
        root.addView(button("Сохранить настройки", v -> saveSettings()));
    }

    private String season() {
        // This is the season shown on screen, which can differ from the stored one until the
        // settings are saved.
        return winter.isChecked() ? "winter" : "summer";
    }

    private void showLimits() {
        for (int i = 0; i < limits.length; i++) {
            // Store.limit returns the season's built-in default for any threshold never saved.
            limits[i].setText(String.valueOf(Store.limit(this, season(), Store.KINDS[i])));
        }
    }

    private void saveSettings() {
        // All six fields are parsed before anything is written, so the first bad field cancels the
        // whole save. Typing "жарко" into the last field toasts "Порог «Пожар» …" and leaves the
        // stored season unchanged.
        int[] v = new int[limits.length];
        for (int i = 0; i < v.length; i++) {
            try {
                v[i] = Integer.parseInt(limits[i].getText().toString().trim());
            } catch (NumberFormatException e) {
                toast("Порог «" + LIMIT_NAMES[i] + "» должен быть целым числом");
                return;
            }
        }
        // Only the limits of the season shown on screen are written; the other season's stored
        // limits are kept.
        Store.saveSettings(this, season(), alerts.isChecked(), notifications.isChecked(),
                freezeCritical.isChecked(), heatRepeat.isChecked(), v);
        // Registers again so the server receives the new season, switches and limits.
        DevicePush.registerCurrent(this);
        toast("Настройки сохранены");
    }

    private TextView text(String s, int color, float sp) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextColor(color);
        // This setTextSize overload takes scaled pixels.
        t.setTextSize(sp);
        return t;
    }

    private Button button(String s, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(s);
        b.setOnClickListener(l);
        return b;
    }

    private Switch toggle(LinearLayout root, String s, boolean on) {
        Switch sw = new Switch(this);
        sw.setText(s);
        sw.setChecked(on);
        // Switches are added in call order, which fixes the on-screen order that the tests index
        // by.
        root.addView(sw);
        return sw;
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }
}
