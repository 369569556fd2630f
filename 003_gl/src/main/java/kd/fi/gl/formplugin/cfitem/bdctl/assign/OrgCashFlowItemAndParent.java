/*
 * Holds, for one cash flow item as seen from one organization during assignment, the item's id,
 * number, master id and creating organization, the same id, master id and number for its parent,
 * an end date, a level, the control strategy string and two id sets, useregIds and excIds. Three
 * boolean flags carry per-item processing state. The assign OrgSingleAssignCtx keeps these objects
 * in a string-keyed map, and callers fill them through the setters.
 */
package kd.fi.gl.formplugin.cfitem.bdctl.assign;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * 组织下当前分配现金流量项目及父节点信息
 */

public class OrgCashFlowItemAndParent implements Cloneable, Serializable {

    /**
     * Made public so callers outside the class can copy an entry. Object.clone is shallow, so the
     * copy shares the useregIds and excIds sets and the endDate object with the original. Adding
     * an id to a copy's set also changes the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * 是否需要处理
     */
    private boolean isNeedDeal = true;

    /**
     * Starts false, while isNeedDeal and isNeedVerison start true, so a fresh object is marked for
     * handling but not as assigned.
     */
    private boolean isAssign = false;

    private boolean isNeedVerison = true;

    private Long orgId;

    private Long cashFlowItemId;

    private String cashFlowItemNum;

    private Long cashFlowItemMasterId;

    private Long createOrgId;

    private Date endDate;

    /**
     * Both sets start empty rather than null, so callers can add ids without a null check; a
     * setter may still replace either with null.
     */
    private Set<Long> useregIds = new HashSet<>(10);

    private Set<Long> excIds = new HashSet<>(10);

    /**
     * 父
     */
    private Long parentCashFlowItemId;

    private Long parentCashFlowItemMasterId;

    private String parentCashFlowItemNum;

    private String ctrlstrategy;

    private Integer level;

    public boolean isNeedDeal() {
        return isNeedDeal;
    }

    public void setNeedDeal(boolean needDeal) {
        isNeedDeal = needDeal;
    }

    public boolean isAssign() {
        return isAssign;
    }

    public void setAssign(boolean assign) {
        isAssign = assign;
    }

    public boolean isNeedVerison() {
        return isNeedVerison;
    }

    public void setNeedVerison(boolean needVerison) {
        isNeedVerison = needVerison;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCashFlowItemId() {
        return cashFlowItemId;
    }

    public void setCashFlowItemId(Long cashFlowItemId) {
        this.cashFlowItemId = cashFlowItemId;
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

    public Long getCreateOrgId() {
        return createOrgId;
    }

    public void setCreateOrgId(Long createOrgId) {
        this.createOrgId = createOrgId;
    }

    /**
     * Returns the live set, not a copy, so changes made through it show up in this object.
     */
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

    public Long getParentCashFlowItemId() {
        return parentCashFlowItemId;
    }

    public void setParentCashFlowItemId(Long parentCashFlowItemId) {
        this.parentCashFlowItemId = parentCashFlowItemId;
    }

    public Long getParentCashFlowItemMasterId() {
        return parentCashFlowItemMasterId;
    }

    public void setParentCashFlowItemMasterId(Long parentCashFlowItemMasterId) {
        this.parentCashFlowItemMasterId = parentCashFlowItemMasterId;
    }

    public String getParentCashFlowItemNum() {
        return parentCashFlowItemNum;
    }

    public void setParentCashFlowItemNum(String parentCashFlowItemNum) {
        this.parentCashFlowItemNum = parentCashFlowItemNum;
    }

    public String getCtrlstrategy() {
        return ctrlstrategy;
    }

    public void setCtrlstrategy(String ctrlstrategy) {
        this.ctrlstrategy = ctrlstrategy;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }
}
