/*
 * Holds one stored balance row, identified by the id handed to Data: begin, period debit and
 * credit, year-to-date debit and credit, and end amounts, each in foreign currency, local currency
 * and quantity, plus a map of further local-currency amounts keyed by a MetaField's metaId. Unlike
 * the log classes, the eighteen amount fields have no initial value and stay null until a setter
 * runs, so code reading them must cope with null. The class only stores values; no method here
 * derives one amount from another.
 */
package kd.fi.gl.balcal;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.fi.bd.business.vo.MetaField;

public class BalanceData extends Data{
    private BigDecimal beginFor;
    private BigDecimal beginLocal;
    private BigDecimal beginQty;
    /**
     * Period movements, kept apart from the year-to-date totals below; the setters accept any
     * value, null included, and nothing here checks that end equals begin plus movements.
     */
    private BigDecimal debitFor;
    private BigDecimal creditFor;
    private BigDecimal debitLocal;
    private BigDecimal creditLocal;
    private BigDecimal debitQty;
    private BigDecimal creditQty;
    private BigDecimal yearDebitFor;
    private BigDecimal yearDebitLocal;
    private BigDecimal yearCreditFor;
    private BigDecimal yearCreditLocal;
    private BigDecimal yearDebitQty;
    private BigDecimal yearCreditQty;
    private BigDecimal endFor;
    private BigDecimal endLocal;
    private BigDecimal endQty;

    public BalanceData(long id){
        super(id);
    }

    /**
     * Extra local-currency amounts keyed by MetaField.getMetaId(); the map starts empty and this
     * class fills it only through putMulLocalAmt.
     */
    private Map<String,BigDecimal> mulLocalCurAmt = new HashMap<>();

    public BigDecimal getBeginFor() {
        return beginFor;
    }

    public void setBeginFor(BigDecimal beginFor) {
        this.beginFor = beginFor;
    }

    public BigDecimal getBeginLocal() {
        return beginLocal;
    }

    public void setBeginLocal(BigDecimal beginLocal) {
        this.beginLocal = beginLocal;
    }

    public BigDecimal getBeginQty() {
        return beginQty;
    }

    public void setBeginQty(BigDecimal beginQty) {
        this.beginQty = beginQty;
    }

    public BigDecimal getDebitFor() {
        return debitFor;
    }

    public void setDebitFor(BigDecimal debitFor) {
        this.debitFor = debitFor;
    }

    public BigDecimal getCreditFor() {
        return creditFor;
    }

    public void setCreditFor(BigDecimal creditFor) {
        this.creditFor = creditFor;
    }

    public BigDecimal getDebitLocal() {
        return debitLocal;
    }

    public void setDebitLocal(BigDecimal debitLocal) {
        this.debitLocal = debitLocal;
    }

    public BigDecimal getCreditLocal() {
        return creditLocal;
    }

    public void setCreditLocal(BigDecimal creditLocal) {
        this.creditLocal = creditLocal;
    }

    public BigDecimal getDebitQty() {
        return debitQty;
    }

    public void setDebitQty(BigDecimal debitQty) {
        this.debitQty = debitQty;
    }

    public BigDecimal getCreditQty() {
        return creditQty;
    }

    public void setCreditQty(BigDecimal creditQty) {
        this.creditQty = creditQty;
    }

    public BigDecimal getYearDebitFor() {
        return yearDebitFor;
    }

    public void setYearDebitFor(BigDecimal yearDebitFor) {
        this.yearDebitFor = yearDebitFor;
    }

    public BigDecimal getYearDebitLocal() {
        return yearDebitLocal;
    }

    public void setYearDebitLocal(BigDecimal yearDebitLocal) {
        this.yearDebitLocal = yearDebitLocal;
    }

    public BigDecimal getYearCreditFor() {
        return yearCreditFor;
    }

    public void setYearCreditFor(BigDecimal yearCreditFor) {
        this.yearCreditFor = yearCreditFor;
    }

    public BigDecimal getYearCreditLocal() {
        return yearCreditLocal;
    }

    public void setYearCreditLocal(BigDecimal yearCreditLocal) {
        this.yearCreditLocal = yearCreditLocal;
    }

    public BigDecimal getYearDebitQty() {
        return yearDebitQty;
    }

    public void setYearDebitQty(BigDecimal yearDebitQty) {
        this.yearDebitQty = yearDebitQty;
    }

    public BigDecimal getYearCreditQty() {
        return yearCreditQty;
    }

    public void setYearCreditQty(BigDecimal yearCreditQty) {
        this.yearCreditQty = yearCreditQty;
    }

    public BigDecimal getEndFor() {
        return endFor;
    }

    public void setEndFor(BigDecimal endFor) {
        this.endFor = endFor;
    }

    public BigDecimal getEndLocal() {
        return endLocal;
    }

    public void setEndLocal(BigDecimal endLocal) {
        this.endLocal = endLocal;
    }

    public BigDecimal getEndQty() {
        return endQty;
    }

    public void setEndQty(BigDecimal endQty) {
        this.endQty = endQty;
    }

    /**
     * Returns null when no amount was put for this field's metaId, while a null passed to
     * putMulLocalAmt is stored as zero, so a null result here means the amount is absent rather
     * than empty.
     */
    public BigDecimal getMulLoclAmt(MetaField field){
        return mulLocalCurAmt.get(field.getMetaId());
    }

    /**
     * A later put with the same metaId replaces the earlier amount instead of adding to it:
     * putting 10 and then 5 leaves 5, not 15.
     */
    public void putMulLocalAmt(MetaField field, BigDecimal amt){
        mulLocalCurAmt.put(field.getMetaId(), amt == null ? BigDecimal.ZERO: amt);
    }
}
