package app.tv;

import java.util.Calendar;

/** Local calendar helpers for the programme guide. */
public final class TimeUtil {

    private TimeUtil() {
    }

    /** Local midnight of the day holding timeMs, in the default time zone. */
    public static long startOfDay(long timeMs) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMs);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
