package ru.torsarix.meteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.torsarix.meteo.Backend.waitFor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallations;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.MeteoBackend;

/** The main screen against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MeteoBackend server;
    private MainActivity screen;

    @Before
    public void setUp() throws Exception {
        server = Backend.get();
    }

    /**
     * setup runs onCreate, so registration and the first loads start here; tests save their
     * stations in Store before calling it.
     */
    private void start() {
        screen = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private <T extends View> List<T> all(Class<T> type) {
        // The views come in depth-first order from the content root, which is what the index-based
        // lookups below rely on.
        return Backend.views(screen.findViewById(android.R.id.content), type);
    }

    /** The first text view whose text starts with s, or null. */
    private TextView text(String s) {
        return all(TextView.class).stream().filter(t -> t.getText().toString().startsWith(s))
                .findFirst().orElse(null);
    }

    private void add(String code) {
        // The first EditText is the station code field, because the add row is built before the
        // settings fields.
        all(EditText.class).get(0).setText(code);
        text("Добавить").performClick();
    }

    private String fid() {
        // id[0] is filled only if the id task has already succeeded when the listener is added;
        // otherwise null is returned.
        String[] id = new String[1];
        FirebaseInstallations.getInstance(FirebaseApp.getInstance()).getId().addOnSuccessListener(f -> id[0] = f);
        return id[0];
    }

    /** The policy this device registered for the station, or null. */
    private JSONObject policy(String code) {
        // A station with no registrations gives an empty map, so the result is null rather than an
        // exception.
        return server.devices.getOrDefault(code, Map.of()).get(fid());
    }

    /**
     * Checks that a blank code is refused and stored nowhere. Three codes are then added, giving
     * one card for a live reading, one for a silent station and one for a station that is not
     * found. The first card's 7-day toggle must then fetch history going back more than a day,
     * which is 86400 s.
     */
    @Test
    public void addsStationsAndShowsReadingsStatesAndChart() throws Exception {
        start();
        add("  ");
        assertEquals("Введите код станции", ShadowToast.getTextOfLatestToast());
        assertTrue(Store.stations(app).isEmpty());

        add("DACHA");
        add("BANYA");
        add("NOPE");
        assertEquals(3, Store.stations(app).size());
        waitFor(() -> text("17,9°") != null && text("станция молчит · ") != null
                && text("станция не найдена") != null);
        assertEquals(Fmt.tempColor(17.9), text("17,9°").getCurrentTextColor());
        // "Дача" is the server's name, shown because DACHA was added without a local name.
        assertTrue(text("в ") != null && text("Дача") != null);

        text("7 дней").performClick();
        waitFor(() -> text("24 ч") != null && Store.cached(app, "DACHA").optJSONArray("history")
                .optJSONArray(0).optLong(0) < System.currentTimeMillis() / 1000 - 86400);
        // The toggle only reloads one card, so there are still three charts.
        assertEquals(3, all(ChartView.class).size());
    }

    /**
     * With no settings saved, both stations must be registered with the defaults: summer, alerts
     * and critical cold on, heat repeat off, and a fire limit of 50.
     */
    @Test
    public void startRegistersEveryStationWithThePolicy() throws Exception {
        Store.saveStation(app, "DACHA", "");
        Store.saveStation(app, "GARAGE", "");
        start();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        waitFor(() -> policy("DACHA") != null && policy("GARAGE") != null);
        JSONObject p = policy("GARAGE");
        assertEquals("summer", p.getString("season"));
        assertTrue(p.getBoolean("alerts") && p.getBoolean("freezeCritical") && !p.getBoolean("heatRepeat"));
        assertEquals(50, p.getJSONObject("limits").getInt("fire"));
    }

    private void renameTo(String name) {
        text("Переименовать").performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText(name);
        confirm();
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A blank name only toasts. A valid name must reach the server first, which Api.station
     * confirms, and then the screen. While the server is down, the failure toast appears and the
     * local name stays unchanged.
     */
    @Test
    public void renamesOnTheServerThenHere() throws Exception {
        Store.saveStation(app, "GARAGE", "");
        start();
        renameTo(" ");
        assertEquals("Имя не может быть пустым", ShadowToast.getTextOfLatestToast());
        renameTo("Гараж у дома");
        waitFor(() -> "Гараж у дома".equals(Store.find(app, "GARAGE").name));
        assertEquals("Гараж у дома", Api.station("GARAGE", 1).json.getString("name"));
        assertTrue(text("Гараж у дома") != null);

        // Backend.down brings the server back afterwards, even when the runnable throws.
        Backend.down(() -> {
            renameTo("Сарай");
            try {
                waitFor(() -> "Не удалось переименовать".equals(ShadowToast.getTextOfLatestToast()));
            } catch (InterruptedException e) {
                // Runnable cannot throw checked exceptions, so the interrupt is rethrown as an
                // assertion failure.
                throw new AssertionError(e);
            }
        });
        assertEquals("Гараж у дома", Store.find(app, "GARAGE").name);
    }

    /**
     * Local removal is checked right away, because it is synchronous; the server-side registration
     * disappears later and is awaited.
     */
    @Test
    public void removeDropsTheStationAndItsRegistration() throws Exception {
        Store.saveStation(app, "DACHA", "");
        start();
        waitFor(() -> policy("DACHA") != null);
        text("Удалить").performClick();
        confirm();
        assertNull(Store.find(app, "DACHA"));
        assertNull(text("Переименовать"));
        waitFor(() -> policy("DACHA") == null);
    }

    @Test
    public void savesAlarmSettingsAndSendsThePolicy() throws Exception {
        Store.saveStation(app, "DACHA", "");
        start();
        // Index 0 is the code field, and indices 1 to 6 are the thresholds in KINDS order, so
        // get(5) is fire.
        List<EditText> limits = all(EditText.class).subList(1, 7);
        assertEquals("12", limits.get(0).getText().toString());
        // Checking winter fires the group listener, which refills cold with the winter default,
        // 10.
        all(RadioButton.class).get(1).setChecked(true);
        assertEquals("10", limits.get(0).getText().toString());
        // Switch index 3 is heat repeat, the fourth switch settings creates.
        all(Switch.class).get(3).setChecked(true);
        limits.get(5).setText("жарко");
        text("Сохранить настройки").performClick();
        // The unparsable fire value cancels the whole save, so the stored season is still summer.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Порог «Пожар»"));
        assertEquals("summer", Store.season(app));

        limits.get(5).setText("45");
        text("Сохранить настройки").performClick();
        assertEquals("winter", Store.season(app));
        assertEquals(45, Store.limit(app, "winter", "fire"));
        // Only winter's fire limit changed; summer keeps its default of 50.
        assertEquals(50, Store.limit(app, "summer", "fire"));
        assertTrue(Store.heatRepeatEnabled(app));
        waitFor(() -> policy("DACHA") != null && policy("DACHA").optString("season").equals("winter"));
        assertEquals(45, policy("DACHA").getJSONObject("limits").getInt("fire"));
        assertTrue(policy("DACHA").getBoolean("heatRepeat"));
    }
}
