/*
 * Holds one row of a subsidiary ledger report as a mutable bean: voucher and entry keys,
 * organization, period, account and currency keys, and period, year and closing amounts split into
 * quantity, price, foreign and local columns for debit and credit. Every amount column and count
 * start at zero, so a freshly built row can be summed without null checks. Identifiers, names,
 * dates and localRate stay null until a setter fills them. The clone method gives a shallow copy,
 * and the two clear methods reset the period or year totals, so a copy can keep its keys and
 * closing balance while its sums restart at zero.
 */
package kd.fi.gl.report.subsidiary;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.fi.gl.common.Tuple;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Implementing Cloneable is what lets the inherited Object.clone below copy the row instead of
 * throwing. Serializable lets rows be written as Java serialized objects, which works only if
 * every field value is itself serializable.
 */
public class SubsidiaryRow implements Cloneable, Serializable {
    /**
     * Fixed at 1 so serialized rows stay readable after compatible changes to the field list;
     * changing it makes rows serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Plain strings set by callers; nothing in this class derives them from the ids or other
     * fields, so they are not updated when those fields change.
     */
    private String groupKey;
    private String voucherKey;
    private String rowtype;
    /**
     * Package-private, unlike the other fields, so classes in the same package can read or replace
     * these arrays without the accessors. Each array is held by reference and never copied.
     */
    Tuple<String, Object>[] flexTuple;
    Tuple<String, Object>[] comAssistTuple;

    private Long bookTypeId;
    // 凭证id
    private Long voucherId;
    // 分录id
    private Long voucherEntryId;
    // 凭证号
    private String voucherNo;
    private String voucherNum;
    private String vtNum;
    private String voucherDesc;
    // 行号
    private Integer seq;
    // 核算组织id
    private Long orgId;
    private String orgName;
    // 期间id
    private Long periodId;
    private Integer periodYear;
    // 科目id
    private Long accountId;
    // 科目Id master_id
    private Long accountMasterId;
    private String accountNumber;
    private String accountName;
    private Integer accountDc;
    // 记账日期时间戳
    private String bookedDateStr;
    // 记账日期
    private Date bookedDate;
    // 业务日期
    private Date bizDate;
    // 计量单位
    private Long measureUnitId;
    // 结算币别id
    private Long currencyId;
    // 本位币id
    private Long baseCurrency;
    /**
     * Has no default, unlike the amount columns, so it is null until set and code that multiplies
     * by it must handle that.
     */
    private BigDecimal localRate;

    // 本期借数量
    private BigDecimal debitQty = BigDecimal.ZERO;
    // 单价
    private BigDecimal debitPrice = BigDecimal.ZERO;
    // 本期借原币
    private BigDecimal debitFor = BigDecimal.ZERO;
    // 本期借本币
    private BigDecimal debitLocal = BigDecimal.ZERO;
    // 本期贷数量
    private BigDecimal creditQty = BigDecimal.ZERO;
    // 单价
    private BigDecimal creditPrice = BigDecimal.ZERO;
    // 本期贷原币
    private BigDecimal creditFor = BigDecimal.ZERO;
    // 本期贷本币
    private BigDecimal creditLocal = BigDecimal.ZERO;

    // 本年借原币
    private BigDecimal yearDebitFor = BigDecimal.ZERO;
    // 本年借本币
    private BigDecimal yearDebitLocal = BigDecimal.ZERO;
    // 本年借数量
    private BigDecimal yearDebitQty = BigDecimal.ZERO;
    // 本年贷原币
    private BigDecimal yearCreditFor = BigDecimal.ZERO;
    // 本年贷本币
    private BigDecimal yearCreditLocal = BigDecimal.ZERO;
    // 本年贷数量
    private BigDecimal yearCreditQty = BigDecimal.ZERO;

    /**
     * Has no default, so it is null until set. Nothing in this class links it to accountDc or
     * derives it from the sign of endLocal; it holds whatever the caller stores.
     */
    private Integer endDC;
    // 余额数量
    private BigDecimal endQty = BigDecimal.ZERO;
    // 单价
    private BigDecimal endPrice = BigDecimal.ZERO;
    // 余额原币
    private BigDecimal endFor = BigDecimal.ZERO;
    // 余额本币
    private BigDecimal endLocal = BigDecimal.ZERO;
    // 数量列
    private Long count = 0L;

