/*
 * Holds one account balance row as a set of amounts, each in three variants named For, Local and
 * Qty: begin, period debit and credit, year-to-date debit and credit, and end. Every setter maps
 * null to zero, so handlers such as UnTransUpdateFutrueBalHandler can call subtract on any getter
 * without null checks. The id, account, assist group, currency and period fields come from
 * AbstractBalData.
 */
package kd.fi.gl.accountref.constant;

import java.math.BigDecimal;

/**
 * One account balance row (gl_balance or gl_acctbalance) moved by an account-table version change.
 * Amounts never hold null: a missing value is kept as zero.
 */
public class BalData extends AbstractBalData {

    /**
     * 0 means no measure unit; the setter turns null into this value.
     */
    private Long measureUnitId = 0L;

    /**
     * A primitive int, so the setter takes an Integer and maps null to 0 to avoid a
     * NullPointerException when unboxing a missing column.
     */
    private int periodYear;

    /**
     * Same null-to-0 rule; UnTransUpdateFutrueBalHandler deletes a row only when this is 0 and its
     * period debit and credit are all zero.
     */
    private int count;

    /**
     * Balance at the start of the period; the undo step takes a transfer's carried amounts from
     * these fields of the row at the transfer period.
     */
    private BigDecimal beginFor = BigDecimal.ZERO;
    private BigDecimal beginLocal = BigDecimal.ZERO;
    private BigDecimal beginQty = BigDecimal.ZERO;
    /**
     * Debit and credit booked in this period alone.
     */
    private BigDecimal debitFor = BigDecimal.ZERO;
    private BigDecimal debitLocal = BigDecimal.ZERO;
    private BigDecimal debitQty = BigDecimal.ZERO;
    private BigDecimal creditFor = BigDecimal.ZERO;
    private BigDecimal creditLocal = BigDecimal.ZERO;
    private BigDecimal creditQty = BigDecimal.ZERO;
    /**
     * Debits and credits from the start of the year through this period; subtracting the period
     * amount gives the part before it, e.g. year 40 minus period 10 leaves 30.
     */
    private BigDecimal yearDebitFor = BigDecimal.ZERO;
    private BigDecimal yearDebitLocal = BigDecimal.ZERO;
    private BigDecimal yearDebitQty = BigDecimal.ZERO;
    private BigDecimal yearCreditFor = BigDecimal.ZERO;
    private BigDecimal yearCreditLocal = BigDecimal.ZERO;
    private BigDecimal yearCreditQty = BigDecimal.ZERO;
    /**
     * Balance at the end of the period; the undo step lowers it by the same begin amounts it
     * removes.
     */
    private BigDecimal endFor = BigDecimal.ZERO;
    private BigDecimal endLocal = BigDecimal.ZERO;
    private BigDecimal endQty = BigDecimal.ZERO;

    public Long getMeasureUnitId() {
        return measureUnitId;
    }

    public void setMeasureUnitId(Long measureUnitId) {
        this.measureUnitId = measureUnitId == null ? 0L : measureUnitId;
    }

    public int getPeriodYear() {
        return periodYear;
    }

    public void setPeriodYear(Integer periodYear) {
        this.periodYear = periodYear == null ? 0 : periodYear;
    }

