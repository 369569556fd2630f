/*
 * Key for cash-flow figures by cash-flow item, currency, assist group and a list of common-assist
 * values. getKeyValues returns all of these, while getSumupKeyValues leaves out the assist group
 * so figures can be summed across groups. equals adds the item id and the common-assist list to
 * the parent's comparison.
 */
package kd.fi.gl.balcal;

import java.util.ArrayList;
import java.util.List;

public class CashflowKey extends Key {

	private long cfItemId;

	/**
	 * The list passed in is stored and exposed without copying, so outside changes alter this
	 * key's equality.
	 */
	protected List<Long> comassist;

	public CashflowKey(long cfItemId, long currencyId, long assgrpId, List<Long> comassist) {
		super(currencyId, assgrpId);
		this.cfItemId = cfItemId;
		this.comassist = comassist;
	}

	public long getCfItemId() {
		return cfItemId;
	}

	@Override
	public Long[] getKeyValues() {
		List<Long> value = new ArrayList<>(10);
		value.add(cfItemId);
		value.add(getCurrencyId());
		value.add(getAssgrpId());
		value.addAll(comassist);
		return value.toArray(new Long[0]);
	}

	/**
	 * cfItemId, currencyId and the comassist values
	 */
	@Override
	public Long[] getSumupKeyValues() {
		List<Long> value = new ArrayList<>(10);
		value.add(cfItemId);
		value.add(getCurrencyId());
		value.addAll(comassist);
		return value.toArray(new Long[0]);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// comassist is left out of the hash, so keys that differ only there share a hash, but
		// equals still tells them apart.
		return prime * result + (int) (cfItemId ^ (cfItemId >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		CashflowKey other = (CashflowKey) obj;
		// The lists are compared by their string form, so they match only with the same values in
		// the same order. For example, [1, 2] differs from [2, 1].
		if (other.comassist.size() != comassist.size() || !other.comassist.toString().equals(comassist.toString())) {
			return false;
		}
		if (cfItemId != ((CashflowKey) obj).cfItemId)
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("cfItemId:").append(cfItemId).append(",");
		// Slot labels are 1-based, while list indexes start at 0.
		for (int i = 1; i <= comassist.size(); i++) {
			sb.append("comassist" + i + ":" + comassist.get(i - 1) + ",");
		}
		sb.append(super.toString());
		return sb.toString();
	}

	public List<Long> getComassist() {
		return this.comassist;
	}
}
