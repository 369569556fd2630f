/*
 * Holds one voucher entry row for cash flow handling, copied once from a query Row whose columns
 * cover the voucher header, the entry, the account and a set of numbered assist columns. The
 * constructor does all the reading. After that the object is a plain holder whose setters
 * overwrite single fields. The assist ID list only grows, either through addComassistId or through
 * callers changing the list that getComassistIds returns.
 */
package kd.fi.gl.bean;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Row;
import kd.fi.gl.util.CommonAssistUtil;

public class VchCfRowInfo {
	private long voucherId;
	private String mainstatus;
	private long entryId;// 分录ID
	private long orgId;
	private long bookTypeId;
	private long periodId;
	private long accounttableId;
	private long accountId;
	private long assgrpId;// 核算项目组合ID
	private long localcurId;// 本位币ID
	private long maincfItemId;// 现金主表项目
	private long maincfassgrpId;//现金主表项目核算维度信息
	private long suppcfItemId;// 现金附表项目
	/**
	 * Filled in order by the constructor, so index 0 holds the value of assist column 1; the
	 * initial room for ten IDs is only a capacity, and the list grows past it as needed.
	 */
	private List<Long> comassistIds = new ArrayList<Long>(10);// 核算维度ID组
	private BigDecimal maincfAmt;// 现金主表项目金额
	private BigDecimal suppcfAmt;// 现金附表项目金额
	private BigDecimal debitlocal;// 分录本位币借方金额
	private BigDecimal creditlocal;// 分录本位币贷方金额
	private boolean isCashAcct;// 是否是现金、银行或现金等价物科目
	private String accounttype;// 科目类型
	private Date bookedDate;// 记账日期

	/**
	 * size is the number of numbered assist columns to read, and the Row must contain every column
	 * named here plus each one the loop asks for; with size 0 or less the loop does nothing and
	 * the list stays empty.
	 */
	public VchCfRowInfo(Row row, int size) {
		super();
		this.voucherId = row.getLong("id");
		this.mainstatus = row.getString("mainstatus");
		this.entryId = row.getLong("entries.id");
		this.orgId = row.getLong("org");
		this.bookTypeId = row.getLong("booktype");
		this.periodId = row.getLong("period");
		this.accounttableId = row.getLong("accounttable");
		// The account ID is read from the masterid column, not from an entries column like most
		// entry-level values here.
		this.accountId = row.getLong("masterid");
		this.assgrpId = row.getLong("entries.assgrp");
		this.localcurId = row.getLong("localcur");
		this.maincfItemId = row.getLong("entries.maincfitem");
		this.maincfassgrpId = row.getLong("entries.maincfassgrp");
		this.suppcfItemId = row.getLong("entries.suppcfitem");
		this.maincfAmt = row.getBigDecimal("entries.maincfamount");
		this.suppcfAmt = row.getBigDecimal("entries.suppcfamount");
		this.debitlocal = row.getBigDecimal("entries.debitlocal");
		this.creditlocal = row.getBigDecimal("entries.creditlocal");
		// True when any one of the three flags is set; for example, an account flagged only as
		// bank still counts as a cash account.
		this.isCashAcct = (row.getBoolean("iscash") || row.getBoolean("isbank") || row.getBoolean("iscashequivalent"));
		this.accounttype = row.getString("entries.account.accounttype.accounttype");
		this.bookedDate = row.getDate("bookeddate");
		// Indices start at 1 and include size, so for size 3 this reads the columns returned for
		// 1, 2 and 3 and appends them in that order.
		for (int i = 1; i <= size; i++) {
			comassistIds.add(row.getLong(CommonAssistUtil.getComassistField(i)));
		}
	}

	public long getVoucherId() {
		return voucherId;
	}

	public void setVoucherId(long voucherId) {
		this.voucherId = voucherId;
	}

	public long getEntryId() {
		return entryId;
	}

	public void setEntryId(long entryId) {
		this.entryId = entryId;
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

	public long getAccounttableId() {
		return accounttableId;
	}

	public void setAccounttableId(long accounttableId) {
		this.accounttableId = accounttableId;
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

	public long getLocalcurId() {
		return localcurId;
	}

	public void setLocalcurId(long localcurId) {
		this.localcurId = localcurId;
	}

	public long getMaincfItemId() {
		return maincfItemId;
	}

	public void setMaincfItemId(long maincfItemId) {
		this.maincfItemId = maincfItemId;
	}

	public long getMaincfassgrpId() {
		return maincfassgrpId;
	}

	public void setMaincfassgrpId(long maincfassgrpId) {
		this.maincfassgrpId = maincfassgrpId;
	}

	public long getSuppcfItemId() {
		return suppcfItemId;
	}

	public void setSuppcfItemId(long suppcfItemId) {
		this.suppcfItemId = suppcfItemId;
	}

	/**
	 * Appends after the IDs the constructor read, so existing positions keep their index.
	 */
	public void addComassistId(Long comassistId) {
		this.comassistIds.add(comassistId);
	}

	/**
	 * Returns the held list itself rather than a copy, so changes made through it show up in this
	 * object.
	 */
	public List<Long> getComassistIds() {
		return this.comassistIds;
	}

	public BigDecimal getMaincfAmt() {
		return maincfAmt;
	}

	public void setMaincfAmt(BigDecimal maincfAmt) {
		this.maincfAmt = maincfAmt;
	}

	public BigDecimal getSuppcfAmt() {
		return suppcfAmt;
	}

	public void setSuppcfAmt(BigDecimal suppcfAmt) {
		this.suppcfAmt = suppcfAmt;
	}

	public BigDecimal getDebitlocal() {
		return debitlocal;
	}

	public void setDebitlocal(BigDecimal debitlocal) {
		this.debitlocal = debitlocal;
	}

	public BigDecimal getCreditlocal() {
		return creditlocal;
	}

	public void setCreditlocal(BigDecimal creditlocal) {
		this.creditlocal = creditlocal;
	}

	public boolean isCashAcct() {
		return isCashAcct;
	}

	public void setCashAcct(boolean isCashAcct) {
		this.isCashAcct = isCashAcct;
	}

	public String getAccounttype() {
		return accounttype;
	}

	public void setAccounttype(String accounttype) {
		this.accounttype = accounttype;
	}

	public Date getBookedDate() {
		return bookedDate;
	}

	public void setBookedDate(Date bookedDate) {
		this.bookedDate = bookedDate;
	}

	public String getMainstatus() {
		return mainstatus;
	}

	public void setMainstatus(String mainstatus) {
		this.mainstatus = mainstatus;
	}
}