    public int getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count == null ? 0 : count;
    }

    public BigDecimal getBeginFor() {
        return beginFor;
    }

    /**
     * Each amount setter has this shape: null becomes BigDecimal.ZERO and any other value is
     * stored as given, scale included.
     */
    public void setBeginFor(BigDecimal beginFor) {
        this.beginFor = beginFor == null ? BigDecimal.ZERO : beginFor;
    }

    public BigDecimal getBeginLocal() {
        return beginLocal;
    }

    public void setBeginLocal(BigDecimal beginLocal) {
        this.beginLocal = beginLocal == null ? BigDecimal.ZERO : beginLocal;
    }

    public BigDecimal getBeginQty() {
        return beginQty;
    }

    public void setBeginQty(BigDecimal beginQty) {
        this.beginQty = beginQty == null ? BigDecimal.ZERO : beginQty;
    }

    public BigDecimal getDebitFor() {
        return debitFor;
    }

    public void setDebitFor(BigDecimal debitFor) {
        this.debitFor = debitFor == null ? BigDecimal.ZERO : debitFor;
    }

    public BigDecimal getDebitLocal() {
        return debitLocal;
    }

    public void setDebitLocal(BigDecimal debitLocal) {
        this.debitLocal = debitLocal == null ? BigDecimal.ZERO : debitLocal;
    }

    public BigDecimal getDebitQty() {
        return debitQty;
    }

    public void setDebitQty(BigDecimal debitQty) {
        this.debitQty = debitQty == null ? BigDecimal.ZERO : debitQty;
    }

    public BigDecimal getCreditFor() {
        return creditFor;
    }

    public void setCreditFor(BigDecimal creditFor) {
        this.creditFor = creditFor == null ? BigDecimal.ZERO : creditFor;
    }

    public BigDecimal getCreditLocal() {
        return creditLocal;
    }

    public void setCreditLocal(BigDecimal creditLocal) {
        this.creditLocal = creditLocal == null ? BigDecimal.ZERO : creditLocal;
    }

    public BigDecimal getCreditQty() {
        return creditQty;
    }

    public void setCreditQty(BigDecimal creditQty) {
        this.creditQty = creditQty == null ? BigDecimal.ZERO : creditQty;
    }

    public BigDecimal getYearDebitFor() {
        return yearDebitFor;
    }

    public void setYearDebitFor(BigDecimal yearDebitFor) {
        this.yearDebitFor = yearDebitFor == null ? BigDecimal.ZERO : yearDebitFor;
    }

    public BigDecimal getYearDebitLocal() {
        return yearDebitLocal;
    }

    public void setYearDebitLocal(BigDecimal yearDebitLocal) {
        this.yearDebitLocal = yearDebitLocal == null ? BigDecimal.ZERO : yearDebitLocal;
    }

    public BigDecimal getYearDebitQty() {
        return yearDebitQty;
    }

    public void setYearDebitQty(BigDecimal yearDebitQty) {
        this.yearDebitQty = yearDebitQty == null ? BigDecimal.ZERO : yearDebitQty;
    }

    public BigDecimal getYearCreditFor() {
        return yearCreditFor;
    }

    public void setYearCreditFor(BigDecimal yearCreditFor) {
        this.yearCreditFor = yearCreditFor == null ? BigDecimal.ZERO : yearCreditFor;
    }

    public BigDecimal getYearCreditLocal() {
        return yearCreditLocal;
    }

    public void setYearCreditLocal(BigDecimal yearCreditLocal) {
        this.yearCreditLocal = yearCreditLocal == null ? BigDecimal.ZERO : yearCreditLocal;
    }

    public BigDecimal getYearCreditQty() {
        return yearCreditQty;
    }

    public void setYearCreditQty(BigDecimal yearCreditQty) {
        this.yearCreditQty = yearCreditQty == null ? BigDecimal.ZERO : yearCreditQty;
    }

    public BigDecimal getEndFor() {
        return endFor;
    }

    public void setEndFor(BigDecimal endFor) {
        this.endFor = endFor == null ? BigDecimal.ZERO : endFor;
    }

    public BigDecimal getEndLocal() {
        return endLocal;
    }

    public void setEndLocal(BigDecimal endLocal) {
        this.endLocal = endLocal == null ? BigDecimal.ZERO : endLocal;
    }

    public BigDecimal getEndQty() {
        return endQty;
    }

    /**
     * Last of the amount setters, with the same null-to-zero rule.
     */
    public void setEndQty(BigDecimal endQty) {
        this.endQty = endQty == null ? BigDecimal.ZERO : endQty;
    }
}
