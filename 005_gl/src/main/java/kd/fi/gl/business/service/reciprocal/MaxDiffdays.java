package kd.fi.gl.business.service.reciprocal;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Tracks the largest number of days by which a current-account entry's booked date lies after
 * its business date.
 */
public class MaxDiffdays {

    /**
     * Starts at 0, so the result is never negative.
     */
    private int maxDay;

    /**
     * Takes one entry into account; missing dates are ignored.
     */
    public void calMax(Date bizDate, Date bookedDate) {
        if (bizDate == null || bookedDate == null) {
            return;
        }
        // toDays truncates: 36 hours gives 1. A booked date before the business date gives a
        // negative count, which never raises the maximum.
        long days = TimeUnit.MILLISECONDS.toDays(bookedDate.getTime() - bizDate.getTime());
        if (days > maxDay) {
            maxDay = (int) days;
        }
    }

    public int getMaxDay() {
        return maxDay;
    }
}
