/*
 * Holds the string-valued inputs of an aging request (org, book type, account and currency fields,
 * assist values listed per dimension, cut-off and due dates, day bounds and range lists) as a
 * plain bean with getters and setters. toString renders the whole object as JSON through
 * JSONUtils.
 */
package kd.fi.gl.reciprocal.agingservice;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.JSONUtils;

public class AgingApiValidateParam {
    private String orgNumber;
    private String bookTypeNumber;
    private String accountNumber;
    private String currencyNumber;
    /**
     * currencyNumbers sits beside the single currencyNumber; the two are independent and both null
     * until set.
     */
    private List<String> currencyNumbers;
    /**
     * Starts as an empty map rather than null, so getAssgrp returns a usable map unless setAssgrp
     * is given null.
     */
    private Map<String,List<String>> assgrp = new HashMap<>();
    private Date bookedDate;
    private Date expireDate;
    /**
     * Primitive day bounds read 0 when never set, and nothing in this class checks that
     * agingDayFrom is below agingDayTo.
     */
    private int agingDayFrom;
    private int agingDayTo;
    /**
     * Integer rather than int, so an unset rule stays null and unboxing it would throw.
     */
    private Integer caculateRule;
    private boolean showByAmount;
    private boolean showAssgrpDetail;
    /**
     * Both range lists are null until set.
     */
    private List<Integer> overDueRange;
    private List<Integer> unDueRange;
    //是否是多核算项目账龄 默认false
    private boolean isSeg;
    //是否是多币别账龄
    private boolean isMultiCurrency;

    @Override
    public String toString() {
        // Any serialization failure surfaces as a KDException with systemError, so toString, and
        // any logging that calls it, can throw.
        try {
            return JSONUtils.toString(this);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.systemError, new Object[]{e});
        }
    }

    /**
     * Starts empty like assgrp and is null only if setFlexToNumberMap is given null.
     */
    private Map<String,String> flexToNumberMap = new HashMap<>();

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

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public List<String> getCurrencyNumbers() {
        return currencyNumbers;
    }

    public void setCurrencyNumbers(List<String> currencyNumbers) {
        this.currencyNumbers = currencyNumbers;
    }

    public Map<String, List<String>> getAssgrp() {
        return assgrp;
    }

    public void setAssgrp(Map<String, List<String>> assgrp) {
        this.assgrp = assgrp;
    }

    public Date getBookedDate() {
        return bookedDate;
    }

    public void setBookedDate(Date bookedDate) {
        this.bookedDate = bookedDate;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public int getAgingDayFrom() {
        return agingDayFrom;
    }

    public void setAgingDayFrom(int agingDayFrom) {
        this.agingDayFrom = agingDayFrom;
    }

    public int getAgingDayTo() {
        return agingDayTo;
    }

    public void setAgingDayTo(int agingDayTo) {
        this.agingDayTo = agingDayTo;
    }

    public Integer getCaculateRule() {
        return caculateRule;
    }

    public void setCaculateRule(Integer caculateRule) {
        this.caculateRule = caculateRule;
    }

    public boolean isShowByAmount() {
        return showByAmount;
    }

    public void setShowByAmount(boolean showByAmount) {
        this.showByAmount = showByAmount;
    }

    public Map<String, String> getFlexToNumberMap() {
        return flexToNumberMap;
    }

    public void setFlexToNumberMap(Map<String, String> flexToNumberMap) {
        this.flexToNumberMap = flexToNumberMap;
    }

    public boolean isShowAssgrpDetail() {
        return showAssgrpDetail;
    }

    public void setShowAssgrpDetail(boolean showAssgrpDetail) {
        this.showAssgrpDetail = showAssgrpDetail;
    }

    public List<Integer> getOverDueRange() {
        return overDueRange;
    }

    public void setOverDueRange(List<Integer> overDueRange) {
        this.overDueRange = overDueRange;
    }

    public List<Integer> getUnDueRange() {
        return unDueRange;
    }

    public void setUnDueRange(List<Integer> unDueRange) {
        this.unDueRange = unDueRange;
    }

    /**
     * The pair isSeg/setSeg makes the bean property seg rather than isSeg;
     * isMultiCurrency/setMultiCurrency below work the same way.
     */
    public boolean isSeg() {
        return isSeg;
    }

    public void setSeg(boolean seg) {
        isSeg = seg;
    }

    public boolean isMultiCurrency() {
        return isMultiCurrency;
    }

    public void setMultiCurrency(boolean multiCurrency) {
        isMultiCurrency = multiCurrency;
    }
}
