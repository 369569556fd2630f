/*
 * Holds one initial-balance combination: its dimension ids, its quantity, foreign and local
 * amounts, and multi-currency figures, plus working lists that callers fill through the getters.
 * init reads these from a Row. Begin and end are both set to debit minus credit, and the year
 * debit and credit values are copied as they are. addInitBal adds another instance's amounts into
 * this one. exist, first and lastPeriodId start as false, true and the given start period. clear()
 * empties only the four lists. clone() is Object's shallow copy, so a clone shares those lists,
 * comassist and mulCurBal with the original.
 */
package kd.fi.gl.closeinit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.consts.MCT;

public class InitBalInfo implements Cloneable {
	private long org;
	private long bookType;
	private long accounttable;
	private long account;
	private long assgrp;
	private long currency;
	private long measureunit;
	/**
	 * Amounts start at zero, so an instance made with the no-arg constructor can take addInitBal
	 * sums without a null.
	 */
	private BigDecimal beginqty = BigDecimal.ZERO;
	private BigDecimal beginfor = BigDecimal.ZERO;
	private BigDecimal beginlocal = BigDecimal.ZERO;
	private BigDecimal endqty = BigDecimal.ZERO;
	private BigDecimal endfor = BigDecimal.ZERO;
	private BigDecimal endlocal = BigDecimal.ZERO;

	private BigDecimal yeardebitqty = BigDecimal.ZERO;
	private BigDecimal yeardebitfor = BigDecimal.ZERO;
	private BigDecimal yeardebitlocal = BigDecimal.ZERO;
	private BigDecimal yearcreditqty = BigDecimal.ZERO;
	private BigDecimal yearcreditfor = BigDecimal.ZERO;
	private BigDecimal yearcreditlocal = BigDecimal.ZERO;
	private long lastPeriodId;
	private boolean exist;
	private boolean first;
	/**
	 * init appends comassist1..comassistN in that order, so the list index is the slot number
	 * minus one.
	 */
	private List<Long> comassist = new ArrayList<>(2);

	/**
	 * This class never adds to these four lists. Callers reach them through the getters, and
	 * clear() empties them.
	 */
	List<DynamicObject> inserts = new ArrayList<>();
	List<BalInfo> infoTemp = new ArrayList<>();
	List<BalInfo> updateList = new ArrayList<>();
	List<Object> rmvList = new ArrayList<>();
	// 多币别初始化余额信息
	Map<String, BigDecimal> mulCurBal = new HashMap<>();

	/**
	 * init is final, so this constructor never runs a subclass override.
	 */
	public InitBalInfo(Row row, long startPeriodId, int comsize, Collection<LocalCurrencyConfigVO> curList) {
		init(row, startPeriodId, comsize, curList);
	}

	public InitBalInfo() {
	}

