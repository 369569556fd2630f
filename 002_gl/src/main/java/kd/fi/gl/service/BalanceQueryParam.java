/*
 * Carries the inputs of a balance query keyed by internal long ids: selected columns, one or
 * several organizations, account table, book type, period, currency, per-account assist values,
 * grouping columns and two flags. Callers create it with the no-argument constructor, then add or
 * set values. Each collection getter hands back the stored field itself, so changes made through a
 * returned list or map change this object. toString renders the whole object as JSON text.
 */
package kd.fi.gl.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.JSONUtils;
import kd.sdk.annotation.SdkDeprecated;

public class  BalanceQueryParam {
	/**
	 * select columns
	 */
	private List<String> selectors;
	/**
	 * organizaion
	 */
	private long orgId;				// 核算組織
	/**
	 * Independent of orgId, and nothing here keeps the two in step; unlike the collections, it
	 * stays null until setOrgIds is called.
	 */
	private long[] orgIds;			// 核算組織
	/**
	 * accounting table
	 */
	private long accountTableId;
	/**
    * accounting booktype id
	 */
	private long bookTypeId;
	/**
	 * accounting period
	 */
	private long periodId;
	/**
	 * currency
	 */
	private long currencyId;
	/**
	 * assgrp : account id -> assist type values
	 */
	private Map<Long, List<Map<String, Long>>> accountAssgrp;
	/**
	 * group by
	 */
	private List<String> groupBys;

	/**
	 * pl substract
	 */
	private boolean isSubstractPL = false;

	/**
	 * is special account
	 */
	private boolean isSpecialAccount = true;
	/**
	 * Starts as an empty map, but setComassit stores the caller's map as given, so passing null
	 * leaves getComassit returning null.
	 */
	private Map<String, List<Long>> comassist;

	/**
	 * Collections start empty rather than null, so addSelector, addGroupBy and setAccountAssgrp
	 * work at once. The two flags are set again to their declared defaults of false and true, and
	 * every long id starts at 0.
	 */
	public BalanceQueryParam() {
		selectors = new ArrayList<>();
		accountAssgrp = new HashMap<>();
		groupBys = new ArrayList<>();
		isSubstractPL = false;
		isSpecialAccount = true;
		comassist = new HashMap<>(1);
	}

	@SdkDeprecated
	public List<String> getSelector() {
		return selectors;
	}

	@SdkDeprecated
	public void addSelector(String selector) {
		this.selectors.add(selector);
	}

	@SdkDeprecated
	public long getOrgId() {
		return orgId;
	}

	@SdkDeprecated
	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	@SdkDeprecated
	public long getBookTypeId() {
		return bookTypeId;
	}

	@SdkDeprecated
	public void setBookTypeId(long bookTypeId) {
		this.bookTypeId = bookTypeId;
	}

	@SdkDeprecated
	public long getPeriodId() {
		return periodId;
	}
	
	@SdkDeprecated
	public void setPeriodId(long periodId) {
		this.periodId = periodId;
	}
	
	@SdkDeprecated
	public long getCurrencyId() {
		return currencyId;
	}
	
	@SdkDeprecated
	public void setCurrencyId(long currencyId) {
		this.currencyId = currencyId;
	}
	
	@SdkDeprecated
	public Map<Long, List<Map<String, Long>>> getAccountAssgrp() {
		return accountAssgrp;
	}
	
	@SdkDeprecated
	public void setAccountAssgrp(Long accountId, List<Map<String, Long>> asstTypeValues) {
		this.accountAssgrp.put(accountId, asstTypeValues);
	}
	
	@SdkDeprecated
	public List<String> getGroupBy(){
		return this.groupBys;
	}
	
	@SdkDeprecated
	public void addGroupBy(String groupBy) {
		this.groupBys.add(groupBy);
	}
	
	@Override
	@SdkDeprecated
	public String toString() {
		// Any failure in the JSON conversion is rethrown as a KDException whose ErrorCode carries
		// the cause's message.
		try {
			return JSONUtils.toString(this);
		} catch (Exception e) {
			throw new KDException(e, new ErrorCode("error", e.getMessage()));
		}
	}
	
	@SdkDeprecated
	public long getAccountTableId() {
		return accountTableId;
	}

	@SdkDeprecated
	public void setAccountTableId(long accountTableId) {
		this.accountTableId = accountTableId;
	}
	
	@SdkDeprecated
	public long[] getOrgIds() {
		return orgIds;
	}
	
	@SdkDeprecated
	public void setOrgIds(long[] orgIds) {
		this.orgIds = orgIds;
	}

	@SdkDeprecated
	public boolean isSubstractPL() {
		return isSubstractPL;
	}

	@SdkDeprecated
	public void setSubstractPL(boolean isSubstractPL) {
		this.isSubstractPL = isSubstractPL;
	}

	@SdkDeprecated
	public boolean isSpecialAccount() {
		return isSpecialAccount;
	}

	@SdkDeprecated
	public void setSpecialAccount(boolean isSpecialAccount) {
		this.isSpecialAccount = isSpecialAccount;
	}

	@SdkDeprecated
	public Map<String, List<Long>> getComassit() {
		return comassist;
	}

	@SdkDeprecated
	public void setComassit(Map<String, List<Long>> comassit) {
		this.comassist = comassit;
	}
}
