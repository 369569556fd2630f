// Stand-in for the platform type kd.bos.entity.format.TimeFormatObject: not the real platform, only what the general ledger calls.
package kd.bos.entity.format;

public class TimeFormatObject implements java.io.Serializable {
    private String timeFormat = "HH:mm:ss";

    public String getTimeFormat() { return timeFormat; }
    public void setTimeFormat(String timeFormat) { this.timeFormat = timeFormat; }

    public TimeFormatObject() {
    }

    public TimeFormatObject(String timeFormat) {
        this.timeFormat = timeFormat;
    }
}
