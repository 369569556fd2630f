/*
 * Holds an accounting period id with a booked date and a business date. Every date given through
 * the three-argument constructor or a setter passes through DateUtil.makeDateOnDayStrart before it
 * is stored.
 */
package kd.fi.gl.business.vo.voucher;

import java.io.Serializable;
import java.util.Date;

import kd.fi.gl.util.DateUtil;
import kd.sdk.annotation.SdkDeprecated;

public class BookedDate implements Serializable {
    private static final long serialVersionUID = 3329068717156932971L;
    private long periodId;
    private Date bookedDate;
    private Date bizDate;

    /**
     * Leaves periodId at 0 and both dates null, and skips the date handling the other paths apply.
     */
    @SdkDeprecated
    public BookedDate() {
    }

    @SdkDeprecated
    public BookedDate(long periodId, Date bookedDate, Date bizDate) {
        this.periodId = periodId;
        this.bookedDate = DateUtil.makeDateOnDayStrart(bookedDate);
        this.bizDate = DateUtil.makeDateOnDayStrart(bizDate);
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public Date getBookedDate() {
        return bookedDate;
    }

    /**
     * Handles the date the way the three-argument constructor does, so a date stored through
     * either path is treated alike.
     */
    public void setBookedDate(Date bookedDate) {
        this.bookedDate = DateUtil.makeDateOnDayStrart(bookedDate);
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = DateUtil.makeDateOnDayStrart(bizDate);
    }
}
