/*
 * Holds the fixed header fields of one voucher: its id, main and supplementary statuses, org,
 * account table and period. The preset batch groups rows by these fields and keys heads on the id.
 */
package kd.fi.gl.voucher.preset;

import kd.fi.gl.util.VoucherSaveValidatorParam;

public class VoucherHead {

    private final long id;
    private final String mainStatus;
    private final String suppStatus;
    private final long orgId;
    private final long accTabId;
    private final long periodId;
    /**
     * Created fresh for each head and never replaced, but the object itself is handed out through
     * the getter, so callers can fill it in place.
     */
    private final VoucherSaveValidatorParam voucherSaveValidatorParam;
    
    protected VoucherHead(long id, String mainStatus, String suppStatus, long orgId, long accTabId, long periodId){
        this.id = id;
        this.mainStatus = mainStatus;
        this.suppStatus = suppStatus;
        this.orgId = orgId;
        this.accTabId = accTabId;
        this.voucherSaveValidatorParam = new VoucherSaveValidatorParam();
        this.periodId = periodId;
    }
    
    protected long getId() {
        return this.id;
    }

    protected String getMainStatus() {
        return this.mainStatus;
    }

    protected String getSuppStatus() {
        return this.suppStatus;
    }

    protected long getOrgId() {
        return this.orgId;
    }

    protected long getAccTabId() {
        return this.accTabId;
    }
    
    protected long getPeriodId() {
        return this.periodId;
    }
    
    protected VoucherSaveValidatorParam getVoucherSaveValidatorParam() {
        return this.voucherSaveValidatorParam;
    }
    
}
