// Stand-in for the platform type kd.bos.service.InteTimeZone: not the real platform, only what the general ledger calls.
package kd.bos.service;

import java.util.TimeZone;

public class InteTimeZone {
    private final TimeZone timeZone;

    public InteTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public static InteTimeZone getSysTimeZone() {
        return new InteTimeZone(TimeZone.getDefault());
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    /** Offset of the zone as text, e.g. "+08:00". */
    public String getTimeArea() {
        int minutes = timeZone.getRawOffset() / 60000;
        char sign = minutes < 0 ? '-' : '+';
        minutes = Math.abs(minutes);
        return String.format("%c%02d:%02d", sign, minutes / 60, minutes % 60);
    }
}