	public final void init(Row row, long startPeriodId, int comsize, Collection<LocalCurrencyConfigVO> curList) {
		org = row.getLong("org");
		bookType = row.getLong("booktype");
		accounttable = row.getLong("accounttable");
		account = row.getLong("account");
		assgrp = row.getLong("assgrp");
		currency = row.getLong("currency");
		measureunit = row.getLong("measureunit");
		// Net opening balance is debit minus credit. For example, begindebitqty 10 and
		// begincreditqty 4 give beginqty 6.
		beginqty = row.getBigDecimal("begindebitqty").subtract(row.getBigDecimal("begincreditqty"));
		beginlocal = row.getBigDecimal("begindebitlocal").subtract(row.getBigDecimal("begincreditlocal"));
		beginfor = row.getBigDecimal("begindebitfor").subtract(row.getBigDecimal("begincreditfor"));
		// End balances start equal to begin, so with the figures above endqty is also 6.
		endqty = row.getBigDecimal("begindebitqty").subtract(row.getBigDecimal("begincreditqty"));
		endfor = row.getBigDecimal("begindebitfor").subtract(row.getBigDecimal("begincreditfor"));
		endlocal = row.getBigDecimal("begindebitlocal").subtract(row.getBigDecimal("begincreditlocal"));

		// Year totals are kept as separate debit and credit values, not netted.
		yeardebitqty = row.getBigDecimal("yeardebitqty");
		yeardebitfor = row.getBigDecimal("yeardebitfor");
		yeardebitlocal = row.getBigDecimal("yeardebitlocal");
		yearcreditqty = row.getBigDecimal("yearcreditqty");
		yearcreditfor = row.getBigDecimal("yearcreditfor");
		yearcreditlocal = row.getBigDecimal("yearcreditlocal");
		exist = false;
		first = true;
		lastPeriodId = startPeriodId;

		// comsize decides how many comassist columns are read, and the row must have comassist1
		// through comassistN.
		for (int i = 1; i <= comsize; i++) {
			comassist.add(row.getLong("comassist" + i));
		}

		// For each currency config, this stores net begin and end under the balance field names,
		// and year debit and credit under their own names. A null column counts as zero, so debit
		// null and credit 5 store -5 as both begin and end.
		for (LocalCurrencyConfigVO cur : curList) {
			BigDecimal beginDebit = row.getBigDecimal(cur.getInitBalanceField(MCT.BEGIN_DEBIT).getMetaId()) == null
					? BigDecimal.ZERO
					: row.getBigDecimal(cur.getInitBalanceField(MCT.BEGIN_DEBIT).getMetaId());
			BigDecimal beginCredit = row.getBigDecimal(cur.getInitBalanceField(MCT.BEGIN_CREDIT).getMetaId()) == null
					? BigDecimal.ZERO
					: row.getBigDecimal(cur.getInitBalanceField(MCT.BEGIN_CREDIT).getMetaId());
			mulCurBal.put(cur.getBalanceField(MCT.BEGIN).getMetaId(), beginDebit.subtract(beginCredit));
			mulCurBal.put(cur.getBalanceField(MCT.END).getMetaId(), beginDebit.subtract(beginCredit));
			BigDecimal yearDebit = row.getBigDecimal(cur.getInitBalanceField(MCT.YEAR_DEBIT).getMetaId());
			mulCurBal.put(cur.getBalanceField(MCT.YEAR_DEBIT).getMetaId(),
					yearDebit == null ? BigDecimal.ZERO : yearDebit);
			BigDecimal yearCredit = row.getBigDecimal(cur.getInitBalanceField(MCT.YEAR_CREDIT).getMetaId());
			mulCurBal.put(cur.getBalanceField(MCT.YEAR_CREDIT).getMetaId(),
					yearCredit == null ? BigDecimal.ZERO : yearCredit);
		}
	}

	/**
	 * Adds every quantity, foreign and local field of balInfo to this instance's matching field.
	 */
	public void addInitBal(InitBalInfo balInfo) {
		beginfor = beginfor.add(balInfo.getBeginfor());
		beginlocal = beginlocal.add(balInfo.getBeginlocal());
		beginqty = beginqty.add(balInfo.getBeginqty());

		endfor = endfor.add(balInfo.getEndfor());
		endlocal = endlocal.add(balInfo.getEndlocal());
		endqty = endqty.add(balInfo.getEndqty());

		yearcreditfor = yearcreditfor.add(balInfo.getYearcreditfor());
		yearcreditlocal = yearcreditlocal.add(balInfo.getYearcreditlocal());
		yearcreditqty = yearcreditqty.add(balInfo.getYearcreditqty());

		yeardebitfor = yeardebitfor.add(balInfo.getYeardebitfor());
		yeardebitlocal = yeardebitlocal.add(balInfo.getYeardebitlocal());
		yeardebitqty = yeardebitqty.add(balInfo.getYeardebitqty());

		// 多币别初始化
		for (Map.Entry<String, BigDecimal> entry : mulCurBal.entrySet()) {
			mulCurBal.put(entry.getKey(), mulCurBal.get(entry.getKey()).add(balInfo.getMulCurBal().get(entry.getKey())));
		}

	}

	public long getOrg() {
		return org;
	}

	public void setOrg(long org) {
		this.org = org;
	}

	public long getBookType() {
		return bookType;
	}

	public void setBookType(long bookType) {
		this.bookType = bookType;
	}

	public long getAccounttable() {
		return accounttable;
	}

	public void setAccounttable(long accounttable) {
		this.accounttable = accounttable;
	}

