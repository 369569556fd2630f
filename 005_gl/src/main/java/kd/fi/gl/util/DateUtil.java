package kd.fi.gl.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Day and month bounds of dates, in the server's time zone.
 */
public class DateUtil {

    /**
     * 00:00:00.000 of the date's day; null stays null.
     */
    public static Date makeDateOnDayStrart(Date date) {
        if (date == null) {
            return null;
        }
        // Uses the server's default time zone and locale.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * 23:59:59.999 of the date's day; null stays null.
     */
    public static Date makeDateOnDayEnd(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        // 999 milliseconds, so a "<=" test covers the whole day.
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTime();
    }

    /**
     * The start of the first day of the month monthOffset months from the date's month (0 for its
     * own month, -1 for the one before).
     */
    public static Date getFirstMonthDay(Date date, int monthOffset) {
        // date must not be null, because setTime fails on the null that makeDateOnDayStrart
        // answers.
        Calendar cal = Calendar.getInstance();
        cal.setTime(makeDateOnDayStrart(date));
        cal.add(Calendar.MONTH, monthOffset);
        // Day 1 is set after the month shift, so the day of the month can't push the result into
        // another month.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    /**
     * The end of the last day of the month monthOffset months from the date's month.
     */
    public static Date getLastMonthDay(Date date, int monthOffset) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getFirstMonthDay(date, monthOffset));
        // getActualMaximum follows the month's real length; for example, February of a leap year
        // gives 29.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return makeDateOnDayEnd(cal.getTime());
    }
}
