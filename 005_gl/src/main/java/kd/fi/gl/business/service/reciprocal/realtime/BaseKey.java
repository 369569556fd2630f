/*
 * Key of an account id and a currency id with value equality, for grouping real-time write-off
 * data in hash maps and sets; both fields are fixed at construction.
 */
package kd.fi.gl.business.service.reciprocal.realtime;

import java.util.Objects;

/**
 * Account and currency of a real-time write-off group.
 */
public class BaseKey {

    private final Long acctId;

    private final Long currencyId;

    public BaseKey(Long acctId, Long currencyId) {
        this.acctId = acctId;
        this.currencyId = currencyId;
    }

    public static BaseKey of(Long acctId, Long currencyId) {
        return new BaseKey(acctId, currencyId);
    }

    public Long getAcctId() {
        return acctId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Equality demands the exact same class, so a subclass instance never equals a BaseKey;
        // null ids match only null ids.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BaseKey baseKey = (BaseKey) o;
        return Objects.equals(acctId, baseKey.acctId) && Objects.equals(currencyId, baseKey.currencyId);
    }

    @Override
    public int hashCode() {
        // Matches equals: equal keys hash alike, null fields included.
        return Objects.hash(acctId, currencyId);
    }

    @Override
    public String toString() {
        return "acctId:" + acctId + ",currencyId:" + currencyId;
    }
}
