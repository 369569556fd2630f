// Stand-in for the platform type kd.bos.ext.fi.util.PeriodUtil: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.util;

/** Period ids: type * 100000000 + year * 10000 + number; MAX_PERIOD stands for "no end". */
public class PeriodUtil {
    public static final long MAX_PERIOD = 99999999999L;
    public static final long TYPE_PERIOD_L = 100000000L;
    public static final long YEAR_PERIOD_L = 10000L;

    public static long getTypeid(long periodId) {
        return periodId / TYPE_PERIOD_L;
    }

    public static int getYear(long periodId) {
        return (int) (periodId % TYPE_PERIOD_L / YEAR_PERIOD_L);
    }
}
