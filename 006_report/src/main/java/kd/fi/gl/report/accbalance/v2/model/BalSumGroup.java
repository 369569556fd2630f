/*
 * Holds the summary part of a balance grouping key: org id, account id and currency id. equals and
 * hashCode compare all three ids. createGrp asks the query context's cache, keyed by a hash of the
 * ids, for an instance and builds a new one when none fits.
 */
package kd.fi.gl.report.accbalance.v2.model;

import java.io.Serializable;
import java.util.Objects;

import kd.fi.gl.report.accbalance.v2.AccBalQueryContext;
import kd.fi.gl.util.GLUtil;

public class BalSumGroup implements Serializable {
    private static final transient long serialVersionUID = -3224967468523943468L;
    private long accountId;
    private long currencyId;
    private long orgId;

    private transient int hashCode;
    public static final transient BalSumGroup EMPTY = new BalSumGroup(0L, 0L, 0L);

    public static BalSumGroup createGrp(AccBalQueryContext context, long orgId, long accountId, long currencyId) {
        // The cache key is seeded with 1, detail-group keys with 2; hashes can still collide, so a
        // cached object is used only when it is this very group.
        Object cached = context.getFromCache(Objects.hash(1, orgId, accountId, currencyId),
            () -> new BalSumGroup(orgId, accountId, currencyId));
        if (cached instanceof BalSumGroup) {
            BalSumGroup grp = (BalSumGroup) cached;
            if (grp.orgId == orgId && grp.accountId == accountId && grp.currencyId == currencyId) {
                return grp;
            }
        }
        // A colliding cache entry yields a fresh, uncached instance that still equals any group
        // with the same three ids.
        return new BalSumGroup(orgId, accountId, currencyId);
    }

    public BalSumGroup(long orgId, long accountId, long currencyId) {
        this.orgId = orgId;
        this.accountId = accountId;
        this.currencyId = currencyId;
        // The hash is precomputed here. The field is transient, so after deserialization or the
        // no-arg constructor it is 0 and hashCode rebuilds it on first use.
        this.hashCode = Objects.hash(orgId, accountId, currencyId);
    }

    public BalSumGroup() {
        // do nothing
    }

    public long getOrgId() {
        return orgId;
    }

    public long getAccountId() {
        return accountId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BalSumGroup that = (BalSumGroup) o;
        // Example: (org 1, account 5, currency 0) equals another (1, 5, 0) even when the two are
        // distinct objects.
        return orgId == that.orgId && accountId == that.accountId && currencyId == that.currencyId;
    }

    @Override
    public int hashCode() {
        if (hashCode == 0) {
            hashCode = Objects.hash(orgId, accountId, currencyId);
        }
        return hashCode;
    }

    @Override
    public String toString() {
        return GLUtil.toJsonStr(this);
    }
}
