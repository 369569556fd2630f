/*
 * Holds balance query criteria as a serializable bean: account, currency and measure unit id sets,
 * the special-account and profit-and-loss-carryover flags, and maps from flex or dimension key to
 * value ids. Setters store, and getters return, the same references. The id sets start as null
 * while both maps start as empty HashMaps, so the map getters return a usable map unless a setter
 * was given null.
 */
package kd.fi.gl.acctv2.service.impl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 余额查询参数
 */
public class BalanceQueryParam implements Serializable {

    /**
     * Changing this value makes earlier serialized forms of the class fail to deserialize.
     */
    private static final long serialVersionUID = -3124745811546660513L;

    /**
     * 是否只查询底层科目余额
     */
    private boolean isOnlyLeafAcctBal = false;

    /**
     * 科目
     **/
    private Set<Long> accountIds;

    /**
     * 币别
     **/
    private Set<Long> currencyIds;

    /**
     * 计量单位
     **/
    private Set<Long> measureUnitIds;

    /**
     * 特殊科目
     */
    private boolean isSpecialAccount = false;

    /**
     * 是否损益结转
     */
    private boolean isSubstractPL = false;

    /**
     * 核算项目 key:标识 value:多选时，为核算项目ID
     **/
    private Map<String, Set<Object>> assistflexToValsMap = new HashMap<>(8);

    /**
     * 核算维度 key:标识 value:核算维度值的id
     **/
    private Map<String, Set<Long>> comassitToValsMap = new HashMap<>(8);

    public Set<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(Set<Long> currencyIds) {
        this.currencyIds = currencyIds;
    }

    public Set<Long> getMeasureUnitIds() {
        return measureUnitIds;
    }

    public void setMeasureUnitIds(Set<Long> measureUnitIds) {
        this.measureUnitIds = measureUnitIds;
    }

    public Set<Long> getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(Set<Long> accountIds) {
        this.accountIds = accountIds;
    }

    public boolean isSpecialAccount() {
        return isSpecialAccount;
    }

    public void setSpecialAccount(boolean isSpecialAccount) {
        this.isSpecialAccount = isSpecialAccount;
    }

    public boolean isSubstractPL() {
        return isSubstractPL;
    }

    public void setSubstractPL(boolean isSubstractPL) {
        this.isSubstractPL = isSubstractPL;
    }

    /**
     * Returns the live map, so a caller can add a flex and its ids with put instead of calling the
     * setter.
     */
    public Map<String, Set<Object>> getAssistflexToValsMap() {
        return assistflexToValsMap;
    }

    public void setAssistflexToValsMap(Map<String, Set<Object>> assistflexToValsMap) {
        this.assistflexToValsMap = assistflexToValsMap;
    }

    /**
     * Like the flex map, this is the live map, and its values are Long ids only.
     */
    public Map<String, Set<Long>> getComassitToValsMap() {
        return comassitToValsMap;
    }

    public void setComassitToValsMap(Map<String, Set<Long>> comassitToValsMap) {
        this.comassitToValsMap = comassitToValsMap;
    }

    /**
     * Lists each instance field with its current value.
     */
    @Override
    public String toString() {
        return "BalanceQueryParam [isOnlyLeafAcctBal=" + isOnlyLeafAcctBal + ", accountIds=" + accountIds + ", currencyIds=" + currencyIds
                + ", measureUnitIds=" + measureUnitIds + ", isSpecialAccount=" + isSpecialAccount + ", isSubstractPL=" + isSubstractPL
                + "assistflexToValsMap=" + assistflexToValsMap
                + "comassitToValsMap=" + comassitToValsMap + "]";
    }


}
