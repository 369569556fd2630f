/*
 * Carries the parameters of one cash flow query or preset run: organisation, book type, one or
 * several periods, a date range, an external QFilter, the account book, and optional narrowing
 * values such as account types, account numbers, cash flow item ids and balance direction. Apart
 * from accessors, its only logic is toString and buildLookupPeriodDateFilter, which turns the
 * start and end dates into a condition on period records. In this document CashFlowPresetImpl
 * reads the external filter and the account book from it, so both must be set before a preset is
 * run.
 */
package kd.fi.gl.util.cashflow;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.accsys.AccountBookInfo;

/**
 * 现金流量过滤条件数据
 */
public class FilterContext implements Serializable {

    /**
     * Fixed serialization id; changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = -2112863446193603232L;

    /**
     * 按照单据日期过滤数据时，传入条件参数
     */
    private Long orgId;
    private Long bookTypeId;
    private Long periodId;
    private Set<Long> periodIds;
    private Object originBookedDate;//过滤开始日期和截止日期;或单据日期开始日期，单据日期结束日期范围
    private Date startDate;
    private Date endDate;

    /**
     * CashFlowPresetImpl.preset calls and on this filter directly, so it must be set before a
     * preset is run.
     */
    private QFilter qFilter;//传入外部过滤条件
    /**
     * asynDesign reads the organisation id and account table id from this book, so a preset batch
     * fails if it is unset.
     */
    private AccountBookInfo book;

    //添加过滤值对象公共参数：是否按期间进行过滤，过滤科目类型类型，科目，现金流量项目，是否重分类，现金流量类型,期末余额过滤的余额方向,查询的结束日期
    private boolean filterByPeriod = false;
    /**
     * 科目类型
     */
    private String[] types;
    private Set<String> actNumbers;
    private Set<Long> cfItemIds;
    private Boolean isnotdeal;
    private String dc;
    private Date queryEndData;

    //是否计算现金期初
    private boolean cashinit = true;
    //当前期初对应的期间id
    private Long initPeriodId;

    /**
     * Prints only the organisation, book type, period and date fields; the filter, book and
     * narrowing values do not appear in logs built from it.
     */
    @Override
    public String toString() {
        return "FilterContext{" +
                "orgId=" + orgId +
                ", bookTypeId=" + bookTypeId +
                ", periodId=" + periodId +
                ", periodIds=" + periodIds +
                ", originBookedDate=" + originBookedDate +
                ", startDate=" + startDate +
                ", endDate=" + endDate +
                '}';
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Set<Long> getPeriodIds() {
        return periodIds;
    }

    public void setPeriodIds(Set<Long> periodIds) {
        this.periodIds = periodIds;
    }

    public Object getOriginBookedDate() {
        return originBookedDate;
    }

    public void setOriginBookedDate(Object originBookedDate) {
        this.originBookedDate = originBookedDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public QFilter getqFilter() {
        return qFilter;
    }

    public void setqFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public AccountBookInfo getBook() {
        return book;
    }

    public void setBook(AccountBookInfo book) {
        this.book = book;
    }

    public boolean isFilterByPeriod() {
        return filterByPeriod;
    }

    public void setFilterByPeriod(boolean filterByPeriod) {
        this.filterByPeriod = filterByPeriod;
    }

    public String[] getTypes() {
        return types;
    }

    public void setTypes(String[] types) {
        this.types = types;
    }

    public Set<String> getActNumbers() {
        return actNumbers;
    }

    public void setActNumbers(Set<String> actNumbers) {
        this.actNumbers = actNumbers;
    }

    public Set<Long> getCfItemIds() {
        return cfItemIds;
    }

    public void setCfItemIds(Set<Long> cfItemIds) {
        this.cfItemIds = cfItemIds;
    }

    public Boolean getIsnotdeal() {
        return isnotdeal;
    }

    public void setIsnotdeal(Boolean isnotdeal) {
        this.isnotdeal = isnotdeal;
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    public Date getQueryEndData() {
        return queryEndData;
    }

    public void setQueryEndData(Date queryEndData) {
        this.queryEndData = queryEndData;
    }

    public boolean isCashinit() {
        return cashinit;
    }

    public void setCashinit(boolean cashinit) {
        this.cashinit = cashinit;
    }

    public Long getInitPeriodId() {
        return initPeriodId;
    }

    public void setInitPeriodId(Long initPeriodId) {
        this.initPeriodId = initPeriodId;
    }

    /**
     * Matches periods whose begindate is at or after startDate and whose enddate is before
     * endDate, or at or before it when filterByPeriod is true. For example, if endDate equals a
     * period's own end date, that period is matched only when filtering by period, since "<"
     * rejects an equal end date. Null dates are passed to the builder as they are.
     */
    public QFilterBuilder buildLookupPeriodDateFilter() {
        String endDateCompareType = filterByPeriod ? "<=" : "<";
        return QFilterBuilder.create("begindate", ">=", getStartDate())
                .add("enddate", endDateCompareType, getEndDate());
    }

}
