/*
 * Holds a snapshot of common voucher fields, read once in the constructor from the wrapped object.
 * The getters return these cached values. Only setSendNotice and setBizDate also write back to the
 * underlying object, and localSet is a flag kept only in the wrapper.
 */
package kd.fi.gl.voucher.validate;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.business.vo.voucher.IVoucher;
import kd.fi.gl.wrap.DynWrapper;

/**
 * 缓存凭证的常用字段值
 */
public class VchDynWrapper extends DynWrapper implements IVoucher {
    private long orgId;
    private long bookTypeId;
    private long periodId;
    private DynWrapper period;
    private DynWrapper voucherType;
    private long voucherTypeMasterId;
    private long locCurId;
    private int locCurAmtPrecision;
    private String sourceType;
    private boolean sendNotice;
    private boolean reverse;
    private Date bizDate;
    private Date bookedDate;
    private boolean localSet;

    public VchDynWrapper(DynamicObject dyn) {
        super(dyn);
        // Values are fixed at construction, so the getters do not see changes made to the
        // underlying object later by other code.
        this.initValue();
    }

    private void initValue() {
        this.orgId = this.getLong("org.id");
        this.bookTypeId = this.getLong("booktype.id");
        this.periodId = this.getLong("period.id");
        // period and voucherType are wrappers over the referenced objects, while the ids beside
        // them are read as plain longs.
        this.period = this.getDynWrapper("period");
        this.voucherType = this.getDynWrapper("vouchertype");
        this.voucherTypeMasterId = this.getLong("vouchertype.masterid");
        this.locCurId = this.getLong("localcur.id");
        this.locCurAmtPrecision = this.getInt("localcur.amtprecision");
        this.sourceType = this.getString("sourcetype");
        this.sendNotice = this.getBoolean("sendnotice");
        this.reverse = this.getBoolean("isreverse");
        this.bizDate = this.getDate("bizdate");
        this.bookedDate = this.getDate("bookeddate");
    }

    public long getOrgId() {
        return orgId;
    }

    public long getBookTypeId() {
        return this.bookTypeId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public DynWrapper getPeriod() {
        return period;
    }

    public DynWrapper getVoucherType() {
        return voucherType;
    }

    public long getVoucherTypeMasterId() {
        return voucherTypeMasterId;
    }

    public long getLocCurId() {
        return locCurId;
    }

    public int getLocCurAmtPrecision() {
        return locCurAmtPrecision;
    }

    public String getSourceType() {
        return sourceType;
    }

    public boolean isSendNotice() {
        return sendNotice;
    }

    /**
     * Updates both the cached field and the wrapped object, so the two stay in agreement.
     */
    public void setSendNotice(boolean sendNotice) {
        this.sendNotice = sendNotice;
        this.set("sendnotice", sendNotice);
    }

    public boolean isReverse() {
        return reverse;
    }

    public Date getBizDate() {
        return bizDate;
    }

    /**
     * Returns the same value as getLocCurId, under another name.
     */
    public long getLocalCurId() {
        return getLocCurId();
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
        this.set("bizdate", bizDate);
    }

    public Date getBookedDate() {
        return bookedDate;
    }

    /**
     * Not read from the voucher; it starts false and changes only through setLocalSet.
     */
    public boolean isLocalSet() {
        return localSet;
    }

    public void setLocalSet(boolean localSet) {
        this.localSet = localSet;
    }
}
