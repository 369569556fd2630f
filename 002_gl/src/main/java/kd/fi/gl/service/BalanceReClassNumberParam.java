/*
 * Holds balance reclassification inputs that name each organization, financial model view, book
 * type, account table, period, currency and account by its string number instead of an id. Values
 * are filled in after the no-argument constructor. The collection getters return the stored
 * objects themselves. setAssgrpMap and setAccountNumbers replace those objects wholesale, while
 * addSelector, addGroupBy and setAccountAssgrp add to the existing ones.
 */
package kd.fi.gl.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.JSONUtils;

public class BalanceReClassNumberParam {
	/**
	 * select columns
	 */
	private List<String> selectors;
	/**
	 * organzaion
	 */
	private String orgNumber; // 核算组织
	private String orgViewNumber; // 财务模型
	/**
	 * accounting booktype number
	 */
	private String bookTypeNumber;
	/**
	 * accounting table
	 */
	private String accountTableNumber;
	
	/**
	 * accounting period
	 */
	private String periodNumber;
	/**
	 * currency
	 */
	private String currencyNumber;
	/**
	 * assgrp
	 */
	private Map<String,String> assgrpMap;
	/**
	 * accountNumbers
	 */
	private List<String> accountNumbers;
	/**
	 * accountAssgrp
	 */
	private Map<String,List<Map<String, String>>> accountAssgrp;
	/**
	 * group by
	 */
	private List<String> groupBys;

	private Map<String, List<String>> comassist;

	/**
	 * All collections are created empty, so the add and put methods work without any setter call,
	 * while the string numbers stay null until set. The capacities are only initial sizing hints
	 * for the backing list or map.
	 */
	public BalanceReClassNumberParam() {
		selectors = new ArrayList<>();
		assgrpMap = new HashMap<>(8);
		accountNumbers = new ArrayList<>(32);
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

	public String getOrgNumber() {
		return orgNumber;
	}

	public void setOrgNumber(String orgNumber) {
		this.orgNumber = orgNumber;
	}

	public String getBookTypeNumber() {
		return bookTypeNumber;
	}

	public void setBookTypeNumber(String bookTypeNumber) {
		this.bookTypeNumber = bookTypeNumber;
	}

	public String getPeriodNumber() {
		return periodNumber;
	}

	public void setPeriodNumber(String periodNumber) {
		this.periodNumber = periodNumber;
	}

	public String getCurrencyNumber() {
		return currencyNumber;
	}

	public void setCurrencyNumber(String currencyNumber) {
		this.currencyNumber = currencyNumber;
	}

	public String getOrgViewNumber() {
		return orgViewNumber;
	}

	public void setOrgViewNumber(String orgViewNumber) {
		this.orgViewNumber = orgViewNumber;
	}

	public Map<String,String> getAssgrpMap() {
		return assgrpMap;
	}

	public void setAssgrpMap(Map<String,String> assgrpMap) {
		this.assgrpMap = assgrpMap;
	}

	public List<String> getAccountNumbers() {
		return accountNumbers;
	}

	/**
	 * Stores the caller's list reference instead of a copy, so later changes to that list show
	 * through getAccountNumbers, and a null argument makes it return null.
	 */
	public void setAccountNumbers(List<String> accountNumber) {
		this.accountNumbers = accountNumber;
	}

	public Map<String,List<Map<String, String>>> getAccountAssgrp() {
		return accountAssgrp;
	}
	/**
	 * Keeps one entry per account number, so a repeated number overwrites its earlier assist-value
	 * list.
	 */
	public void setAccountAssgrp(String accountNumber,List<Map<String, String>> asstTypeValues) {
		this.accountAssgrp.put(accountNumber, asstTypeValues);
	}

	public List<String> getGroupBy() {
		return groupBys;
	}
	public void addGroupBy(String groupBy) {
		this.groupBys.add(groupBy);
	}

	public String toString() {
		// A failed JSON conversion surfaces as a KDException with BosErrorCode.systemError, and
		// the original exception is passed as its argument.
		try {
			return JSONUtils.toString(this);
		} catch (Exception e) {
			throw new KDException(BosErrorCode.systemError,new Object[] { e });
		}
	}

	public String getAccountTableNumber() {
		return accountTableNumber;
	}

	public void setAccountTableNumber(String accountTableNumber) {
		this.accountTableNumber = accountTableNumber;
	}

	public Map<String, List<String>> getComassit() {
		return comassist;
	}

	public void setComassit(Map<String, List<String>> comassist) {
		this.comassist = comassist;
	}
}
