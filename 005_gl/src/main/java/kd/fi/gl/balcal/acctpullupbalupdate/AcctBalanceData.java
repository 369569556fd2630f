/*
 * Mutable holder for one key's summed balances in one period, with local, for and qty values for
 * begin, debit, credit, year debit, year credit and end. buildData fills it from a query row.
 * recalbal then overwrites its begin, year and end values from the previous period's instance, and
 * getParam reads it into an insert row. Amounts for each enabled local-currency config are kept in
 * a map keyed by column name.
 */
package kd.fi.gl.balcal.acctpullupbalupdate;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

class AcctBalanceData {
    /**
     * 表示这条“科目余额表”数据的期间
     */
    private long periodId;
    /**
     * Each amount comes as a local, for and qty triple. recalbal rewrites the begin, year and end
     * triples, while debit and credit keep the queried sums.
     */
    private BigDecimal beginlocal;
    private BigDecimal beginfor;
    private BigDecimal beginqty;
    private BigDecimal debitlocal;
    private BigDecimal debitfor;
    private BigDecimal debitqty;
    private BigDecimal creditlocal;
    private BigDecimal creditfor;
    private BigDecimal creditqty;
    private BigDecimal yeardebitlocal;
    private BigDecimal yeardebitfor;
    private BigDecimal yeardebitqty;
    private BigDecimal yearcreditlocal;
    private BigDecimal yearcreditfor;
    private BigDecimal yearcreditqty;
    private BigDecimal endlocal;
    private BigDecimal endfor;
    private BigDecimal endqty;
    /**
     * Summed from fcount and written to the insert unchanged; recalbal never adjusts it.
     */
    private int count;
    /** 多币别取值**/
    private Map<String, BigDecimal> mulLocalAmt;

    /**
     * The map is created here so that putMulLocalAmt works straight after construction.
     */
    public AcctBalanceData() {
        mulLocalAmt = new HashMap<>();
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public BigDecimal getBeginlocal() {
        return beginlocal;
    }

    public void setBeginlocal(BigDecimal beginlocal) {
        this.beginlocal = beginlocal;
    }

    public BigDecimal getBeginfor() {
        return beginfor;
    }

    public void setBeginfor(BigDecimal beginfor) {
        this.beginfor = beginfor;
    }

    public BigDecimal getBeginqty() {
        return beginqty;
    }

    public void setBeginqty(BigDecimal beginqty) {
        this.beginqty = beginqty;
    }

    public BigDecimal getDebitlocal() {
        return debitlocal;
    }

    public void setDebitlocal(BigDecimal debitlocal) {
        this.debitlocal = debitlocal;
    }

    public BigDecimal getDebitfor() {
        return debitfor;
    }

    public void setDebitfor(BigDecimal debitfor) {
        this.debitfor = debitfor;
    }

    public BigDecimal getDebitqty() {
        return debitqty;
    }

    public void setDebitqty(BigDecimal debitqty) {
        this.debitqty = debitqty;
    }

    public BigDecimal getCreditlocal() {
        return creditlocal;
    }

    public void setCreditlocal(BigDecimal creditlocal) {
        this.creditlocal = creditlocal;
    }

    public BigDecimal getCreditfor() {
        return creditfor;
    }

    public void setCreditfor(BigDecimal creditfor) {
        this.creditfor = creditfor;
    }

    public BigDecimal getCreditqty() {
        return creditqty;
    }

    public void setCreditqty(BigDecimal creditqty) {
        this.creditqty = creditqty;
    }

    public BigDecimal getYeardebitlocal() {
        return yeardebitlocal;
    }

    public void setYeardebitlocal(BigDecimal yeardebitlocal) {
        this.yeardebitlocal = yeardebitlocal;
    }

    public BigDecimal getYeardebitfor() {
        return yeardebitfor;
    }

    public void setYeardebitfor(BigDecimal yeardebitfor) {
        this.yeardebitfor = yeardebitfor;
    }

    public BigDecimal getYeardebitqty() {
        return yeardebitqty;
    }

    public void setYeardebitqty(BigDecimal yeardebitqty) {
        this.yeardebitqty = yeardebitqty;
    }

    public BigDecimal getYearcreditlocal() {
        return yearcreditlocal;
    }

    public void setYearcreditlocal(BigDecimal yearcreditlocal) {
        this.yearcreditlocal = yearcreditlocal;
    }

    public BigDecimal getYearcreditfor() {
        return yearcreditfor;
    }

    public void setYearcreditfor(BigDecimal yearcreditfor) {
        this.yearcreditfor = yearcreditfor;
    }

    public BigDecimal getYearcreditqty() {
        return yearcreditqty;
    }

    public void setYearcreditqty(BigDecimal yearcreditqty) {
        this.yearcreditqty = yearcreditqty;
    }

    public BigDecimal getEndlocal() {
        return endlocal;
    }

    public void setEndlocal(BigDecimal endlocal) {
        this.endlocal = endlocal;
    }

    public BigDecimal getEndfor() {
        return endfor;
    }

    public void setEndfor(BigDecimal endfor) {
        this.endfor = endfor;
    }

    public BigDecimal getEndqty() {
        return endqty;
    }

    public void setEndqty(BigDecimal endqty) {
        this.endqty = endqty;
    }

    /**
     * Returns the live map, not a copy; getParam reads from it directly.
     */
    public Map<String, BigDecimal> getMulLocalAmt() {
        return mulLocalAmt;
    }

    /**
     * Replaces the whole map; a null argument makes the next putMulLocalAmt throw
     * NullPointerException.
     */
    public void setMulLocalAmt(Map<String, BigDecimal> mulLocalAmt) {
        this.mulLocalAmt = mulLocalAmt;
    }

    /**
     * A null value is stored as zero, so any key put here later reads back as zero rather than
     * null.
     */
    public void putMulLocalAmt(String key, BigDecimal value) {
        this.mulLocalAmt.put(key, value == null ? BigDecimal.ZERO : value);

    }
}
