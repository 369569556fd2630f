// Stand-in for the platform type kd.bos.servicehelper.TimeServiceHelper: not the real platform, only what the general ledger calls.
package kd.bos.servicehelper;

import java.util.Calendar;
import java.util.Date;

public class TimeServiceHelper {
    public static Date now() {
        return new Date();
    }

    public static Date today() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static long getCurrentSystemTime() {
        return System.currentTimeMillis();
    }
}
