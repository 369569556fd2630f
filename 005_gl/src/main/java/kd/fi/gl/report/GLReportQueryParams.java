package kd.fi.gl.report;

import java.util.Collection;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Query of the tax-report item values of the general-ledger reports: which report, orgs, book,
 * account table and periods; the items and expressions read are kept on it for the caller.
 */
public class GLReportQueryParams {

    /** report type: balancesheet, or the type code of an income-style report */
    private String reportTypeCode;
    /**
     * No field has a default or a check. Each getter returns null until its setter has run, and
     * collections are stored as passed rather than copied.
     */
    private Collection<Long> orgIds;
    private Set<Long> childOrgSet;
    private Long acctTableId;
    private Long acctBookTypeId;
    private Collection<Long> periodIds;
    /**
     * An Integer, so null (no precision given) is kept apart from 0.
     */
    private Integer amtPrecision;
    private Long orgViewId;
    /**
     * Stored only; nothing here ties it to periodIds or checks that the periods belong to this
     * type.
     */
    private Long periodTypeId;
    /** the report items read for the query */
    private DynamicObjectCollection rptItems;
    /** the item expressions read for the query */
    private DynamicObjectCollection rptItemExpressions;

    public String getReportTypeCode() {
        return reportTypeCode;
    }

    public void setReportTypeCode(String reportTypeCode) {
        this.reportTypeCode = reportTypeCode;
    }

    public Collection<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Collection<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Set<Long> getChildOrgSet() {
        return childOrgSet;
    }

    public void setChildOrgSet(Set<Long> childOrgSet) {
        this.childOrgSet = childOrgSet;
    }

    public Long getAcctTableId() {
        return acctTableId;
    }

    public void setAcctTableId(Long acctTableId) {
        this.acctTableId = acctTableId;
    }

    public Long getAcctBookTypeId() {
        return acctBookTypeId;
    }

    public void setAcctBookTypeId(Long acctBookTypeId) {
        this.acctBookTypeId = acctBookTypeId;
    }

    public Collection<Long> getPeriodIds() {
        return periodIds;
    }

    public void setPeriodIds(Collection<Long> periodIds) {
        this.periodIds = periodIds;
    }

    public Integer getAmtPrecision() {
        return amtPrecision;
    }

    public void setAmtPrecision(Integer amtPrecision) {
        this.amtPrecision = amtPrecision;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public Long getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(Long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    public DynamicObjectCollection getRptItems() {
        return rptItems;
    }

    public void setRptItems(DynamicObjectCollection rptItems) {
        this.rptItems = rptItems;
    }

    public DynamicObjectCollection getRptItemExpressions() {
        return rptItemExpressions;
    }

    public void setRptItemExpressions(DynamicObjectCollection rptItemExpressions) {
        this.rptItemExpressions = rptItemExpressions;
    }
}
