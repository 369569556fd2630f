/*
 * Carries the break check inputs in one of two shapes, chosen by the constructor and flagged by
 * isClosePeriod. One is org ids with a book type and current period for the normal check. The
 * other is per-org VchBreakCheckOrgParam entries with a book type for the period-close check.
 * VchBreakCheckTask reads only the fields of the chosen shape. The bean travels as a JSON string
 * through toSerializedString and fromSerializedString.
 */
package kd.fi.gl.formplugin.finalprocess.breakpoint;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;

public class VchBreakCheckTaskParam implements Serializable {

    /**
     * Read only when isClosePeriod is false.
     */
    private List<String> orgIds;
    private String bookTypeId;
    private Long currentPeriod;
    /**
     * Read only when isClosePeriod is true.
     */
    private List<VchBreakCheckOrgParam> vchBreakCheckOrgParams;
    /**
     * Defaults to false, so an object built with the no-argument constructor takes the normal
     * check path unless setClosePeriod is called.
     */
    private boolean isClosePeriod;

    public VchBreakCheckTaskParam(List<String> orgIds, String bookTypeId, Long currentPeriod) {
        this.orgIds = orgIds;
        this.bookTypeId = bookTypeId;
        this.currentPeriod = currentPeriod;
        this.isClosePeriod = false;
    }

    public VchBreakCheckTaskParam(List<VchBreakCheckOrgParam> vchBreakCheckOrgParams, String bookTypeId) {
        this.vchBreakCheckOrgParams = vchBreakCheckOrgParams;
        this.bookTypeId = bookTypeId;
        this.isClosePeriod = true;
    }

    /**
     * Leaves every field at its default, so the bean can be created empty and filled through
     * setters.
     */
    public VchBreakCheckTaskParam() {
    }

    public List<String> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<String> orgIds) {
        this.orgIds = orgIds;
    }

    public String getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(String bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public Long getCurrentPeriod() {
        return currentPeriod;
    }

    public void setCurrentPeriod(Long currentPeriod) {
        this.currentPeriod = currentPeriod;
    }

    public String toSerializedString() {
        return SerializationUtils.toJsonString(this);
    }

    public static VchBreakCheckTaskParam fromSerializedString(String str) {
        return SerializationUtils.fromJsonString(str, VchBreakCheckTaskParam.class);
    }

    public List<VchBreakCheckOrgParam> getVchBreakCheckOrgParams() {
        return vchBreakCheckOrgParams;
    }

    public void setVchBreakCheckOrgParams(List<VchBreakCheckOrgParam> vchBreakCheckOrgParams) {
        this.vchBreakCheckOrgParams = vchBreakCheckOrgParams;
    }

    public boolean isClosePeriod() {
        return isClosePeriod;
    }

    public void setClosePeriod(boolean closePeriod) {
        isClosePeriod = closePeriod;
    }
}
