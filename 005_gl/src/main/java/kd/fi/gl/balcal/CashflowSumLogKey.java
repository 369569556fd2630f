/*
 * Keys summed cash-flow logs by the parent's cash-flow item, currency and assist-group values plus
 * account, type and dc. Logs that agree on all of these merge under one key, and getKeyValue
 * flattens the summary fields into an array.
 */
package kd.fi.gl.balcal;

import java.util.ArrayList;
import java.util.List;

public class CashflowSumLogKey extends CashflowKey {

    private long accountId;
    private String type;
    private String dc;

    public CashflowSumLogKey(long cfItemId, long currencyId, long assgrpId, long accountId, String type, String dc,
        List<Long> comassist) {
        super(cfItemId, currencyId, assgrpId, new ArrayList<>(2));
        this.accountId = accountId;
        this.type = type;
        this.dc = dc;
        // Stores the caller's list itself, not a copy, in place of the list given to the parent
        // constructor, so later changes to that list change the key.
        this.comassist = comassist;
    }

    /**
     * Always returns an empty array; getKeyValue supplies this key's values.
     */
    @Override
    public Long[] getKeyValues() {
        List<Long> value = new ArrayList<>(10);
        return value.toArray(new Long[0]);
    }

    /**
     * The order is account, cash-flow item, assist group, type, dc; currency and assist values are
     * not included.
     */
    public Object[] getKeyValue() {
        List<Object> value = new ArrayList<>(10);
        value.add(this.getAccountId());
        value.add(this.getCfItemId());
        value.add(this.getAssgrpId());
        value.add(this.getType());
        value.add(this.getDc());
        return value.toArray(new Object[0]);
    }

    public long getAccountId() {
        return accountId;
    }

    public String getType() {
        return type;
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    /**
     * type.hashCode and dc.hashCode are called directly, so both must be non-null before the key
     * is hashed.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (int) (accountId ^ (accountId >>> 32));
        result = prime * result + type.hashCode();
        result = prime * result + dc.hashCode();
        return result;
    }

    /**
     * Equal when the parent fields, account, type and dc all agree. dc has a setter, so changing
     * it on a stored key changes both its hash and its matches.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (this == obj) return true;
        if (!super.equals(obj)) return false;
        if (getClass() != obj.getClass()) return false;
        CashflowSumLogKey other = (CashflowSumLogKey) obj;
        if (accountId != other.accountId) return false;
        if (!type.equals(other.type)) return false;
        if (!dc.equals(other.dc)) return false;
        return true;
    }

    @Override
    public String toString() {
        return "accountId=" + accountId + ", type=" + type + ", dc=" + dc + "," +
            super.toString();
    }
}
