/*
 * Value object for an org, book type and period. equals and hashCode both use all three fields, so
 * equal triples collapse into one entry in hash sets and maps.
 */
package kd.fi.gl.balcal.repair;

import java.util.Objects;

/**
 * 组织、账簿、期间VO
 */
public class OrgPeriodVO {
    /**
     * The fields are public and mutable. Do not change them while the object is a hash key, or
     * lookups will miss it.
     */
    public long orgId;
    public long bookTypeId;
    public long periodId;

	public OrgPeriodVO(long orgId, long bookTypeId, long periodId) {
		this.orgId = orgId;
		this.bookTypeId = bookTypeId;
		this.periodId = periodId;
	}

    @Override
    public boolean equals(Object o) {
        if (this == o) {
			return true;
		}
        if (o == null || getClass() != o.getClass()) {
			return false;
		}
		OrgPeriodVO that = (OrgPeriodVO) o;
		return orgId == that.orgId && bookTypeId == that.bookTypeId && periodId == that.periodId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(orgId, bookTypeId, periodId);
    }
}
