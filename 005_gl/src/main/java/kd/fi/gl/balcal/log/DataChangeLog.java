/*
 * Holds the fields shared by balance and cash-flow change logs: the changed row id, change type,
 * org, book type, period range, currency, assist group, common assist text and entry count. Every
 * field except the count is a string. Every getter carries a SimplePropertyAttribute with its
 * stored property name, and subclasses add their amounts and entity type. The common assist text
 * is set in one of two ways: as given, or joined from an array of values.
 */
package kd.fi.gl.balcal.log;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * Common part of a balance or cash-flow change log: which row changed, how, and its dimensions.
 * Ids are kept as strings, as they are written to the log store.
 */
public abstract class DataChangeLog extends ChangeSourceLog {
    private String changeId;
    /**
     * changeType is free text, and this class puts no check on its values.
     */
    private String changeType;
    private String orgId;
    private String bookTypeId;
    /**
     * The periods are kept as strings, so they are compared as text, not as numbers.
     */
    private String periodId;
    private String endPeriodId;
    private String currencyId;
    private String assgrpId;
    private String comAssistIdStr;
    /**
     * The count is an Integer and stays null until set, unlike the int counts of Data and Log,
     * which turn null into zero.
     */
    private Integer count;

    @SimplePropertyAttribute(name = "changeid")
    public String getChangeId() {
        return changeId;
    }

    public void setChangeId(String changeId) {
        this.changeId = changeId;
    }

    @SimplePropertyAttribute(name = "changetype")
    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    @SimplePropertyAttribute(name = "orgid")
    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    @SimplePropertyAttribute(name = "booktypeid")
    public String getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(String bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    @SimplePropertyAttribute(name = "periodid")
    public String getPeriodId() {
        return periodId;
    }

    public void setPeriodId(String periodId) {
        this.periodId = periodId;
    }

    @SimplePropertyAttribute(name = "endperiodid")
    public String getEndPeriodId() {
        return endPeriodId;
    }

    public void setEndPeriodId(String endPeriodId) {
        this.endPeriodId = endPeriodId;
    }

    @SimplePropertyAttribute(name = "currencyid")
    public String getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(String currencyId) {
        this.currencyId = currencyId;
    }

    @SimplePropertyAttribute(name = "assgrpid")
    public String getAssgrpId() {
        return assgrpId;
    }

    public void setAssgrpId(String assgrpId) {
        this.assgrpId = assgrpId;
    }

    @SimplePropertyAttribute(name = "comassistidstr")
    public String getComAssistIdStr() {
        return comAssistIdStr;
    }

    /**
     * Stores the text as given, with no check that it is comma-joined.
     */
    public void setComAssistIdStr(String comAssistIdStr) {
        this.comAssistIdStr = comAssistIdStr;
    }

    /**
     * The common assist values joined with commas, e.g. [3, 0] gives "3,0".
     */
    public void setComAssistIdStr(Object[] comAssistIds) {
        // String.valueOf writes a null element as "null", so [7, null] gives "7,null".
        this.comAssistIdStr = comAssistIds == null ? null
                : Arrays.stream(comAssistIds).map(String::valueOf).collect(Collectors.joining(","));
    }

    @SimplePropertyAttribute(name = "count")
    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }
}
