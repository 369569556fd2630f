package kd.fi.gl.accountref.constant;

/**
 * Common part of a balance row moved by an account-table version change: the row id, the account
 * (master and concrete id), the assist group with its value string, currency and period range.
 */
public abstract class AbstractBalData {

    private Long id;

    private Long acctMasterId;

    private Long acctPKId;

    /**
     * Never null: 0 means the row has no assist group, and the setter turns null into 0.
     */
    private Long assgrpId = 0L;

    private String assval;

    /** the old assist group can be kept for the new account as it is */
    private boolean assgrpMatch;

    private Long currencyId;

    private Long periodId;

    private Long endPeriodId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAcctMasterId() {
        return acctMasterId;
    }

    public void setAcctMasterId(Long acctMasterId) {
        this.acctMasterId = acctMasterId;
    }

    public Long getAcctPKId() {
        return acctPKId;
    }

    public void setAcctPKId(Long acctPKId) {
        this.acctPKId = acctPKId;
    }

    public Long getAssgrpId() {
        return assgrpId;
    }

    public void setAssgrpId(Long assgrpId) {
        // Null is stored as 0, so callers can compare against 0L without a null check.
        this.assgrpId = assgrpId == null ? 0L : assgrpId;
    }

    public String getAssval() {
        return assval;
    }

    public void setAssval(String assval) {
        this.assval = assval;
    }

    public boolean isAssgrpMatch() {
        return assgrpMatch;
    }

    public void setAssgrpMatch(boolean assgrpMatch) {
        this.assgrpMatch = assgrpMatch;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getEndPeriodId() {
        return endPeriodId;
    }

    public void setEndPeriodId(Long endPeriodId) {
        this.endPeriodId = endPeriodId;
    }
}
