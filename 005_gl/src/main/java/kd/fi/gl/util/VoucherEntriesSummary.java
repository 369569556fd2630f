/*
 * Holds the per-voucher working data for a cash-flow calculation. It keeps presence flags for
 * account kinds and cash-flow designations, a description, four amount totals split by debit or
 * credit and by local or original currency, and five BigDecimal figures. It has no logic of its
 * own: callers set flags and figures through setters, and fill the four totals through their
 * getters. Flags start false and figures start at zero, so a fresh instance reads as a voucher
 * where nothing was found and nothing was summed.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;

public class VoucherEntriesSummary {
    //计算现金流量中各种数据需要的变量
    private boolean existsCashAccount = false;
    private boolean existsPlAccount = false;
    private boolean existsNotCachNotPlAccount = false;
    private boolean mainCfDesignated = false;
    private boolean suppCfDesignated = false;
    private boolean mainCfDesignatedOnPlAcct = false;
    private boolean existJournalAccount = false;

    private String vchDesc;
    /**
     * The four totals are final and have no setters, so each instance keeps the same map objects
     * for its whole life. The getters return these instances directly, so callers add into them
     * rather than replace them.
     */
    private final AmountDimensionalMap<Object> debitLocTotal = new AmountDimensionalMap<>();
    private final AmountDimensionalMap<Object> creditLocTotal = new AmountDimensionalMap<>();

    private final AmountDimensionalMap<Object> debitOriTotal = new AmountDimensionalMap<>();
    private final AmountDimensionalMap<Object> creditOriTotal = new AmountDimensionalMap<>();

    /**
     * Each figure starts at BigDecimal.ZERO rather than null, so a caller can add to the value
     * read from its getter before any setter has run. Because BigDecimal is immutable, the sum
     * must be stored back through the setter.
     */
    private BigDecimal amtOnActivities = BigDecimal.ZERO;
    private BigDecimal netProfit = BigDecimal.ZERO;
    private BigDecimal cashAccountDebitTotal = BigDecimal.ZERO;
    private BigDecimal desiginatedMainAmt = BigDecimal.ZERO;
    private BigDecimal desiginatedSuppAmt = BigDecimal.ZERO;

    public boolean isExistsCashAccount() {
        return existsCashAccount;
    }

    public void setExistsCashAccount(boolean existsCashAccount) {
        this.existsCashAccount = existsCashAccount;
    }

    public boolean isExistsPlAccount() {
        return existsPlAccount;
    }

    public void setExistsPlAccount(boolean existsPlAccount) {
        this.existsPlAccount = existsPlAccount;
    }

    public boolean isExistsNotCachNotPlAccount() {
        return existsNotCachNotPlAccount;
    }

    public void setExistsNotCachNotPlAccount(boolean existsNotCachNotPlAccount) {
        this.existsNotCachNotPlAccount = existsNotCachNotPlAccount;
    }

    public boolean isMainCfDesignated() {
        return mainCfDesignated;
    }

    public void setMainCfDesignated(boolean mainCfDesignated) {
        this.mainCfDesignated = mainCfDesignated;
    }

    public boolean isSuppCfDesignated() {
        return suppCfDesignated;
    }

    public void setSuppCfDesignated(boolean suppCfDesignated) {
        this.suppCfDesignated = suppCfDesignated;
    }

    public boolean isMainCfDesignatedOnPlAcct() {
        return mainCfDesignatedOnPlAcct;
    }

    /**
     * Unlike the flags and figures, the description has no initial value and stays null until
     * setVchDesc is called.
     */
    public String getVchDesc() {
        return vchDesc;
    }

    public void setVchDesc(String vchDesc) {
        this.vchDesc = vchDesc;
    }

    public void setMainCfDesignatedOnPlAcct(boolean mainCfDesignatedOnPlAcct) {
        this.mainCfDesignatedOnPlAcct = mainCfDesignatedOnPlAcct;
    }

    public AmountDimensionalMap<Object> getDebitLocTotal() {
        return debitLocTotal;
    }

    public AmountDimensionalMap<Object> getCreditLocTotal() {
        return creditLocTotal;
    }

    public AmountDimensionalMap<Object> getDebitOriTotal() {
        return debitOriTotal;
    }

    public AmountDimensionalMap<Object> getCreditOriTotal() {
        return creditOriTotal;
    }

    public BigDecimal getAmtOnActivities() {
        return amtOnActivities;
    }

    public void setAmtOnActivities(BigDecimal amtOnActivities) {
        this.amtOnActivities = amtOnActivities;
    }

    public BigDecimal getNetProfit() {
        return netProfit;
    }

    public void setNetProfit(BigDecimal netProfit) {
        this.netProfit = netProfit;
    }

    public BigDecimal getCashAccountDebitTotal() {
        return cashAccountDebitTotal;
    }

    public void setCashAccountDebitTotal(BigDecimal cashAccountDebitTotal) {
        this.cashAccountDebitTotal = cashAccountDebitTotal;
    }

    public BigDecimal getDesiginatedMainAmt() {
        return desiginatedMainAmt;
    }

    public void setDesiginatedMainAmt(BigDecimal desiginatedMainAmt) {
        this.desiginatedMainAmt = desiginatedMainAmt;
    }

    public BigDecimal getDesiginatedSuppAmt() {
        return desiginatedSuppAmt;
    }

    public void setDesiginatedSuppAmt(BigDecimal desiginatedSuppAmt) {
        this.desiginatedSuppAmt = desiginatedSuppAmt;
    }

    public boolean isExistJournalAccount() {
        return existJournalAccount;
    }

    public void setExistJournalAccount(boolean existJournalAccount) {
        this.existJournalAccount = existJournalAccount;
    }

    /**
     * Prints only the five BigDecimal figures. The flags, the description and the four totals are
     * left out, so two summaries with equal figures print alike even when their flags differ.
     */
    @Override
    public String toString() {
        return "VoucherEntriesSummary{" +
                ", amtOnActivities=" + amtOnActivities +
                ", netProfit=" + netProfit +
                ", cashAccountDebitTotal=" + cashAccountDebitTotal +
                ", desiginatedMainAmt=" + desiginatedMainAmt +
                ", desiginatedSuppAmt=" + desiginatedSuppAmt +
                '}';
    }
}
