package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates and times as text. The forbidden-time checks compare getCurrentTime() with the config's
 * bounds as strings, so the time of day is always zero-padded "HH:mm:ss".
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * The time of day, "HH:mm:ss".
     */
    public static String getCurrentTime() {
        return new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(new Date());
    }

    /**
     * Date and time, "yyyy-MM-dd HH:mm:ss".
     */
    public static String getCurrentDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    /**
     * Seconds as "mm:ss"; minutes go past 59 rather than adding hours (3725 gives "62:05").
     */
    public static String formatSeconds(long seconds) {
        return String.format(Locale.CHINA, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The text read with the pattern; today when it can't be read.
     */
    public static Calendar parse(String text, String pattern) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(new SimpleDateFormat(pattern, Locale.CHINA).parse(text));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return calendar;
    }

    public static Calendar now() {
        return Calendar.getInstance();
    }

    /**
     * Whether time lies in the window from begin to end, all three in one fixed-width format such as
     * "HH:mm:ss". A window whose begin sorts after its end runs across midnight: from "22:00" to
     * "06:00", both "23:30" and "05:00" lie in it and "12:00" does not.
     */
    public static boolean isInWindow(String time, String begin, String end) {
        return begin.compareTo(end) <= 0
                ? time.compareTo(begin) >= 0 && time.compareTo(end) <= 0
                : time.compareTo(begin) >= 0 || time.compareTo(end) <= 0;
    }
}
