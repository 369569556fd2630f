/*
 * Value key for one initial-balance combination: org, book type, account table, account, assist
 * group, currency, unit and the ordered comassist ids. equals and hashCode both use all eight
 * fields, so equal keys collapse to one entry in a HashMap or HashSet. comassist is compared with
 * list equality, so order and length count: [1, 2] does not equal [2, 1] or [1].
 */
package kd.fi.gl.closeinit;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class InitBalKey {
	private long orgId;
	private long booktypeId;
	private long accttableId;
	private long accountId;
	private long assgrpId;
	private long currencyId;
	private long unitId;
	/**
	 * The default is an empty list, so two keys built with the no-arg constructor and the same ids
	 * compare equal.
	 */
	private List<Long> comassist = new ArrayList<>(2);

	public InitBalKey() {

	}

	public InitBalKey(long orgId, long booktypeId, long accttableId, long accountId, long assgrpId, long currencyId,
			long unitId, List<Long> comassist) {
		super();
		this.orgId = orgId;
		this.booktypeId = booktypeId;
		this.accttableId = accttableId;
		this.accountId = accountId;
		this.assgrpId = assgrpId;
		this.currencyId = currencyId;
		this.unitId = unitId;
		// The caller's list is kept by reference, so changing it after the key is placed in a hash
		// map changes the hash and the entry can no longer be found.
		this.comassist = comassist;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// getClass comparison means an instance of a subclass never equals an InitBalKey.
		if (o == null || getClass() != o.getClass())
			return false;
		InitBalKey that = (InitBalKey) o;
		return orgId == that.orgId && booktypeId == that.booktypeId && accttableId == that.accttableId
				&& accountId == that.accountId && assgrpId == that.assgrpId && currencyId == that.currencyId
				&& unitId == that.unitId && Objects.equals(comassist, that.comassist);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal keys always give equal hashes.
		return Objects.hash(orgId, booktypeId, accttableId, accountId, assgrpId, currencyId, unitId, comassist);
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public long getBooktypeId() {
		return booktypeId;
	}

	public void setBooktypeId(long booktypeId) {
		this.booktypeId = booktypeId;
	}

	public long getAccttableId() {
		return accttableId;
	}

	public void setAccttableId(long accttableId) {
		this.accttableId = accttableId;
	}

	public long getAccountId() {
		return accountId;
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	public long getAssgrpId() {
		return assgrpId;
	}

	public void setAssgrpId(long assgrpId) {
		this.assgrpId = assgrpId;
	}

	public long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(long currencyId) {
		this.currencyId = currencyId;
	}

	public long getUnitId() {
		return unitId;
	}

	public void setUnitId(long unitId) {
		this.unitId = unitId;
	}

	public List<Long> getComassist() {
		return comassist;
	}

	/**
	 * Replacing the list on a key already used in a hash collection has the same effect as
	 * changing it in place.
	 */
	public void setComassist(List<Long> comassist) {
		this.comassist = comassist;
	}
}
