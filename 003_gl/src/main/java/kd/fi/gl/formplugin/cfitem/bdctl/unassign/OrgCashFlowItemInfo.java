/*
 * One organization's share of the items being unassigned under a single item number.
 * UnAssignCtx.buildOrgAndDatas creates one per organization and number and adds every cancelled id
 * with that number to cashFlowItemIds, so several ids can sit in one entry.
 */
package kd.fi.gl.formplugin.cfitem.bdctl.unassign;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class OrgCashFlowItemInfo implements Serializable {
    private Long orgId;

    /**
     * 分配的基础资料ids
     */
    private Set<Long> cashFlowItemIds;

    private String cashFlowItemNumber;

    private Boolean isRef;

    /**
     * Starts with isRef false and an empty id set; the Boolean can later be set to null through
     * setRef.
     */
    public OrgCashFlowItemInfo(Long orgId, String cashFlowItemNumber) {
        this.orgId = orgId;
        this.cashFlowItemNumber = cashFlowItemNumber;
        this.isRef = false;
        this.cashFlowItemIds = new HashSet<>(10);
    }

    public Set<Long> getCashFlowItemIds() {
        return cashFlowItemIds;
    }

    public void setCashFlowItemIds(Set<Long> cashFlowItemIds) {
        this.cashFlowItemIds = cashFlowItemIds;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getCashFlowItemNumber() {
        return cashFlowItemNumber;
    }

    public void setCashFlowItemNumber(String cashFlowItemNumber) {
        this.cashFlowItemNumber = cashFlowItemNumber;
    }

    public Boolean getRef() {
        return isRef;
    }

    public void setRef(Boolean ref) {
        isRef = ref;
    }
}
