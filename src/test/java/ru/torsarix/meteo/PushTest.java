/*
 * Drives MeteoMessagingService with hand-built push intents and reads back, through Robolectric
 * shadows, the notifications it posted and the widget refresh broadcasts it sent. A complete push
 * is expected to post one alarm notification and one refresh. A push with a non-numeric or missing
 * field is expected to post nothing but still refresh.
 */
package ru.torsarix.meteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push raises its alarm, and every widget refreshes whatever the push holds. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    /**
     * Extras passed as null are left off the intent, so the stub RemoteMessage simply has no such
     * key in its data.
     */
    private void push(String code, String t) {
        Intent i = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("name", "Дача");
        if (code != null) i.putExtra("code", code);
        if (t != null) i.putExtra("t", t);
        // create() then startCommand runs onStartCommand, which hands the intent's string extras
        // to onMessageReceived.
        Robolectric.buildService(MeteoMessagingService.class, i).create().startCommand(0, 1);
    }

    private long refreshes() {
        // Counts every refresh broadcast sent so far in the test, so the three pushes in one test
        // add up to 3.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(b -> MeteoWidget.ACTION_REFRESH.equals(b.getAction())).count();
    }

    @Test
    public void pushRaisesTheAlarmAndRefreshesWidgets() {
        push("DACHA", "70");
        // The notification id is expected to be the station code's hashCode, so finding it here
        // also checks the id.
        Notification n = shadowOf(nm).getNotification("DACHA".hashCode());
        assertEquals("ПОЖАР · Дача", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, refreshes());
    }

    @Test
    public void badOrPartialPushOnlyRefreshes() {
        push("DACHA", "жарко");
        push("DACHA", null);
        push(null, "70");
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals(3, refreshes());
    }
}
