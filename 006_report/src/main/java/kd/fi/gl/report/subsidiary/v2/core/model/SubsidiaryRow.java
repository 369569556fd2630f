/*
 * Carries one result row of the subsidiary ledger: voucher and account references, debit and
 * credit amounts in original currency, local currency and quantity, and the closing balance with
 * its direction. The grouping keys live in the SubsidiaryPeriodGroup, and the group, period,
 * currency and unit getters all read through it, so setPeriodGroup must be called before any of
 * them. Amounts start at zero and the assist array and sort map start empty, so a fresh row shows
 * zero totals and has no null in these fields.
 */
package kd.fi.gl.report.subsidiary.v2.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.fi.gl.util.GLUtil;

/**
 * 对应查询结果的一条数据
 */
public class SubsidiaryRow implements IRptRow, Serializable{
	 private static final long serialVersionUID = -216812058278441269L;
	/**
	 * Set by the constructor or by setRowType; the no-argument constructor leaves it null.
	 */
	private RowType rowType;
	/** 期间分组 */
	private SubsidiaryPeriodGroup group;
	/** 将多个会计核算项目的值放在一个数组中 */
	private long[] comAssistValues = new long[0];
	/** 凭证ID */
	private Long voucherId;
	/** 凭证分录ID */
	private Long voucherEntryId;
	/** 凭证号 */
	private String voucherNo;
	/** 凭证类型 */
	private String vtNum;
	/** 科目 */
	private Long accountId;
	private Long accountMasterId;
	private Date bookedDate;
	/**
	 * Kept apart from the currency id in the group key, which is what getCurrencyId returns.
	 */
	private Long forCurrency;
	private Long descAssgrp;
	private Long descFlexes;
	/** 借方数量 */
	private BigDecimal debitQty = BigDecimal.ZERO;
	/** 借方原币 */
	private BigDecimal debitFor = BigDecimal.ZERO;
	/** 借方本位币 */
	private BigDecimal debitLocal = BigDecimal.ZERO;
	/** 贷方数量 */
	private BigDecimal creditQty = BigDecimal.ZERO;
	/** 贷方原币 */
	private BigDecimal creditFor = BigDecimal.ZERO;
	/** 贷方本位币 */
	private BigDecimal creditLocal = BigDecimal.ZERO;
	/** 方向 */
	private Integer endDC = 0;
	/** 结存数量 */
	private BigDecimal endQty = BigDecimal.ZERO;
	/** 结存原币 */
	private BigDecimal endFor = BigDecimal.ZERO;
	/** 结存本位币 */
	private BigDecimal endLocal = BigDecimal.ZERO;
	/**
	 * Defaults to 0 and is read and written only through its getter and setter.
	 */
	private int count = 0;
	/** 额外的排序字段 */
	private Map<String,Object> extSortVoucherFields = new HashMap<>();

	/**
	 * Only the row type is set here; the period group stays null, while amounts and counters keep
	 * their zero defaults.
	 */
	public SubsidiaryRow(RowType rowType) {
		this.rowType = rowType;
	}
	
	public SubsidiaryRow() {
	}

	public void setRowType(RowType rowType) {
		this.rowType = rowType;
	}
	
	public RowType getRowType() {
		return rowType;
	}
	
	public void setPeriodGroup(SubsidiaryPeriodGroup group){
		this.group = group;
	}
	
	public SubsidiaryPeriodGroup getPeriodGroup(){
		return this.group;
	}

	@JsonIgnore
	public SubsidiaryGroup getGroup(){
		// Throws NullPointerException if no period group has been set.
		return group.getSubsidiaryGroup();
	}


	public Long getVoucherId() {
		return voucherId;
	}

	public void setVoucherId(Long voucherId) {
		this.voucherId = voucherId;
	}

	public Long getVoucherEntryId() {
		return voucherEntryId;
	}

	public void setVoucherEntryId(Long voucherEntryId) {
		this.voucherEntryId = voucherEntryId;
	}

	public String getVoucherNo() {
		return voucherNo;
	}

	public void setVoucherNo(String voucherNo) {
		this.voucherNo = voucherNo;
	}

	public String getVtNum() {
		return vtNum;
	}

