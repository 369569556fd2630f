/*
 * Carries the data needed to carry over one balance row: the organization, book, account table,
 * period and search period ids, the account and dimension ids, four debit and credit amounts, end
 * quantity with measure unit, the current account's assist items, a mismatch record and a list of
 * common assist ids. It holds no logic beyond getters, setters and one list appender, so other
 * code fills and reads it.
 */
package kd.fi.gl.balancecarryover;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 科目余额表结转上下文
 *
 */
public class BalanceCarryOverContext implements Serializable {
    /**
     * Equal to the value in AssistDifferentMsgContext; changing it prevents reading instances
     * serialized with the old value.
     */
    private static final long serialVersionUID = 223322332203141752L;
    /**
     * 余额表id
     */
    private long balanceId;
    /**
     * 核算组织id
     */
    private long orgId;
    /**
     * 核算账簿id
     */
    private long bookTypeId;
    /**
     * 科目表id
     */
    private long accountTableId;
    /**
     * 结转期间id
     */
    private long periodId;
    /**
     * 取数期间id
     */
    private long searchPeriodId;
    /**
     * 科目id
     */
    private long accountMasterId;
    /**
     * 科目编码
     */
    private String accountNumber;
    /**
     * 核算维度组合id
     */
    private long assgrpId;
    /**
     * 币别id
     */
    private long currencyId;
    /**
     * 本位币id
     */
    private long localCurrencyId;
    /**
     * These four amounts start null, not zero, so readers must handle an unset value before doing
     * arithmetic.
     */
    private BigDecimal debitLocal;
    private BigDecimal creditLocal;
    private BigDecimal debitFor;
    private BigDecimal creditFor;
    /**
     * 当前科目下的辅助项
     * map.key:科目上的辅助项key-值
     * map.value : Object[0]-baseDataId Object[1]-name
     */
    private Map<String, Object[]> curAccountAssist = new HashMap<>(8);
    /**
     * 辅助项不匹配上下文
     */
    private AssistDifferentMsgContext assistDifferentMsg;

    /**
     * 计量单位
     */
    private long measureunit;

    /**
     * 数量
     */
    private BigDecimal endqty;

    /**
     * 辅助项Id;
     */
    private List<Long> comassistIds = new ArrayList<>(10);

    public long getBalanceId() {
        return balanceId;
    }

    public void setBalanceId(long balanceId) {
        this.balanceId = balanceId;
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

    public long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public long getSearchPeriodId() {
        return searchPeriodId;
    }

    public void setSearchPeriodId(long searchPeriodId) {
        this.searchPeriodId = searchPeriodId;
    }

    public long getAccountMasterId() {
        return accountMasterId;
    }

    public void setAccountMasterId(long accountMasterId) {
        this.accountMasterId = accountMasterId;
    }

    public long getAssgrpId() {
        return assgrpId;
    }

    public void setAssgrpId(long assgrpId) {
        this.assgrpId = assgrpId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public long getLocalCurrencyId() {
        return localCurrencyId;
    }

    public void setLocalCurrencyId(long localCurrencyId) {
        this.localCurrencyId = localCurrencyId;
    }

    /**
     * Null until setAssistDifferentMsg is called, since the field has no initializer.
     */
    public AssistDifferentMsgContext getAssistDifferentMsg() {
        return assistDifferentMsg;
    }

    public void setAssistDifferentMsg(AssistDifferentMsgContext assistDifferentMsg) {
        this.assistDifferentMsg = assistDifferentMsg;
    }

    /**
     * Returns the live map, which starts empty, so a caller's changes to it alter this context
     * directly.
     */
    public Map<String, Object[]> getCurAccountAssist() {
        return curAccountAssist;
    }

    /**
     * Stores the caller's map itself, so later changes made by the caller show up here.
     */
    public void setCurAccountAssist(Map<String, Object[]> curAccountAssist) {
        this.curAccountAssist = curAccountAssist;
    }

    public BigDecimal getDebitLocal() {
        return debitLocal;
    }

    public void setDebitLocal(BigDecimal debitLocal) {
        this.debitLocal = debitLocal;
    }

    public BigDecimal getCreditLocal() {
        return creditLocal;
    }

    public void setCreditLocal(BigDecimal creditLocal) {
        this.creditLocal = creditLocal;
    }

    public BigDecimal getDebitFor() {
        return debitFor;
    }

    public void setDebitFor(BigDecimal debitFor) {
        this.debitFor = debitFor;
    }

    public BigDecimal getCreditFor() {
        return creditFor;
    }

    public void setCreditFor(BigDecimal creditFor) {
        this.creditFor = creditFor;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    /**
     * Zero when never set, like every long id field in this class.
     */
    public long getMeasureunit() {
        return measureunit;
    }

    public void setMeasureunit(long measureunit) {
        this.measureunit = measureunit;
    }

    /**
     * Null when never set, unlike the long fields, which default to zero.
     */
    public BigDecimal getEndqty() {
        return endqty;
    }

    public void setEndqty(BigDecimal endqty) {
        this.endqty = endqty;
    }

    /**
     * Appends without checking for null or duplicates, so the list keeps insertion order and may
     * repeat an id.
     */
    public void addComassistId(Long comassistId) {
        this.comassistIds.add(comassistId);
    }

    /**
     * Returns the live list. With no setter, this list and addComassistId are the only ways to
     * fill it.
     */
    public List<Long> getComassistIds() {
        return comassistIds;
    }
}
