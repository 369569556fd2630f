/*
 * Builds a balance key for one voucher entry: the account, account table, currency, assist group
 * and measure unit held by BalanceKey, plus the voucher, organization, book type and period, plus
 * one common-assist value per configured slot. It can be built from a query Row with flat field
 * names or from loaded voucher and entry DynamicObjects with dotted ".id" paths. Both constructors
 * fill the common-assist values in slot order 1..N, passing each raw value through the
 * ComassistMidTransterModel. getKeyValues flattens the key into a fixed order, and equals and
 * hashCode add the four extra ids to the parent's comparison.
 */
package kd.fi.gl.balcal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.comassist.ComassistMidTransterModel;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.util.CommonAssistUtil;

public class BalanceLogKey extends BalanceKey {

	private long voucherId;

	private long orgId;

	private long bookTypeId;

	private long periodId;

	/**
	 * Row form: the account id is read from "masterid", so this key holds account master ids, and
	 * the account table id comes from the caller rather than the row.
	 */
	public BalanceLogKey(Row row, long acctTableId, ComassistMidTransterModel table) {
		super(acctTableId, row.getLong("masterid"), row.getLong("currency"), row.getLong("assgrp"),
				row.getLong("measureunit"), new ArrayList<>(2));
		this.voucherId = row.getLong("id");
		this.orgId = row.getLong("org");
		this.bookTypeId = row.getLong("booktype");
		this.periodId = row.getLong("period");
		// The loop bound is the size of the max common-assist key list, so comassist always gets
		// exactly that many entries; i starts at 1 to match the slot numbering of
		// getComassistField.
		int size = ComAssistTable.getMaxCommonAssistKeys().size();
		for (int i = 1; i <= size; i++) {
			comassist.add(table.convertMid(i, row.getLong(CommonAssistUtil.getComassistField(i))));
		}
	}

	public BalanceLogKey(DynamicObject voucher, DynamicObject voucherEntry, ComassistMidTransterModel table) {
		// Entry form: the account table and master id are reached through the entry's account
		// reference, so this constructor also keys by master id.
		super(voucherEntry.getLong("account.accounttable.id"), voucherEntry.getLong("account.masterid"),
				voucherEntry.getLong("currency.id"), voucherEntry.getLong("assgrp.id"),
				voucherEntry.getLong("measureunit.id"), new ArrayList<>(2));
		this.voucherId = voucher.getLong("id");
		this.orgId = voucher.getLong("org.id");
		this.bookTypeId = voucher.getLong("booktype.id");
		this.periodId = voucher.getLong("period.id");
		int size = ComAssistTable.getMaxCommonAssistKeys().size();
		for (int i = 1; i <= size; i++) {
			// The ".id" suffix is needed here because entry properties are references, unlike the
			// flat row columns.
			comassist.add(table.convertMid(i, voucherEntry.getLong(CommonAssistUtil.getComassistField(i) + ".id")));
		}
	}

	@Override
	public Long[] getKeyValues() {
		// The order is fixed: nine ids, then the common-assist values. For example, with two slots
		// the array has 11 elements.
		List<Long> value = new ArrayList<>(10);
		value.add(voucherId);
		value.add(orgId);
		value.add(bookTypeId);
		value.add(periodId);
		value.add(getAccountId());
		value.add(getAccountTableId());
		value.add(getCurrencyId());
		value.add(getAssgrpId());
		value.add(getMeasureunitId());
		value.addAll(comassist);
		return value.toArray(new Long[0]);
	}

	public long getVoucherId() {
		return voucherId;
	}

	public long getOrgId() {
		return orgId;
	}

	public long getBookTypeId() {
		return bookTypeId;
	}

	public long getPeriodId() {
		return periodId;
	}

	@Override
	public List<Long> getComassist() {
		// Returns the live list, not a copy, so changes made by a caller alter this key.
		return comassist;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Each long is folded into an int by xoring its high and low halves, the same result as
		// Long.hashCode.
		result = prime * result + (int) (bookTypeId ^ (bookTypeId >>> 32));
		result = prime * result + (int) (orgId ^ (orgId >>> 32));
		result = prime * result + (int) (periodId ^ (periodId >>> 32));
		result = prime * result + (int) (voucherId ^ (voucherId >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// The class check runs after super.equals, so a BalanceLogKey never equals a plain
		// BalanceKey or another subclass with the same parent fields.
		if (getClass() != obj.getClass())
			return false;
		BalanceLogKey other = (BalanceLogKey) obj;
		if (bookTypeId != other.bookTypeId)
			return false;
		if (orgId != other.orgId)
			return false;
		if (periodId != other.periodId)
			return false;
		if (voucherId != other.voucherId)
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("voucherId=").append(this.voucherId);
		sb.append(",orgId=");
		sb.append(orgId);
		sb.append(", bookTypeId=");
		sb.append(bookTypeId);
		sb.append(", periodId=");
		sb.append(periodId);
		sb.append(",").append(super.toString());
		return sb.toString();
	}
}
