/*
 * Immutable book record built by VoucherImportContext.init from one gl_accountbook row and stored
 * there under its org id and book type id, so the book of an imported voucher is found by org and
 * book type without another query. The base currency is kept both as id and as number, and the
 * period type links the book to the periods that init loads for that type.
 */
package kd.fi.gl.formplugin.voucher.ipt;

/**
 * The account book an imported voucher goes to.
 */
public class VoucherImportBookInfo {

    private final long id;
    private final long orgId;
    private final long bookTypeId;
    private final long baseCurrencyId;
    private final String baseCurrencyNumber;
    private final long periodTypeId;
    /**
     * Current period of the book, read from the book row's curperiod column.
     */
    private final long curPeriodId;

    public VoucherImportBookInfo(long id, long orgId, long bookTypeId, long baseCurrencyId, String baseCurrencyNumber,
            long periodTypeId, long curPeriodId) {
        this.id = id;
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
        this.baseCurrencyId = baseCurrencyId;
        this.baseCurrencyNumber = baseCurrencyNumber;
        this.periodTypeId = periodTypeId;
        this.curPeriodId = curPeriodId;
    }

    public long getId() {
        return id;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public long getBaseCurrencyId() {
        return baseCurrencyId;
    }

    public String getBaseCurrencyNumber() {
        return baseCurrencyNumber;
    }

    public long getPeriodTypeId() {
        return periodTypeId;
    }

    public long getCurPeriodId() {
        return curPeriodId;
    }
}
