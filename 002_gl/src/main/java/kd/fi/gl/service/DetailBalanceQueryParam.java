package kd.fi.gl.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.JSONUtils;

/**
 * Parameter holder for a paged detail balance query keyed by numeric ids. Collections are created
 * empty, so getters return non-null values unless a setter replaced them. An account table id of
 * 0 means "take it from the orgs' books"; a currency id of 0 means all currencies.
 */
public class DetailBalanceQueryParam {
	/**
	 * select columns
	 */
	private List<String> selectors = new ArrayList<>();
	/**
	 * The array fields are not created up front and stay null until set.
	 */
	private long[] orgIds;
	/**
	 * 0, the default, means the account table is taken from the orgs' books.
	 */
	private long accountTableId;
	private long bookTypeId;
	private long periodId;
	/**
	 * 0, the default, means all currencies.
	 */
	private long currencyId;
	/**
	 * These are boxed ids, so single elements may be null, unlike the long arrays.
	 */
	private Long[] measureUnitIds;
	/**
	 * account ids; empty means all accounts of the table
	 */
	private List<Long> accountIds = new ArrayList<>();
	/**
	 * assist flex field -> value ids
	 */
	private Map<String, Set<Object>> assgrps = new HashMap<>();
	/**
	 * common assist field (comassistN) -> value ids
	 */
	private Map<String, List<Long>> comassist = new HashMap<>(1);
	private int pageNo;
	private int pageSize;
	/**
	 * request id, keys the cached total count across the pages of one query
	 */
	private String requestId;

	public List<String> getSelector() {
		return selectors;
	}

	public void setSelector(List<String> selectors) {
		this.selectors = selectors;
	}

	public void addSelector(String selector) {
		this.selectors.add(selector);
	}

	/**
	 * This returns the array itself, so changes made by a caller show in the query.
	 */
	public long[] getOrgIds() {
		return orgIds;
	}

	public void setOrgIds(long[] orgIds) {
		this.orgIds = orgIds;
	}

	public long getAccountTableId() {
		return accountTableId;
	}

	public void setAccountTableId(long accountTableId) {
		this.accountTableId = accountTableId;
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

	public Long[] getMeasureUnitIds() {
		return measureUnitIds;
	}

	public void setMeasureUnitIds(Long[] measureUnitIds) {
		this.measureUnitIds = measureUnitIds;
	}

	public List<Long> getAccountIds() {
		return accountIds;
	}

	public void setAccountIds(List<Long> accountIds) {
		this.accountIds = accountIds;
	}

	public Map<String, Set<Object>> getAssgrps() {
		return assgrps;
	}

	public void setAssgrps(Map<String, Set<Object>> assgrps) {
		this.assgrps = assgrps;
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

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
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
