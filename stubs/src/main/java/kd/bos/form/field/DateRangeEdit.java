// Stand-in for the platform type kd.bos.form.field.DateRangeEdit: not the real platform, only what the general ledger calls.
package kd.bos.form.field;

import java.util.Date;

public class DateRangeEdit extends FieldEdit {
    private Date minDate;
    private Date maxDate;

    public Date getMinDate() {
        return minDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }
}
