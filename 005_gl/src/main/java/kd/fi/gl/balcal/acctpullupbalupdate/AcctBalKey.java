/*
 * Identifies one balance series by account, account table, currency, measure unit, comassist1 and
 * comassist2, and AcctBalKey serves as the HashMap key that AcctBalUpdateProcess uses to group
 * query rows. Org, book type and period are not part of it, so within one run all periods of a
 * series share one key. equals and hashCode both cover exactly these six fields.
 */
package kd.fi.gl.balcal.acctpullupbalupdate;

import java.util.Objects;

class AcctBalKey {
    private long accountId;
    private long accttableId;
    private long currencyId;
    private long measureunitId;
    private long comassist1Id;
    private long comassist2Id;
    public AcctBalKey(long accountId, long accttableId, long currencyId, long measureunitId, long comassist1Id, long comassist2Id) {
        this.accountId = accountId;
        this.accttableId = accttableId;
        this.currencyId = currencyId;
        this.measureunitId = measureunitId;
        this.comassist1Id = comassist1Id;
        this.comassist2Id = comassist2Id;
    }
    public long getAccountId() {
        return accountId;
    }

    /**
     * The setters change fields that feed hashCode, so changing a key while it sits in a HashMap
     * makes later lookups for it fail.
     */
    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public long getAccttableId() {
        return accttableId;
    }

    public void setAccttableId(long accttableId) {
        this.accttableId = accttableId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public long getMeasureunitId() {
        return measureunitId;
    }

    public void setMeasureunitId(long measureunitId) {
        this.measureunitId = measureunitId;
    }

    public long getComassist1Id() {
        return comassist1Id;
    }

    public void setComassist1Id(long comassist1Id) {
        this.comassist1Id = comassist1Id;
    }

    public long getComassist2Id() {
        return comassist2Id;
    }

    public void setComassist2Id(long comassist2Id) {
        this.comassist2Id = comassist2Id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // This is an exact class match, so an instance of a subclass never equals an AcctBalKey.
        if (o == null || getClass() != o.getClass()) return false;
        AcctBalKey that = (AcctBalKey) o;
        return accountId == that.accountId
            && accttableId == that.accttableId
            && currencyId == that.currencyId
            && measureunitId == that.measureunitId
            && comassist1Id == that.comassist1Id
            && comassist2Id == that.comassist2Id;
    }
    @Override
    public int hashCode() {
        // Consistent with equals because it hashes the same six fields; each call boxes them into
        // a new array.
        return Objects.hash(accountId, accttableId, currencyId, measureunitId, comassist1Id, comassist2Id);
    }
}
