package kd.fi.gl.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.JSONUtils;

/**
 * Parameter holder for a cash flow query keyed by numeric ids. Collections are created empty, so
 * getters return non-null values unless a setter replaced them.
 */
public class CashflowQueryParam {
	/**
	 * select columns
	 */
	private List<String> selectors = new ArrayList<>();
	/**
	 * Primitive ids default to 0 when never set.
	 */
	private long orgId;
	private long bookTypeId;
	private long periodId;
	private long currencyId;
	/**
	 * cash flow item ids; when empty the keys of cfitemAssgrp are used
	 */
	private long[] cfitemIds;
	/**
	 * assist dimension flex field -> value id (null: the dimension without a given value)
	 */
	private Map<String, Object> assgrp = new LinkedHashMap<>();
	/**
	 * cash flow item id -> assist type values
	 */
	private Map<Long, List<Map<String, Long>>> cfitemAssgrp = new HashMap<>();
	/**
	 * common assist field (comassistN) -> value ids
	 */
	private Map<String, List<Long>> comassist = new HashMap<>(1);
	private List<String> groupBys = new ArrayList<>();
	/**
	 * keep rows without a value for a dimension given without values
	 */
	private boolean queryAll;

	/**
	 * This returns the live list, so adding to it changes the query.
	 */
	public List<String> getSelector() {
		return selectors;
	}

	public void setSelector(List<String> selectors) {
		this.selectors = selectors;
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

	/**
	 * Arrays are not created up front, so this returns null until it is set.
	 */
	public long[] getCfitemIds() {
		return cfitemIds;
	}

	public void setCfitemIds(long[] cfitemIds) {
		this.cfitemIds = cfitemIds;
	}

	public Map<String, Object> getAssgrp() {
		return assgrp;
	}

	public void setAssgrp(Map<String, Object> assgrp) {
		this.assgrp = assgrp;
	}

	/**
	 * Puts into whatever map is current, so a map passed to setAssgrp(Map) must accept puts.
	 */
	public void setAssgrp(String flexField, Object valueId) {
		this.assgrp.put(flexField, valueId);
	}

	public Map<Long, List<Map<String, Long>>> getCfitemAssgrp() {
		return cfitemAssgrp;
	}

	public void setCfitemAssgrp(Map<Long, List<Map<String, Long>>> cfitemAssgrp) {
		this.cfitemAssgrp = cfitemAssgrp;
	}

	/**
	 * The getter is spelled without the s of the field it returns.
	 */
	public Map<String, List<Long>> getComassit() {
		return comassist;
	}

	public void setComassit(Map<String, List<Long>> comassit) {
		this.comassist = comassit;
	}

	public List<String> getGroupBy() {
		return groupBys;
	}

	public void setGroupBy(List<String> groupBys) {
		this.groupBys = groupBys;
	}

	public void addGroupBy(String groupBy) {
		this.groupBys.add(groupBy);
	}

	public boolean isQueryAll() {
		return queryAll;
	}

	/**
	 * Takes the text form the open API carries ("true" / "false"); anything else is false.
	 */
	public void setQueryAll(String queryAll) {
		// Parsing ignores case and surrounding spaces, so " TRUE " gives true, while "yes", "1"
		// and null give false.
		this.queryAll = Boolean.parseBoolean(queryAll == null ? null : queryAll.trim());
	}

	@Override
	public String toString() {
		// A serialization failure is thrown as a KDException instead of being returned as text.
		try {
			return JSONUtils.toString(this);
		} catch (Exception e) {
			throw new KDException(e, new ErrorCode("error", e.getMessage()));
		}
	}
}
