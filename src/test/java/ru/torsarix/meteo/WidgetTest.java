/*
 * Exercises MeteoWidget and WidgetConfigActivity under Robolectric, reading the rendered tile
 * through ShadowAppWidgetManager. Widget updates finish asynchronously, so each test polls the
 * tile's text views with Backend.waitFor rather than asserting at once. It also checks the Store
 * bindings and the AlarmManager schedule. The cases cover first setup through a tap on the tile,
 * an unknown code, a reboot and an offline refresh, deletion of the last widget, and the config
 * screen with no saved stations.
 */
package ru.torsarix.meteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.torsarix.meteo.Backend.waitFor;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @Before
    public void setUp() throws Exception {
        // Runs before every test: readies the test backend and saves DACHA locally, so the config
        // screen has exactly one station to list.
        Backend.get();
        Store.saveStation(app, "DACHA", "");
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Places a widget and waits for its unconfigured tile. */
    private int place() throws Exception {
        int id = widgets.createWidget(MeteoWidget.class, R.layout.widget);
        // A freshly placed widget has no station yet, so its info line must show the tap prompt
        // before a test goes on.
        waitFor(() -> text(widgets.getViewFor(id), R.id.w_info).equals("нажмите, чтобы выбрать"));
        return id;
    }

    @Test
    public void placedWidgetIsConfiguredAndShowsTheStation() throws Exception {
        int id = place();
        View tile = widgets.getViewFor(id);
        // Tapping the tile's root must start the config screen for this widget; that intent is
        // replayed into a real activity below.
        tile.findViewById(R.id.w_root).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetConfigActivity.class.getName(), open.getComponent().getClassName());

        Activity config = Robolectric.buildActivity(WidgetConfigActivity.class, open).setup().get();
        // The content view's first child holds the station rows; clicking its first row picks
        // DACHA, the only saved station.
        ViewGroup list = config.findViewById(android.R.id.content);
        ((ViewGroup) list.getChildAt(0)).getChildAt(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(id, shadowOf(config).getResultIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // Picking a row must finish with RESULT_OK carrying this widget's id, and must bind the
        // code to the widget in Store.
        assertEquals("DACHA", Store.widgetCode(app, id));

        // The reading is shown with a comma as the decimal separator, followed by a degree sign.
        waitFor(() -> text(tile, R.id.w_temp).equals("17,9°"));
        assertEquals("Дача", text(tile, R.id.w_name));
        assertTrue(text(tile, R.id.w_info).startsWith("в "));
        // Once a widget is bound to a station, an alarm must be pending.
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    @Test
    public void unknownStationAndOfflineStates() throws Exception {
        int id = place();
        View tile = widgets.getViewFor(id);
        // Binding a code the backend does not know and forcing an update must replace the reading
        // with the not-found text.
        Store.setWidget(app, id, "NOPE");
        MeteoWidget.updateAll(app);
        waitFor(() -> text(tile, R.id.w_info).equals("станция не найдена"));

        Store.setWidget(app, id, "DACHA");
        // The boot broadcast alone must bring the tile back to DACHA's reading.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(() -> text(tile, R.id.w_temp).equals("17,9°"));
        Backend.down(() -> {
            MeteoWidget.updateAll(app);
            // The block passed to Backend.down cannot throw checked exceptions, so waitFor's
            // InterruptedException is rethrown as an AssertionError.
            try {
                waitFor(() -> text(tile, R.id.w_info).startsWith("нет интернета · "));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        // After the offline update the last temperature stays on the tile; only the info line
        // changes.
        assertEquals("17,9°", text(tile, R.id.w_temp));
    }

    @Test
    public void deletingForgetsTheStationAndTheLastOneStopsTheAlarm() throws Exception {
        int id = place();
        Store.setWidget(app, id, "DACHA");
        AlarmManager am = app.getSystemService(AlarmManager.class);
        assertNotNull(shadowOf(am).peekNextScheduledAlarm());
        // onReceive is called directly, first with DELETED for this id and then with DISABLED.
        // Afterwards both the binding and the pending alarm must be gone.
        MeteoWidget provider = new MeteoWidget();
        provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertNull(Store.widgetCode(app, id));
        assertNull(shadowOf(am).peekNextScheduledAlarm());
    }

    @Test
    public void configScreenWithoutStationsSaysSo() {
        // With DACHA removed no station is saved, so the screen, opened for widget id 7 (never
        // placed), must show the empty message and leave its result canceled.
        Store.removeStation(app, "DACHA");
        Activity config = Robolectric.buildActivity(WidgetConfigActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).setup().get();
        ViewGroup list = (ViewGroup) ((ViewGroup) config.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) list.getChildAt(0)).getText().toString().startsWith("Нет сохранённых станций"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
    }
}
