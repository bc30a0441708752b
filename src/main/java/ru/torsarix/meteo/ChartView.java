/*
 * Draws a temperature line chart over a time window. setData copies [time, temperature] pairs into
 * parallel arrays, fixes the window end and length, and asks for a redraw. onDraw picks a round
 * grid step for the temperature axis and labels the start, middle and end of the window. It then
 * builds a line and a filled area under it, both broken wherever neighbouring points are too far
 * apart in time, and marks the last point with a dot.
 */
package ru.torsarix.meteo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

/** Линейный график температуры с сеткой и подписями времени. */
class ChartView extends View {
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Screen density, used to turn dp sizes into pixels.
     */
    private final float dp;

    /**
     * ts and tv are parallel arrays of the same length: ts[i] is unix seconds and tv[i] is the
     * temperature of point i.
     */
    private long[] ts = new long[0];
    private float[] tv = new float[0];
    /**
     * from and to bound the window in unix seconds, with from = to − range.
     */
    private long from;
    private long to;

    ChartView(Context c) {
        super(c);
        dp = getResources().getDisplayMetrics().density;
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(2.5f * dp);
        line.setStrokeJoin(Paint.Join.ROUND);
        line.setStrokeCap(Paint.Cap.ROUND);
        line.setColor(Fmt.CYAN);
        fill.setStyle(Paint.Style.FILL);
        grid.setColor(Fmt.LINE);
        grid.setStrokeWidth(1f * dp);
        label.setColor(Fmt.DIM);
        label.setTextSize(11f * getResources().getDisplayMetrics().scaledDensity);
        dot.setColor(Fmt.PINK);
    }

    /** points — массив [[unixSec, tempC], ...]; to — конец окна (unix-сек); rangeH — окно в часах. */
    void setData(JSONArray points, long to, int rangeH) {
        // Null points gives empty arrays, so onDraw shows the placeholder text instead.
        int n = points == null ? 0 : points.length();
        ts = new long[n];
        tv = new float[n];
        for (int i = 0; i < n; i++) {
            JSONArray p = points.optJSONArray(i);
            if (p != null) {
                ts[i] = p.optLong(0);
                tv[i] = (float) p.optDouble(1);
            }
        }
        this.to = to;
        // The multiplication is done in long; for example, rangeH 24 gives from = to − 86400.
        this.from = to - rangeH * 3600L;
        invalidate();
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        // The height is fixed at 150 dp and the width is whatever the spec offers.
        setMeasuredDimension(MeasureSpec.getSize(wSpec), (int) (150 * dp));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float padL = 34 * dp, padR = 6 * dp, padT = 8 * dp, padB = 20 * dp;
        float x0 = padL, x1 = getWidth() - padR, y0 = padT, y1 = getHeight() - padB;

        // A line needs at least two points.
        if (ts.length < 2) {
            label.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("история появится через несколько минут",
                    getWidth() / 2f, getHeight() / 2f, label);
            return;
        }

        float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
        for (float v : tv) {
            lo = Math.min(lo, v);
            hi = Math.max(hi, v);
        }
        // круглый шаг сетки (°C) — чтобы подписи были "ровными", а окно не меньше 2×шаг
        float d = Math.max(hi - lo, 2f);
        // For lo 3.2 and hi 11.7: d = 8.5, so the step is 2; lo becomes 2 and hi becomes 12,
        // giving grid lines at 2, 4 … 12.
        float st = d <= 4 ? 1 : d <= 10 ? 2 : d <= 25 ? 5 : 10;
        lo = (float) Math.floor(lo / st) * st;
        hi = (float) Math.ceil(hi / st) * st;
        // This also stops division by zero on flat data: with lo = hi = 5, the step is 1, and hi
        // is raised to 7.
        if (hi - lo < st * 2) hi = lo + st * 2;

        label.setTextAlign(Paint.Align.RIGHT);
        // The 0.001 margin keeps float rounding in the sum from dropping the top grid line.
        for (float v = lo; v <= hi + 0.001f; v += st) {
            float y = y1 - (v - lo) / (hi - lo) * (y1 - y0);
            canvas.drawLine(x0, y, x1, y, grid);
            String s = (v < 0 ? "−" : "") + Math.round(Math.abs(v)) + "°";
            canvas.drawText(s, x0 - 6 * dp, y + 4 * dp, label);
        }
        // подписи времени: дата, если окно длиннее двух суток
        SimpleDateFormat timeFormat = new SimpleDateFormat(
                to - from > 172800 ? "dd.MM" : "HH:mm", Locale.ROOT);
        label.setTextAlign(Paint.Align.LEFT);
        // The format switches to dd.MM when the window is longer than 172800 s (48 h).
        canvas.drawText(timeFormat.format(new Date(from * 1000L)), x0, getHeight() - 4 * dp, label);
        label.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(timeFormat.format(new Date((from + to) / 2 * 1000L)),
                (x0 + x1) / 2, getHeight() - 4 * dp, label);
        label.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(timeFormat.format(new Date(to * 1000L)), x1, getHeight() - 4 * dp, label);

        // линия и заливка под ней; разрыв, если между точками больше gap секунд
        Path path = new Path(), area = new Path();
        // Integer division happens first. A 24 h window gives 86400/360*5 = 1200 s, and a 7-day
        // window gives 8400 s; the minimum is 1200 s.
        long gap = Math.max((to - from) / 360 * 5, 1200);
        float px = 0, py = 0, firstX = 0;
        for (int i = 0; i < ts.length; i++) {
            // Time maps linearly from [from, to] onto [x0, x1]; points outside the window land
            // outside the plot.
            float x = x0 + (float) (ts[i] - from) / (to - from) * (x1 - x0);
            float y = y1 - (tv[i] - lo) / (hi - lo) * (y1 - y0);
            if (i == 0) {
                path.moveTo(x, y);
                area.moveTo(x, y1);
                area.lineTo(x, y);
                firstX = x;
            } else if (ts[i] - ts[i - 1] > gap) {
                // разрыв в данных: линия и заливка начинаются заново
                path.moveTo(x, y);
                // The area drops to the baseline at the previous x, runs along it to the new x and
                // climbs back up, so nothing is filled over the gap.
                area.lineTo(px, y1);
                area.lineTo(x, y1);
                area.lineTo(x, y);
            } else {
                path.lineTo(x, y);
                area.lineTo(x, y);
            }
            px = x;
            py = y;
        }
        // Closing the area runs along the baseline back to the first point's x.
        area.lineTo(px, y1);
        area.lineTo(firstX, y1);
        area.close();
        // заливка: градиент от полупрозрачного голубого к прозрачному
        fill.setShader(new LinearGradient(0, y0, 0, y1, 0x554FF0FF, 0x004FF0FF,
                Shader.TileMode.CLAMP));
        // The fill is drawn first so the line stays on top of it.
        canvas.drawPath(area, fill);
        canvas.drawPath(path, line);
        // px and py still hold the last point after the loop.
        canvas.drawCircle(px, py, 4 * dp, dot);
    }
}
