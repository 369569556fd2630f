/*
 * Holds balance reclassification inputs with the same set of fields as the number-based parameter
 * class, but gives organization, financial model view, book type, account table, period, currency
 * and accounts as long ids and assist values as Long. An instance starts with empty collections
 * and zero ids, and callers fill it through setters and add methods. The getters return the stored
 * collections directly, so edits made through them alter this object.
 */
package kd.fi.gl.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.JSONUtils;

public class BalanceReClassParam {
	/**
	 * select columns
	 */
	private List<String> selectors;
	/**
	 * organzaion
	 */
	private long orgId; // 核算组织
	private long orgViewId; // 财务模型
	/**
	 * accounting booktype id
	 */
	private long bookTypeId;
	/**
	 * accounting table
	 */
	private long accountTableId;
	
	/**
	 * accounting period
	 */
	private long periodId;
	/**
	 * currency
	 */
	private long currencyId;
	/**
	 * assgrp
	 */
	private Map<String,Long> assgrpMap;
	/**
	 * accountIds
	 */
	private List<Long> accountIds;
	/**
	 * accountAssgrp
	 */
	private Map<Long,List<Map<String, Long>>> accountAssgrp;
	/**
	 * group by
	 */
	private List<String> groupBys;

	private Map<String, List<Long>> comassist;

	/**
	 * The ids are primitives, so unset ones read as 0 rather than null. The collections are
	 * created up front, so the add and put calls need no earlier setter.
	 */
	public BalanceReClassParam() {
		selectors = new ArrayList<>();
		assgrpMap = new HashMap<>(8);
		accountIds = new ArrayList<>(32);
		accountAssgrp = new HashMap<>(8);
		groupBys = new ArrayList<>(8);
		comassist = new HashMap<>(1);
	}
	
	public List<String> getSelector() {
		return selectors;
	}

	public void addSelector(String selector) {
		this.selectors.add(selector);
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public long getBookTypeId() {
		return bookTypeId;
	}

	public void setBookTypeId(long bookTypeId) {
		this.bookTypeId = bookTypeId;
	}

	public long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(long periodId) {
		this.periodId = periodId;
	}

	public long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(long currencyId) {
		this.currencyId = currencyId;
	}

	public long getOrgViewId() {
		return orgViewId;
	}

	public void setOrgViewId(long orgViewId) {
		this.orgViewId = orgViewId;
	}

	public Map<String,Long> getAssgrpMap() {
		return assgrpMap;
	}

	public void setAssgrpMap(Map<String,Long> assgrpMap) {
		this.assgrpMap = assgrpMap;
	}

	public List<Long> getAccountIds() {
		return accountIds;
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so a null argument makes getAccountIds
	 * return null.
	 */
	public void setAccountIds(List<Long> accountId) {
		this.accountIds = accountId;
	}

	public Map<Long,List<Map<String, Long>>> getAccountAssgrp() {
		return accountAssgrp;
	}
	/**
	 * A repeated account id overwrites its earlier list; for example, puts for ids 7, 7 and 9
	 * leave two entries, with the second list for 7.
	 */
	public void setAccountAssgrp(Long accountId,List<Map<String, Long>> asstTypeValues) {
		this.accountAssgrp.put(accountId, asstTypeValues);
	}

	public List<String> getGroupBy() {
		return groupBys;
	}
	public void addGroupBy(String groupBy) {
		this.groupBys.add(groupBy);
	}

	public String toString() {
		// Conversion errors become a KDException with BosErrorCode.systemError that wraps the
		// cause.
		try {
			return JSONUtils.toString(this);
		} catch (Exception e) {
			throw new KDException(BosErrorCode.systemError,new Object[] { e });
		}
	}

	public long getAccountTableId() {
		return accountTableId;
	}

	public void setAccountTableId(long accountTableId) {
		this.accountTableId = accountTableId;
	}

	public Map<String, List<Long>> getComassit() {
		return comassist;
	}

	public void setComassit(Map<String, List<Long>> comassist) {
		this.comassist = comassist;
	}
}
