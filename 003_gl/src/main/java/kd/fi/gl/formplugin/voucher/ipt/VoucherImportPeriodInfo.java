/*
 * Immutable period taken from a bd_period row by VoucherImportContext.init. That class indexes it
 * by number and type, lists it by type in begin-date order, and keeps its end date by id.
 */
package kd.fi.gl.formplugin.voucher.ipt;

import java.util.Date;

/**
 * A period an imported voucher may be booked in.
 */
public class VoucherImportPeriodInfo {

    private final long id;
    private final long periodTypeId;
    private final String number;
    private final Date beginDate;
    private final Date endDate;

    public VoucherImportPeriodInfo(Long id, Long periodTypeId, String number, Date beginDate, Date endDate) {
        // A null id or period type becomes 0, so the long getters never unbox null; the number and
        // dates are kept as given and may be null.
        this.id = id == null ? 0L : id;
        this.periodTypeId = periodTypeId == null ? 0L : periodTypeId;
        this.number = number;
        this.beginDate = beginDate;
        this.endDate = endDate;
    }

    public long getId() {
        return id;
    }

    public long getPeriodTypeId() {
        return periodTypeId;
    }

    public String getNumber() {
        return number;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