	public long getAccount() {
		return account;
	}

	public void setAccount(long account) {
		this.account = account;
	}

	public long getAssgrp() {
		return assgrp;
	}

	public void setAssgrp(long assgrp) {
		this.assgrp = assgrp;
	}

	public long getCurrency() {
		return currency;
	}

	public void setCurrency(long currency) {
		this.currency = currency;
	}

	public long getMeasureunit() {
		return measureunit;
	}

	public void setMeasureunit(long measureunit) {
		this.measureunit = measureunit;
	}

	public BigDecimal getEndqty() {
		return endqty;
	}

	public void setEndqty(BigDecimal endqty) {
		this.endqty = endqty;
	}

	public BigDecimal getBeginqty() {
		return beginqty;
	}

	public void setBeginqty(BigDecimal beginqty) {
		this.beginqty = beginqty;
	}

	public BigDecimal getBeginfor() {
		return beginfor;
	}

	public void setBeginfor(BigDecimal beginfor) {
		this.beginfor = beginfor;
	}

	public BigDecimal getBeginlocal() {
		return beginlocal;
	}

	public void setBeginlocal(BigDecimal beginlocal) {
		this.beginlocal = beginlocal;
	}

	public BigDecimal getEndfor() {
		return endfor;
	}

	public void setEndfor(BigDecimal endfor) {
		this.endfor = endfor;
	}

	public BigDecimal getEndlocal() {
		return endlocal;
	}

	public void setEndlocal(BigDecimal endlocal) {
		this.endlocal = endlocal;
	}

	public BigDecimal getYeardebitqty() {
		return yeardebitqty;
	}

	public void setYeardebitqty(BigDecimal yeardebitqty) {
		this.yeardebitqty = yeardebitqty;
	}

	public BigDecimal getYeardebitfor() {
		return yeardebitfor;
	}

	public void setYeardebitfor(BigDecimal yeardebitfor) {
		this.yeardebitfor = yeardebitfor;
	}

	public BigDecimal getYeardebitlocal() {
		return yeardebitlocal;
	}

	public void setYeardebitlocal(BigDecimal yeardebitlocal) {
		this.yeardebitlocal = yeardebitlocal;
	}

	public BigDecimal getYearcreditqty() {
		return yearcreditqty;
	}

	public void setYearcreditqty(BigDecimal yearcreditqty) {
		this.yearcreditqty = yearcreditqty;
	}

	public BigDecimal getYearcreditfor() {
		return yearcreditfor;
	}

	public void setYearcreditfor(BigDecimal yearcreditfor) {
		this.yearcreditfor = yearcreditfor;
	}

	public BigDecimal getYearcreditlocal() {
		return yearcreditlocal;
	}

	public void setYearcreditlocal(BigDecimal yearcreditlocal) {
		this.yearcreditlocal = yearcreditlocal;
	}

	public long getLastPeriodId() {
		return lastPeriodId;
	}

	public void setLastPeriodId(long lastPeriodId) {
		this.lastPeriodId = lastPeriodId;
	}

	public boolean isExist() {
		return exist;
	}

	public void setExist(boolean exist) {
		this.exist = exist;
	}

	public boolean isFirst() {
		return first;
	}

	public void setFirst(boolean first) {
		this.first = first;
	}

	public List<BalInfo> getInfoTemp() {
		return infoTemp;
	}

	public List<BalInfo> getUpdateList() {
		return updateList;
	}

	public List<Object> getRmvList() {
		return rmvList;
	}

	public List<DynamicObject> getInserts() {
		return inserts;
	}

	public List<Long> getComassist() {
		return comassist;
	}

	/**
	 * Returns the live map, which addInitBal on another instance reads by key.
	 */
	public Map<String, BigDecimal> getMulCurBal() {
		return mulCurBal;
	}

	public void setMulCurBal(Map<String, BigDecimal> mulCurBal) {
		this.mulCurBal = mulCurBal;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Amounts, comassist and mulCurBal are left as they are, so the instance keeps its balance for
	 * the next round of list work.
	 */
	public void clear() {
		infoTemp.clear();
		inserts.clear();
		updateList.clear();
		rmvList.clear();

	}
}
