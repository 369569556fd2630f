/*
 * Mutable holder of an org, account table and period id; sameGroup compares all three against
 * given values.
 */
package kd.fi.gl.voucher.preset;

/**
 * 一批预设处理的分组：同一组织、科目表、期间
 */
public class BatchGroup {

    private long orgId;

    private long accTabId;

    private long periodId;

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getAccTabId() {
        return accTabId;
    }

    public void setAccTabId(long accTabId) {
        this.accTabId = accTabId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public boolean sameGroup(long orgId, long accTabId, long periodId) {
        // All three ids must match exactly; fields never set stay 0 and match only 0.
        return this.orgId == orgId && this.accTabId == accTabId && this.periodId == periodId;
    }
}
