/*
 * Lets the user bind a home-screen widget to one of the saved stations. A tap stores the widget id
 * to station code mapping in Store, returns RESULT_OK with the widget id, refreshes all widgets
 * and closes. With no saved stations only a hint is shown, and the result stays cancelled.
 */
package ru.torsarix.meteo;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Выбор сохранённой станции для виджета. */
public final class WidgetConfigActivity extends Activity {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Each button's listener captures this id; it is INVALID_APPWIDGET_ID when the extra is
        // missing.
        int id = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        // Закрытый без выбора экран не ставит виджет.
        setResult(RESULT_CANCELED);
        setTitle(R.string.choose_station);

        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        list.setPadding(pad, pad, pad, pad);
        for (Store.Station s : Store.stations(this)) {
            Button b = new Button(this);
            b.setText(s.title());
            b.setOnClickListener(v -> {
                Store.setWidget(this, id, s.code);
                // The host expects the widget id back in the result data.
                setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
                // Called after setWidget, so the update can already find the station for this
                // widget.
                MeteoWidget.updateAll(this);
                finish();
            });
            list.addView(b);
        }
        // The list is empty here only when no stations are saved.
        if (list.getChildCount() == 0) {
            TextView empty = new TextView(this);
            empty.setText("Нет сохранённых станций. Добавьте станцию в приложении.");
            empty.setTextColor(Fmt.DIM);
            list.addView(empty);
        }
        setContentView(list);
    }
}
