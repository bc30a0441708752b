/*
 * Shared ARGB colour constants and small formatters for temperatures and timestamps. when checks
 * the timestamp's calendar day, in the default time zone, against today and yesterday.
 */
package ru.torsarix.meteo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Общие константы цветов и форматтеры. */
final class Fmt {

    static final int TEXT = 0xFFECF0FA;
    static final int DIM = 0xFF96A0C3;
    static final int CYAN = 0xFF4FF0FF;     // холодно
    static final int PINK = 0xFFFF5AD9;     // акцент
    static final int GREEN = 0xFF50E18C;    // ок
    static final int ORANGE = 0xFFFFB046;   // тепло
    static final int RED = 0xFFFF5A5A;      // жара
    static final int BLUE = 0xFF6EA0FF;     // сильный мороз
    static final int BG = 0xFF0A0E26;
    static final int PANEL = 0xFF161E46;
    static final int LINE = 0xFF2A3570;

    /** Температура со знаком минуса (U+2212) и десятыми через запятую. */
    static String temp(double v) {
        // Rounding to tenths happens before the sign check: −0.04 rounds to 0.0, so it shows
        // "0,0°" with no minus sign.
        double r = Math.round(v * 10) / 10.0;
        String s = String.format(Locale.ROOT, "%.1f", Math.abs(r)).replace('.', ',');
        return (r < 0 ? "−" : "") + s + "°";
    }

    /** Температура → цвет. */
    static int tempColor(double v) {
        // Each threshold is an exclusive upper bound: −10 is CYAN and 22 is ORANGE.
        if (v < -10) return BLUE;
        if (v < 5) return CYAN;
        if (v < 22) return GREEN;
        if (v < 30) return ORANGE;
        return RED;
    }

    /** "HH:mm" сегодня, "вчера HH:mm", а прочее — "дд.мм HH:mm". */
    static String when(long sec) {
        Date d = new Date(sec * 1000L);
        Calendar now = Calendar.getInstance();
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        String hm = new SimpleDateFormat("HH:mm", Locale.ROOT).format(d);
        if (sameDay(c, now)) {
            return hm;
        }
        // Calendar.add changes the year across a year boundary, so on 1 January "yesterday"
        // correctly matches 31 December.
        now.add(Calendar.DAY_OF_YEAR, -1);   // теперь это вчера
        if (sameDay(c, now)) {
            return "вчера " + hm;
        }
        return new SimpleDateFormat("dd.MM HH:mm", Locale.ROOT).format(d);
    }

    /**
     * Both YEAR and DAY_OF_YEAR are compared, so the same date in a different year does not match.
     */
    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    private Fmt() {
    }
}
