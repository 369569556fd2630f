/*
 * A mutable holder of tax report query parameters. It does no checking, so the long and int fields
 * stay 0 and the String and Set fields stay null until their setters are called.
 */
package kd.fi.gl.util;

import java.util.Set;

/**
 * Parameters of one tax report query: the report type, the organizations, book, period and
 * account table, and the balance fields to read.
 */
public class TaxReportParam {

    private String type;
    private String entityType;
    private long parentOrg;
    /**
     * The setter stores the caller's Set and the getter returns that same reference, so later
     * changes the caller makes to the set show through here.
     */
    private Set<Long> childOrgSet;
    private long orgViewId;
    private long bookTypeId;
    private long periodId;
    private long periodTypeId;
    private long accTableId;
    /**
     * An int count, left at 0 when never set; no rounding is applied in this class.
     */
    private int amtprecision;
    /**
     * Kept as a single String, exactly as given; the class neither parses nor checks it.
     */
    private String selectField;
    /**
     * Stored and returned unchanged, with null when never set.
     */
    private String orderBys;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public long getParentOrg() {
        return parentOrg;
    }

    public void setParentOrg(long parentOrg) {
        this.parentOrg = parentOrg;
    }

    public Set<Long> getChildOrgSet() {
        return childOrgSet;
    }

    public void setChildOrgSet(Set<Long> childOrgSet) {
        this.childOrgSet = childOrgSet;
    }

    public void setOrgViewId(long orgViewId) {
        this.orgViewId = orgViewId;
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

    public void setPeriodTypeId(long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    public long getAccTableId() {
        return accTableId;
    }

    public void setAccTableId(long accTableId) {
        this.accTableId = accTableId;
    }

    public int getAmtprecision() {
        return amtprecision;
    }

    public void setAmtprecision(int amtprecision) {
        this.amtprecision = amtprecision;
    }

    public String getSelectField() {
        return selectField;
    }

    public void setSelectField(String selectField) {
        this.selectField = selectField;
    }

    public String getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(String orderBys) {
        this.orderBys = orderBys;
    }
}
