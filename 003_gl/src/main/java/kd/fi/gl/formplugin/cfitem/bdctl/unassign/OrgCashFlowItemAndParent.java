/*
 * Collects, for one cash flow item number in one organization while assignments are cancelled, the
 * org id, number, master id, creating organization and control strategy. It also holds versionIds,
 * useregIds and excIds sets and an end date per version id. The unassign OrgSingleAssignCtx holds
 * these entries in a string-keyed map.
 */
package kd.fi.gl.formplugin.cfitem.bdctl.unassign;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 组织下当前现金流量项目及父节点信息
 */

public class OrgCashFlowItemAndParent implements Cloneable, Serializable {
    /**
     * 组织
     */
    private Long orgId;

    /**
     * 分配的基础资料编码
     */
    private String cashFlowItemNum;

    private Long cashFlowItemMasterId;

    private Long createOrgId;

    /**
     * All three id sets start empty, so ids can be added at once; the setters can swap in other
     * sets.
     */
    private Set<Long> versionIds = new HashSet<>(10);

    private Set<Long> useregIds = new HashSet<>(10);

    private Set<Long> excIds = new HashSet<>(10);

    private String ctrlstrategy;

    /**
     * 版本信息中每个版本的有效期
     */
    private Map<Long, Date> versionIDEndDateMap = new HashMap<>(10);

    /**
     * Kept protected, so only code in this package or in subclasses may call it. The copy is
     * shallow and shares the id sets and versionIDEndDateMap with the original.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public Set<Long> getVersionIds() {
        return versionIds;
    }

    public void setVersionIds(Set<Long> versionIds) {
        this.versionIds = versionIds;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getCashFlowItemNum() {
        return cashFlowItemNum;
    }

    public void setCashFlowItemNum(String cashFlowItemNum) {
        this.cashFlowItemNum = cashFlowItemNum;
    }

    public Long getCashFlowItemMasterId() {
        return cashFlowItemMasterId;
    }

    public void setCashFlowItemMasterId(Long cashFlowItemMasterId) {
        this.cashFlowItemMasterId = cashFlowItemMasterId;
    }

    /**
     * 设置策略
     *
     * @param ctrlstrategy
     */
    public void setCtrlstrategy(String ctrlstrategy) {

        this.ctrlstrategy = ctrlstrategy;
    }

    public String getCtrlstrategy() {
        return ctrlstrategy;
    }

    public Set<Long> getUseregIds() {
        return useregIds;
    }

    public void setUseregIds(Set<Long> useregIds) {
        this.useregIds = useregIds;
    }

    public Set<Long> getExcIds() {
        return excIds;
    }

    public void setExcIds(Set<Long> excIds) {
        this.excIds = excIds;
    }

    public Long getCreateOrgId() {
        return createOrgId;
    }

    public void setCreateOrgId(Long createOrgId) {
        this.createOrgId = createOrgId;
    }

    /**
     * There is no setter, so this map is always the one built with the object, and callers fill it
     * through the returned reference.
     */
    public Map<Long, Date> getVersionIDEndDateMap() {
        return versionIDEndDateMap;
    }

    /**
     * Prints only org id, number, master id and strategy; createOrgId, the id sets and the version
     * map are left out.
     */
    @Override
    public String toString() {
        return "OrgAcctParent{" +
                "orgId=" + orgId +
                ", cashFlowItemNum='" + cashFlowItemNum + '\'' +
                ", cashFlowItemMasterId=" + cashFlowItemMasterId +
                ", ctrlstrategy='" + ctrlstrategy + '\'' +
                '}';
    }
}