	public void setVtNum(String vtNum) {
		this.vtNum = vtNum;
	}

	@JsonIgnore
	public Long getPeriodId() {
		// Reads the period from the group object, not from a field of this row.
		return getPeriodGroup().getPeriod();
	}
	
	public void setPeriodId(Long periodId) {
		// Writes into the period group, so any other row holding the same group object sees the
		// new period, and the group's hash code changes.
		getPeriodGroup().setPeriod(periodId);
	}
	public Long getAccountId() {
		return accountId;
	}

	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}
	
	public Long getAccountMasterId() {
		return accountMasterId;
	}

	public void setAccountMasterId(Long accountMasterId) {
		this.accountMasterId = accountMasterId;
	}

	public Date getBookedDate() {
		return bookedDate;
	}

	public void setBookedDate(Date bookedDate) {
		this.bookedDate = bookedDate;
	}
	
	public BigDecimal getDebitQty() {
		return debitQty;
	}
	
	public void setDebitQty(BigDecimal debitQty) {
		this.debitQty = debitQty;
	}

	public BigDecimal getDebitFor() {
		return debitFor;
	}

	public void setDebitFor(BigDecimal debitFor) {
		this.debitFor = debitFor;
	}

	public BigDecimal getDebitLocal() {
		return debitLocal;
	}

	public void setDebitLocal(BigDecimal debitLocal) {
		this.debitLocal = debitLocal;
	}

	public BigDecimal getCreditQty() {
		return creditQty;
	}

	public void setCreditQty(BigDecimal creditQty) {
		this.creditQty = creditQty;
	}

	public BigDecimal getCreditFor() {
		return creditFor;
	}

	public void setCreditFor(BigDecimal creditFor) {
		this.creditFor = creditFor;
	}

	public BigDecimal getCreditLocal() {
		return creditLocal;
	}

	public void setCreditLocal(BigDecimal creditLocal) {
		this.creditLocal = creditLocal;
	}

	public Integer getEndDC() {
		return endDC;
	}

	public void setEndDC(Integer endDC) {
		this.endDC = endDC;
	}

	public BigDecimal getEndQty() {
		return endQty;
	}

	public void setEndQty(BigDecimal endQty) {
		this.endQty = endQty;
	}

	public BigDecimal getEndFor() {
		return endFor;
	}

	public void setEndFor(BigDecimal endFor) {
		this.endFor = endFor;
	}

	public BigDecimal getEndLocal() {
		return endLocal;
	}

	public void setEndLocal(BigDecimal endLocal) {
		this.endLocal = endLocal;
	}

	public long[] getComAssistValues() {
		// Returns the field itself, so writes through the returned array change this row.
		return comAssistValues;
	}

	public void setComAssistValues(long[] comAssistValues) {
		// Stores the given array itself; a null argument replaces the empty default.
		this.comAssistValues = comAssistValues;
	}
	public Long getDescAssgrp() {
		return descAssgrp;
	}

	public void setDescAssgrp(Long descAssgrp) {
		this.descAssgrp = descAssgrp;
	}

	public Long getDescFlexes() {
		return descFlexes;
	}

	public void setDescFlexes(Long descFlexes) {
		this.descFlexes = descFlexes;
	}

	public Map<String, Object> getExtSortVoucherFields() {
		// Returns the field itself, so entries put into the map stay on this row.
		return extSortVoucherFields;
	}

	public void setExtSortVoucherFields(Map<String, Object> extSortVoucherFields) {
		this.extSortVoucherFields = extSortVoucherFields;
	}

	@JsonIgnore
	@Override
	public Long getCurrencyId() {
		// Currency and unit come from the group key, not from forCurrency, and JsonIgnore keeps
		// these derived values out of Jackson output.
		return getGroup().getCurrency();
	}

	@JsonIgnore
	@Override
	public Long getMeasureUnitId() {
		return getGroup().getMeasureUnit();
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public Long getForCurrency() {
		return forCurrency;
	}

	public void setForCurrency(Long forCurrency) {
		this.forCurrency = forCurrency;
	}

	@Override
	public String toString() {
		return GLUtil.toJsonStr(this);
	}
}
