/*
 * Serializable value object for one write-off log entry. It records where the write-off happened
 * (org, book type, period, account table, account, assgrp), the amounts in original and local
 * currency, the matched debit and credit entry ids, the writer and the write-off type. Every field
 * is a plain getter and setter pair with no validation, so any value, including null, can be
 * stored.
 */
package kd.fi.gl.reciprocal;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 核销日志实体类
 */
public class ReciprocalLog implements Serializable {
	private Long id;// 主键
	private Long org;// 财务组织
	private Long bookType;// 账簿类型
	private Long period;// 期间
	private Date writeOffDate;// 核销日期
	private Long acctTable;// 科目表
	private Long account;// 科目
	private Long assgrp;// 核算维度
	private Long currency;// 币别
	/**
	 * Holds the amount in the transaction currency, while amount below holds the same write-off in
	 * localCurrency.
	 */
	private BigDecimal amountFor;// 原币核销金额
	private Long localCurrency;// 本币
	private BigDecimal amount;// 本币核销金额
	/**
	 * Together with writeOffEntryId, identifies the two entries matched by a single write-off.
	 */
	private Long buyerEntryId;// 借方分录ID
	private Long writeOffEntryId;// 贷方分录ID
	private Long writer;// 核销人
	/**
	 * Unlike the other fields, which are Long, BigDecimal or Date, the type is held as a String.
	 */
	private String writeOffType;  //核销类型

	@SdkDeprecated
	public Long getId() {
		return id;
	}

	@SdkDeprecated
	public void setId(Long lId) {
		id = lId;
	}

	@SdkDeprecated
	public Long getOrg() {
		return org;
	}

	@SdkDeprecated
	public void setOrg(Long lOrg) {
		org = lOrg;
	}

	@SdkDeprecated
	public Long getBookType() {
		return bookType;
	}

	@SdkDeprecated
	public void setBookType(Long lBookType) {
		bookType = lBookType;
	}

	@SdkDeprecated
	public Long getPeriod() {
		return period;
	}

	@SdkDeprecated
	public void setPeriod(Long lPeriod) {
		period = lPeriod;
	}

	@SdkDeprecated
	public Date getWriteOffDate() {
		return writeOffDate;
	}

	@SdkDeprecated
	public void setWriteOffDate(Date dWriteOffDate) {
		writeOffDate = dWriteOffDate;
	}

	@SdkDeprecated
	public Long getAcctTable() {
		return acctTable;
	}

	@SdkDeprecated
	public void setAcctTable(Long lAcctTable) {
		acctTable = lAcctTable;
	}

	@SdkDeprecated
	public Long getAccount() {
		return account;
	}

	@SdkDeprecated
	public void setAccount(Long lAccount) {
		account = lAccount;
	}

	@SdkDeprecated
	public Long getAssgrp() {
		return assgrp;
	}

	@SdkDeprecated
	public void setAssgrp(Long lAssgrp) {
		assgrp = lAssgrp;
	}

	@SdkDeprecated
	public Long getCurrency() {
		return currency;
	}

	@SdkDeprecated
	public void setCurrency(Long lCurrency) {
		currency = lCurrency;
	}

	@SdkDeprecated
	public BigDecimal getAmountFor() {
		return amountFor;
	}

	@SdkDeprecated
	public void setAmountFor(BigDecimal bAmountFor) {
		amountFor = bAmountFor;
	}

	@SdkDeprecated
	public Long getLocalCurrency() {
		return localCurrency;
	}

	@SdkDeprecated
	public void setLocalCurrency(Long lLocalCurrency) {
		localCurrency = lLocalCurrency;
	}

	@SdkDeprecated
	public BigDecimal getAmount() {
		return amount;
	}

	@SdkDeprecated
	public void setAmount(BigDecimal bAmount) {
		amount = bAmount;
	}

	@SdkDeprecated
	public Long getBuyerEntryId() {
		return buyerEntryId;
	}

	@SdkDeprecated
	public void setBuyerEntryId(Long lBuyerEntryId) {
		buyerEntryId = lBuyerEntryId;
	}

	@SdkDeprecated
	public Long getWriteOffEntryId() {
		return writeOffEntryId;
	}

	@SdkDeprecated
	public void setWriteOffEntryId(Long lWriteOffEntryId) {
		writeOffEntryId = lWriteOffEntryId;
	}

	@SdkDeprecated
	public Long getWriter() {
		return writer;
	}

	@SdkDeprecated
	public void setWriter(Long lWriter) {
		writer = lWriter;
	}

	/**
	 * Unlike every other accessor in the class, the write-off type getter and setter carry no
	 * SdkDeprecated annotation.
	 */
	public String getWriteOffType() {
		return writeOffType;
	}

	public void setWriteOffType(String sWriteOffType) {
		writeOffType = sWriteOffType;
	}
}
