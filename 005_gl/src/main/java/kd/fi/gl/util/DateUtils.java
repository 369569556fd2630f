package kd.fi.gl.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic and formatting used by queries and reports; day bounds come from DateUtil.
 */
public class DateUtils {

    public static Date now() {
        return new Date();
    }

    /**
     * The start of the date's day.
     */
    public static Date truncateDate(Date date) {
        return DateUtil.makeDateOnDayStrart(date);
    }

    public static String formatString(Date date, String pattern) {
        // A new SimpleDateFormat each call, since instances are not thread-safe.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static boolean isSameDay(Date d1, Date d2) {
        if (d1 == null || d2 == null) {
            return false;
        }
        // Both are cut to their day start in the default time zone.
        return truncateDate(d1).equals(truncateDate(d2));
    }

    /**
     * The start of the day days after the date's day.
     */
    public static Date getNextDay(Date date, int days) {
        // date must not be null, because addDays would call setTime with null.
        return addDays(truncateDate(date), days);
    }

    /**
     * The start of the day days before the date's day.
     */
    public static Date getLastDay(Date date, int days) {
        return addDays(truncateDate(date), -days);
    }

    private static Date addDays(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    /**
     * The start of the last day of the date's month.
     */
    public static Date getMaxMonthDate(Date date) {
        // The last day of the month at 00:00:00.000, not its end.
        return truncateDate(DateUtil.getLastMonthDay(date, 0));
    }

    /**
     * A data set expression giving the date's day as a date value.
     */
    public static String getYearMonthDayFuncStr(Date date) {
        // The day is written as yyyy-MM-dd, so the time of day is dropped.
        return String.format("to_date('%s','yyyy-MM-dd')", formatString(date, "yyyy-MM-dd"));
    }
}
