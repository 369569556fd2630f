package kd.fi.gl.balcal;

/**
 * Base key of a balance or cash-flow row: the currency and the assist group, extended by each
 * kind of key with its own dimensions.
 */
public abstract class Key {

    private long currencyId;

    private long assgrpId;

    protected Key(long currencyId, long assgrpId) {
        this.currencyId = currencyId;
        this.assgrpId = assgrpId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public long getAssgrpId() {
        return assgrpId;
    }

    /**
     * All dimension values of the key, in the column order the balance table uses.
     */
    public abstract Long[] getKeyValues();

    /**
     * The dimension values without the assist group, used for the summary table.
     */
    public abstract Long[] getSumupKeyValues();

    @Override
    public int hashCode() {
        // Mixes the high and low 32 bits of each long, as Long.hashCode does, e.g. currency 1 and
        // assist group 0 give 31 * 32 = 992.
        int result = 31 + (int) (currencyId ^ (currencyId >>> 32));
        return 31 * result + (int) (assgrpId ^ (assgrpId >>> 32));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Keys of different subclasses are never equal. A subclass that adds dimensions has to
        // take them into equals and hashCode too, or two of its keys with the same currency and
        // assist group are merged in LogList.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Key other = (Key) obj;
        return currencyId == other.currencyId && assgrpId == other.assgrpId;
    }

    @Override
    public String toString() {
        return "currencyId:" + currencyId + ",assgrpId:" + assgrpId;
    }
}