    /**
     * Null until set; like the tuple arrays, these two are plain stored values that this class
     * never fills or checks.
     */
    private Long descAssgrp;
    private Long descFlexes;

    /**
     * Every accessor only reads or writes its field, with no validation, copying or conversion.
     * Passing null to an amount setter therefore replaces the ZERO default, and later arithmetic
     * on that column would need its own null check.
     */
    @SdkDeprecated
    public Long getVoucherId() {
        return voucherId;
    }

    @SdkDeprecated
    public void setVoucherId(Long voucherId) {
        this.voucherId = voucherId;
    }

    @SdkDeprecated
    public Long getVoucherEntryId() {
        return voucherEntryId;
    }

    @SdkDeprecated
    public void setVoucherEntryId(Long voucherEntryId) {
        this.voucherEntryId = voucherEntryId;
    }

    @SdkDeprecated
    public String getVoucherNum() {
        return voucherNum;
    }

    @SdkDeprecated
    public void setVoucherNum(String voucherNum) {
        this.voucherNum = voucherNum;
    }

    @SdkDeprecated
    public String getVoucherNo() {
        return voucherNo;
    }

    @SdkDeprecated
    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }

    @SdkDeprecated
    public String getVtNum() {
        return vtNum;
    }

    @SdkDeprecated
    public void setVtNum(String vtNum) {
        this.vtNum = vtNum;
    }

    @SdkDeprecated
    public String getVoucherDesc() {
        return voucherDesc;
    }

    @SdkDeprecated
    public void setVoucherDesc(String voucherDesc) {
        this.voucherDesc = voucherDesc;
    }

    @SdkDeprecated
    public Integer getSeq() {
        return seq;
    }

    @SdkDeprecated
    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    @SdkDeprecated
    public Long getOrgId() {
        return orgId;
    }

    @SdkDeprecated
    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    @SdkDeprecated
    public Long getPeriodId() {
        return periodId;
    }

    @SdkDeprecated
    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    @SdkDeprecated
    public Long getAccountId() {
        return accountId;
    }

    @SdkDeprecated
    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    @SdkDeprecated
    public Long getAccountMasterId() {
        return accountMasterId;
    }

    @SdkDeprecated
    public void setAccountMasterId(Long accountMasterId) {
        this.accountMasterId = accountMasterId;
    }

    @SdkDeprecated
    public String getBookedDateStr() {
        return bookedDateStr;
    }

    @SdkDeprecated
    public void setBookedDateStr(String bookedDateStr) {
        this.bookedDateStr = bookedDateStr;
    }

    /**
     * Returns the stored Date object itself, so changing it through the returned reference also
     * changes this row and any clone that shares it.
     */
    @SdkDeprecated
    public Date getBookedDate() {
        return bookedDate;
    }

    @SdkDeprecated
    public void setBookedDate(Date bookedDate) {
        this.bookedDate = bookedDate;
    }

    @SdkDeprecated
    public Date getBizDate() {
        return bizDate;
    }

    @SdkDeprecated
    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    @SdkDeprecated
    public Long getMeasureUnitId() {
        return measureUnitId;
    }

    @SdkDeprecated
    public void setMeasureUnitId(Long measureUnitId) {
        this.measureUnitId = measureUnitId;
    }

    @SdkDeprecated
    public Long getCurrencyId() {
        return currencyId;
    }

    @SdkDeprecated
    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    @SdkDeprecated
    public BigDecimal getLocalRate() {
        return localRate;
    }

    @SdkDeprecated
    public void setLocalRate(BigDecimal localRate) {
        this.localRate = localRate;
    }

    @SdkDeprecated
    public BigDecimal getDebitQty() {
        return debitQty;
    }

    @SdkDeprecated
    public void setDebitQty(BigDecimal debitQty) {
        this.debitQty = debitQty;
    }

    /**
     * Nothing here computes the price columns from quantity and amount; a caller that changes
     * debitQty or debitLocal must also set debitPrice if the three are meant to agree. These price
     * accessors carry no SdkDeprecated marker, unlike most others.
     */
    public BigDecimal getDebitPrice() {
        return debitPrice;
    }

    public void setDebitPrice(BigDecimal debitPrice) {
        this.debitPrice = debitPrice;
    }

    @SdkDeprecated
    public BigDecimal getDebitFor() {
        return debitFor;
    }

    @SdkDeprecated
    public void setDebitFor(BigDecimal debitFor) {
        this.debitFor = debitFor;
    }

    @SdkDeprecated
    public BigDecimal getDebitLocal() {
        return debitLocal;
    }

    @SdkDeprecated
    public void setDebitLocal(BigDecimal debitLocal) {
        this.debitLocal = debitLocal;
    }

    @SdkDeprecated
    public BigDecimal getCreditQty() {
        return creditQty;
    }

    @SdkDeprecated
    public void setCreditQty(BigDecimal creditQty) {
        this.creditQty = creditQty;
    }

    public BigDecimal getCreditPrice() {
        return creditPrice;
    }

    public void setCreditPrice(BigDecimal creditPrice) {
        this.creditPrice = creditPrice;
    }

    @SdkDeprecated
    public BigDecimal getCreditFor() {
        return creditFor;
    }

    @SdkDeprecated
    public void setCreditFor(BigDecimal creditFor) {
        this.creditFor = creditFor;
    }

    @SdkDeprecated
    public BigDecimal getCreditLocal() {
        return creditLocal;
    }

    @SdkDeprecated
    public void setCreditLocal(BigDecimal creditLocal) {
        this.creditLocal = creditLocal;
    }

    @SdkDeprecated
    public BigDecimal getYearDebitFor() {
        return yearDebitFor;
    }

    @SdkDeprecated
    public void setYearDebitFor(BigDecimal yearDebitFor) {
        this.yearDebitFor = yearDebitFor;
    }

    @SdkDeprecated
    public BigDecimal getYearDebitLocal() {
        return yearDebitLocal;
    }

    @SdkDeprecated
    public void setYearDebitLocal(BigDecimal yearDebitLocal) {
        this.yearDebitLocal = yearDebitLocal;
    }

    @SdkDeprecated
    public BigDecimal getYearDebitQty() {
        return yearDebitQty;
    }

    @SdkDeprecated
    public void setYearDebitQty(BigDecimal yearDebitQty) {
        this.yearDebitQty = yearDebitQty;
    }

    @SdkDeprecated
    public BigDecimal getYearCreditFor() {
        return yearCreditFor;
    }

    @SdkDeprecated
    public void setYearCreditFor(BigDecimal yearCreditFor) {
        this.yearCreditFor = yearCreditFor;
    }

    @SdkDeprecated
    public BigDecimal getYearCreditLocal() {
        return yearCreditLocal;
    }

    @SdkDeprecated
    public void setYearCreditLocal(BigDecimal yearCreditLocal) {
        this.yearCreditLocal = yearCreditLocal;
    }

    @SdkDeprecated
    public BigDecimal getYearCreditQty() {
        return yearCreditQty;
    }

    @SdkDeprecated
    public void setYearCreditQty(BigDecimal yearCreditQty) {
        this.yearCreditQty = yearCreditQty;
    }

    @SdkDeprecated
    public Integer getEndDC() {
        return endDC;
    }

    @SdkDeprecated
    public void setEndDC(Integer endDC) {
        this.endDC = endDC;
    }

    @SdkDeprecated
    public BigDecimal getEndQty() {
        return endQty;
    }

    @SdkDeprecated
    public void setEndQty(BigDecimal endQty) {
        this.endQty = endQty;
    }

    public BigDecimal getEndPrice() {
        return endPrice;
    }

    public void setEndPrice(BigDecimal endPrice) {
        this.endPrice = endPrice;
    }

    @SdkDeprecated
    public BigDecimal getEndFor() {
        return endFor;
    }

    @SdkDeprecated
    public void setEndFor(BigDecimal endFor) {
        this.endFor = endFor;
    }

    @SdkDeprecated
    public BigDecimal getEndLocal() {
        return endLocal;
    }

    @SdkDeprecated
    public void setEndLocal(BigDecimal endLocal) {
        this.endLocal = endLocal;
    }

    @SdkDeprecated
    public Long getBookTypeId() {
        return bookTypeId;
    }

    @SdkDeprecated
    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    @SdkDeprecated
    public String getRowtype() {
        return rowtype;
    }

    @SdkDeprecated
    public void setRowtype(String rowtype) {
        this.rowtype = rowtype;
    }

    @SdkDeprecated
    public Integer getPeriodYear() {
        return periodYear;
    }

    @SdkDeprecated
    public void setPeriodYear(Integer periodYear) {
        this.periodYear = periodYear;
    }

    @SdkDeprecated
    public String getAccountNumber() {
        return accountNumber;
    }

    @SdkDeprecated
    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    @SdkDeprecated
    public String getAccountName() {
        return accountName;
    }

    @SdkDeprecated
    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    /**
     * Returns the live array, so element changes made by the caller are seen by this row and by
     * every clone made from it.
     */
    public Tuple<String, Object>[] getFlexTuple() {
        return flexTuple;
    }

    /**
     * Stores the caller's array reference; later changes the caller makes to that array show up in
     * this row.
     */
    public void setFlexTuple(Tuple<String, Object>[] flexTuple) {
        this.flexTuple = flexTuple;
    }

    public Tuple<String, Object>[] getComAssistTuple() {
        return comAssistTuple;
    }

    public void setComAssistTuple(Tuple<String, Object>[] comAssistTuple) {
        this.comAssistTuple = comAssistTuple;
    }

    @SdkDeprecated
    public Integer getAccountDc() {
        return accountDc;
    }

    @SdkDeprecated
    public void setAccountDc(Integer accountDc) {
        this.accountDc = accountDc;
    }

    @SdkDeprecated
    public Long getBaseCurrency() {
        return baseCurrency;
    }

    @SdkDeprecated
    public void setBaseCurrency(Long baseCurrency) {
        this.baseCurrency = baseCurrency;
    }

    @SdkDeprecated
    public String getOrgName() {
        return orgName;
    }

    @SdkDeprecated
    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    @SdkDeprecated
    public String getGroupKey() {
        return groupKey;
    }

    @SdkDeprecated
    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    @SdkDeprecated
    public String getVoucherKey() {
        return voucherKey;
    }

    @SdkDeprecated
    public void setVoucherKey(String voucherKey) {
        this.voucherKey = voucherKey;
    }

    /**
     * Starts at 0L. There is no increment method, so code that tallies rows reads the value, adds
     * to it and writes the new total back through setCount.
     */
    @SdkDeprecated
    public Long getCount() {
        return count;
    }

    @SdkDeprecated
    public void setCount(Long count) {
        this.count = count;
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

    /**
     * Resets the six period debit and credit columns (quantity, foreign, local) to ZERO. It leaves
     * debitPrice, creditPrice, the year columns, the end columns and count as they were. For
     * example, a row with debitLocal 100, debitPrice 5 and endLocal 250 ends with debitLocal 0,
     * debitPrice still 5 and endLocal still 250.
     */
    public void clearBalanceAmount() {
        this.debitFor = BigDecimal.ZERO;
        this.debitLocal = BigDecimal.ZERO;
        this.debitQty = BigDecimal.ZERO;

        this.creditFor = BigDecimal.ZERO;
        this.creditLocal = BigDecimal.ZERO;
        this.creditQty = BigDecimal.ZERO;
    }

    /**
     * Counterpart of clearBalanceAmount for the six year columns; the period columns and end
     * balance are kept. For example, yearCreditQty 5 and creditQty 2 become 0 and 2. Calling both
     * methods leaves only the end columns, the two prices and count as non-zero amounts.
     */
    public void clearBalanceYearAmount() {
        this.yearDebitQty = BigDecimal.ZERO;
        this.yearDebitLocal = BigDecimal.ZERO;
        this.yearDebitFor = BigDecimal.ZERO;

        this.yearCreditQty = BigDecimal.ZERO;
        this.yearCreditLocal = BigDecimal.ZERO;
        this.yearCreditFor = BigDecimal.ZERO;
    }


    /**
     * Object.clone makes a shallow copy. The BigDecimal, String, Long and Integer values are
     * immutable, so sharing them is harmless. The two Date fields and the two tuple arrays are the
     * same objects in both rows, though, so changing one of them in place changes both. The result
     * is typed Object, so callers cast it to SubsidiaryRow. Because the class implements
     * Cloneable, the catch is not reached in practice. It only turns the checked exception into an
     * unchecked one, so callers need no throws clause.
     */
    @Override
    @SdkDeprecated
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
