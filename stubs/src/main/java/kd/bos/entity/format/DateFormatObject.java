// Stand-in for the platform type kd.bos.entity.format.DateFormatObject: not the real platform, only what the general ledger calls.
package kd.bos.entity.format;

public class DateFormatObject implements java.io.Serializable {
    private String dateFormat = "yyyy-MM-dd";

    public String getDateFormat() { return dateFormat; }
    public void setDateFormat(String dateFormat) { this.dateFormat = dateFormat; }

    public DateFormatObject() {
    }

    public DateFormatObject(String dateFormat) {
        this.dateFormat = dateFormat;
    }
}
