/*
 * Exercises MeteoAlerts.evaluate through Robolectric's shadow NotificationManager. The tests cover
 * which alarm title a temperature produces, which channel and flags the notification gets, how
 * repeats are throttled, and how Store's switches change the outcome. Per-station alarm state
 * stays in the "meteo" preferences between calls, so tests use a fresh station code for each
 * reading unless they are checking repeats.
 */
package ru.torsarix.meteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Temperature alarms with the default (summer) limits. */
@RunWith(RobolectricTestRunner.class)
public class MeteoAlertsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    /** Evaluates t for station code and gives the title it posted, or null. */
    private String alarm(String code, double t) throws Exception {
        // Cancelling first means a null result shows that this call posted nothing; the
        // notification id is the station code's hashCode.
        nm.cancelAll();
        MeteoAlerts.evaluate(app, code, "Дача", new JSONObject(Map.of("t", t)));
        Notification n = shadowOf(nm).getNotification(code.hashCode());
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    /**
     * Summer defaults: 70 is past fire (50), 31 past critical heat (30), 25 past heat (24), 18
     * triggers nothing, 11 is below cold (12), 6 below freeze (7) and 2 below critical cold (3).
     */
    @Test
    public void oneKindPerReading() throws Exception {
        assertEquals("ПОЖАР · Дача", alarm("a", 70));
        assertEquals("Критическая жара · Дача", alarm("b", 31));
        assertEquals("Высокая температура · Дача", alarm("c", 25));
        assertNull(alarm("d", 18));
        assertEquals("Низкая температура · Дача", alarm("e", 11));
        assertEquals("Риск замерзания · Дача", alarm("f", 6));
        assertEquals("КРИТИЧЕСКИЙ ХОЛОД · Дача", alarm("g", 2));
    }

    /**
     * Fire uses its own channel with a raw sound resource and an ongoing flag, and tapping it
     * opens MainActivity; ordinary heat uses the general alarm channel.
     */
    @Test
    public void fireHasItsOwnChannelSoundAndStays() throws Exception {
        alarm("a", 70);
        Notification fire = shadowOf(nm).getNotification("a".hashCode());
        assertEquals("meteo_fire_v1", fire.getChannelId());
        assertTrue((fire.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(nm.getNotificationChannel("meteo_fire_v1").getSound().toString()
                .endsWith("/" + R.raw.fire_alarm));
        Intent open = shadowOf(fire.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        alarm("b", 25);
        assertEquals("meteo_alarm_v1", shadowOf(nm).getNotification("b".hashCode()).getChannelId());
    }

    /**
     * The same kind at the same station posts once, so 26 after 25 stays silent. A reading of 18
     * clears the state and 25 posts again. A repeated fire stays silent until the stored alarm
     * time is moved 61 s back.
     */
    @Test
    public void oncePerKindRepeatsAfterAMinuteAndClears() throws Exception {
        assertEquals("Высокая температура · Дача", alarm("s", 25));
        assertNull(alarm("s", 26));
        assertNull(alarm("s", 18));
        assertEquals("Высокая температура · Дача", alarm("s", 25));

        assertEquals("ПОЖАР · Дача", alarm("s", 70));
        assertNull(alarm("s", 70));
        // A minute passes: the wall clock is real here, so the stored time of the last alarm moves back.
        app.getSharedPreferences("meteo", Context.MODE_PRIVATE).edit()
                .putLong("alarm_s_at", System.currentTimeMillis() - 61_000).apply();
        assertEquals("ПОЖАР · Дача", alarm("s", 70));
    }

    /**
     * With critical cold off, 2 °C gives only the freeze alarm. With heat repeat on, critical heat
     * posts again once a minute has passed. With alerts off, even 70 posts nothing.
     */
    @Test
    public void switchesChangeTheRules() throws Exception {
        int[] summer = {12, 7, 3, 24, 30, 50};
        Store.saveSettings(app, "summer", true, true, false, true, summer);
        assertEquals("Риск замерзания · Дача", alarm("a", 2));
        assertEquals("Критическая жара · Дача", alarm("b", 31));
        app.getSharedPreferences("meteo", Context.MODE_PRIVATE).edit()
                .putLong("alarm_b_at", System.currentTimeMillis() - 61_000).apply();
        assertEquals("Критическая жара · Дача", alarm("b", 31));

        Store.saveSettings(app, "summer", false, true, true, false, summer);
        assertNull(alarm("c", 70));
    }

    /** evaluate takes the first match, so each season's defaults must ascend; its texts say 3 and 7 °C. */
    @Test
    public void defaultLimitsAreOrderedAndFitTheTexts() {
        for (String season : new String[] {"summer", "winter"}) {
            int[] l = new int[6];
            // Coldest first, so each season must be strictly ascending, for example winter 3, 7,
            // 10, 20, 27, 50.
            String[] order = {"criticalCold", "freeze", "cold", "heat", "criticalHeat", "fire"};
            for (int i = 0; i < 6; i++) {
                l[i] = Store.limit(app, season, order[i]);
                assertTrue(season, i == 0 || l[i - 1] < l[i]);
            }
            assertEquals(3, l[0]);
            assertEquals(7, l[1]);
        }
    }
}
