/*
 * Holds one source bill of a voucher, identified by type and id. Its status, journal flag and
 * cashier are filled in later by a batch load, and statusCheckable and getHasJournal then answer
 * whether the voucher can be cashier-checked automatically.
 */
package kd.fi.gl.voucher.validate;

/**
 * 凭证的来源单据（业务单据生成的凭证），用于提交时判断凭证能否自动出纳复核：
 * 来源单据已付款/收款（已审核），已登日记账，且有出纳
 */
public class CheckableSource {

    private final String sourceBillType;

    private final long sourceBillId;

    private String billStatus;

    private boolean hasJournal;

    /**
     * Zero means no cashier; the value stays zero until a loaded cashier is set.
     */
    private long cashierId;

    public CheckableSource(String sourceBillType, long sourceBillId) {
        this.sourceBillType = sourceBillType;
        this.sourceBillId = sourceBillId;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public long getSourceBillId() {
        return sourceBillId;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public void setHasJournal(boolean hasJournal) {
        this.hasJournal = hasJournal;
    }

    public void setCashierId(long cashierId) {
        this.cashierId = cashierId;
    }

    /** 来源单据已审核且有出纳 */
    public boolean statusCheckable() {
        // Both conditions are needed. A null status, left when the bill type has no billstatus
        // field, fails, and so does a cashier still at zero.
        return "C".equals(billStatus) && cashierId != 0L;
    }

    public boolean getHasJournal() {
        return hasJournal;
    }

    public long getCashierId() {
        return cashierId;
    }
}
