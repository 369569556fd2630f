/*
 * Identifies a balance row by account, account table, measure unit and a list of comassist ids, on
 * top of the currency and assgrp ids held by Key. getKeyValues flattens the whole key into an
 * array, getSumupKeyValues does the same without the assgrp id, and equals and hashCode let keys
 * serve in hash-based collections. getKeyValues, getSumupKeyValues, equals and toString read
 * comassist without a null check, so the list passed to the constructor must be non-null.
 */
package kd.fi.gl.balcal;

import java.util.ArrayList;
import java.util.List;

public class BalanceKey extends Key{

    private long accountId;

    private long accountTableId;

    private long measureunitId;

    protected List<Long> comassist;

    public BalanceKey(long accountTableId, long accountId, long currencyId, long assgrpId , long measureunitId, List<Long> comassist){
        super(currencyId,assgrpId);
        this.accountId = accountId;
        this.accountTableId = accountTableId;
        this.measureunitId = measureunitId;
        this.comassist = comassist;
    }

    public long getAccountId() {
        return accountId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }


    public long getMeasureunitId() {
        return measureunitId;
    }

    /**
     * Order is fixed as account, table, currency, assgrp, unit, then the comassist ids: for
     * account 5, table 1, currency 2, assgrp 9, unit 0 and comassist [7, 8] it returns [5, 1, 2,
     * 9, 0, 7, 8].
     */
    public Long[] getKeyValues(){
        List<Long> value = new ArrayList<>(10);
        value.add(accountId);
        value.add(accountTableId);
        value.add(getCurrencyId());
        value.add(getAssgrpId());
        value.add(measureunitId);
        value.addAll(comassist);
        return value.toArray(new Long[0]);
    }

    /**
     * The same key gives [5, 1, 2, 0, 7, 8] here, so keys that differ only in assgrp yield the
     * same values.
     */
    public Long[] getSumupKeyValues() {
        List<Long> value = new ArrayList<>(10);
        value.add(accountId);
        value.add(accountTableId);
        value.add(getCurrencyId());
        value.add(measureunitId);
        value.addAll(comassist);
        return value.toArray(new Long[0]);
    }

    /**
     * comassist is left out of the hash although equals compares it; equal keys still share the
     * account, table and unit values hashed here, so they get the same hash.
     */
    public int hashCode() {
        int prime = 31;
        int result = super.hashCode();
        // Folds the high 32 bits of the long into the low ones before the cast, the same result
        // Long.hashCode gives.
        result = 31 * result + (int)(this.accountId ^ this.accountId >>> 32);
        result = 31 * result + (int)(this.accountTableId ^ this.accountTableId >>> 32);
        result = 31 * result + (int)(this.measureunitId ^ this.measureunitId >>> 32);
        return result;
    }

    public boolean equals(Object obj) {
        if(obj == null) {
            return false;
        } else if(this == obj) {
            return true;
        } else if(!super.equals(obj)) {
            return false;
        } else if(this.getClass() != obj.getClass()) {
            return false;
        } else {
            BalanceKey other = (BalanceKey)obj;
            if(this.accountId != other.accountId) {
                return false;
            } else if(this.accountTableId != other.accountTableId) {
                return false;
            } else if(other.comassist.size() == this.comassist.size() && other.comassist.toString().equals(this.comassist.toString())) {
                return this.measureunitId == other.measureunitId;
            } else {
                return false;
            }
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("accountTableId:");
        sb.append(this.accountTableId).append(",").append("accountId:").append(this.accountId).append(",").append("measureunitId:").append(this.measureunitId).append(",");

        // Numbering starts at 1, so comassist [7, 8] prints as comassist1:7,comassist2:8, before
        // Key's text.
        for(int i = 1; i <= this.comassist.size(); ++i) {
            sb.append("comassist" + i + ":" + this.comassist.get(i - 1) + ",");
        }

        sb.append(super.toString());

        return sb.toString();
    }

    public List<Long> getComassist() {
        return comassist;
    }
}
