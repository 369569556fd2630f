package kd.fi.gl.balcal;

/**
 * One stored balance row: its id, the period range it covers, the book it belongs to and the
 * number of voucher entries summed into it.
 */
public abstract class Data {

    /**
     * Set only by the constructor; there is no setter.
     */
    private long id;

    private long periodId;

    private long endPeriodId;

    private long orgId;

    private long btId;

    private long accountTableId;

    private long acctId;

    /**
     * Starts at 0 and never becomes negative through setCount, which maps null to 0.
     */
    private int count;

    protected Data(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public long getEndPeriodId() {
        return endPeriodId;
    }

    public void setEndPeriodId(long endPeriodId) {
        this.endPeriodId = endPeriodId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getBtId() {
        return btId;
    }

    public void setBtId(long btId) {
        this.btId = btId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public long getAcctId() {
        return acctId;
    }

    public void setAcctId(long acctId) {
        this.acctId = acctId;
    }

    public int getCount() {
        return count;
    }

    /**
     * A null count (no row value) counts as zero.
     */
    public void setCount(Integer count) {
        this.count = count == null ? 0 : count;
    }

    @Override
    public String toString() {
        // Only id, periods and count are printed; subclasses put their amounts in front of this.
        return "id:" + id + ",periodId:" + periodId + ",endPeriodId:" + endPeriodId + ",count:" + count;
    }
}
