/*
 * Carries the id-based parameters of an aging query: org, book type, account table, account
 * master, currencies, assist ids per dimension, cut-off and due dates, day bounds, calculation
 * rule, display switches and due ranges. AgingQueryForSdk fills it from JSON and hands it to
 * AgingApiUtil for validation and querying, and AgingContext keeps one with its assist details.
 */
package kd.fi.gl.reciprocal.agingservice;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AgingQueryParam {
    //组织id
    private long orgId;

    //核算账簿类型id
    private long bookTypeId;

    //核算账簿id
    private long accountTableId;

    //科目masterId
    private long accountMasterId;

    //期间类型
    private Long periodType;

    //原币id
    private long currencyId;

    //币别id集合
    private List<Long> currencyIds;

    //核算项目维度，value:assistIds
    private Map<String,Set<Long>> assgrp;

    //截止日期
    private Date bookedDate;

    //到期日
    private Date expireDate;

    //账龄天数起始位置
    private int agingDayFrom;

    //账龄天数结束位置
    private int agingDayTo;

    //账龄计算规则
    private Integer caculateRule;

    //是否按金额展示
    private boolean showByAmount;

    //是否按辅助项明细展示
    private boolean showAssgrpDetail;

    //逾期区间
    private List<Integer> overDueRange;

    //待到期区间
    private List<Integer> unDueRange;

    //是否是多核算项目账龄 默认false
    private boolean isSeg;

    /**
     * orgId, bookTypeId, accountTableId, accountMasterId and currencyId are primitives, so an id
     * missing from the JSON reads as 0, not null.
     */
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

    public long getAccountMasterId() {
        return accountMasterId;
    }

    public void setAccountMasterId(long accountMasterId) {
        this.accountMasterId = accountMasterId;
    }

    /**
     * periodType is a Long, so unlike the ids above it stays null when absent.
     */
    public Long getPeriodType() {
        return periodType;
    }

    public void setPeriodType(Long periodType) {
        this.periodType = periodType;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    /**
     * currencyIds is a list beside the single currencyId and is null when not supplied.
     */
    public List<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(List<Long> currencyIds) {
        this.currencyIds = currencyIds;
    }

    /**
     * No default: the map is null until set, unlike the empty map AgingApiValidateParam starts
     * with; each dimension maps to a set of assist ids, so repeated ids collapse.
     */
    public Map<String, Set<Long>> getAssgrp() {
        return assgrp;
    }

    public void setAssgrp(Map<String, Set<Long>> assgrp) {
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

    /**
     * Day bounds default to 0 and are neither ordered nor checked in this class.
     */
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

    /**
     * Nullable Integer; unboxing an unset rule would throw NullPointerException.
     */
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

    public boolean isShowAssgrpDetail() {
        return showAssgrpDetail;
    }

    public void setShowAssgrpDetail(boolean showAssgrpDetail) {
        this.showAssgrpDetail = showAssgrpDetail;
    }

    /**
     * Both range lists are null until set.
     */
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
     * getSegAging and getMultiCurrencyAging in AgingQueryForSdk set this to true after parsing,
     * whatever the JSON held; getAging keeps the parsed value.
     */
    public boolean isSeg() {
        return isSeg;
    }

    public void setSeg(boolean seg) {
        isSeg = seg;
    }
}
