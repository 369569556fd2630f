/*
 * Describes one assist field of a reciprocal scheme: its display attributes, the set of assist
 * value ids, the accounts that use it, and amongOrg, which maps each account id to the org ids
 * that use the field. Most setters return this so calls can be chained. amongOrg is filled through
 * setAmongOrg or addAmongOrg, and AgingSumarryResult reads it through getAmongOrg to decide
 * whether a record's value for this field enters its grouping key.
 */
package kd.fi.gl.reciprocal.simulate.balance.vo;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.sdk.annotation.SdkDeprecated;

public class AssistVO {
    private String flexField;
    private String name;
    private String valueSource;
    private String dispprop;
    /**
     * 辅助项档案值
     */
    private Set<Long> assValue;
    /**
     * 使用该辅助项的科目
     */
    private Set<Long> accountIds;

    /**
     * 使用辅助项组中该辅助项的核算组织
     *
     * Map<AccountId, Set<OrgId>>
     */
    private Map<Long, Set<Long>> amongOrg = new HashMap<>(8);

    /**
     * Starts with empty strings and a new mutable empty set of assist values.
     */
    public AssistVO(String flexField) {
        this(flexField, "", "", "", Sets.newHashSet());
    }

    /**
     * The given set is stored as the same object, so changes the caller makes to it later show
     * here.
     */
    public AssistVO(String flexField, Set<Long> assValue) {
        this(flexField, "", "", "", assValue);
    }

    @SdkDeprecated
    public AssistVO(String flexField, String name, String valueSource, String dispprop, Set<Long> assValue) {
        this.flexField = flexField;
        this.name = name;
        this.valueSource = valueSource;
        this.dispprop = dispprop;
        this.assValue = assValue;
    }

    @SdkDeprecated
    public String getFlexField() {
        return flexField;
    }

    public AssistVO setFlexField(String flexField) {
        this.flexField = flexField;
        return this;
    }

    @SdkDeprecated
    public String getName() {
        return name;
    }

    public AssistVO setName(String name) {
        this.name = name;
        return this;
    }

    @SdkDeprecated
    public String getValueSource() {
        return valueSource;
    }

    /**
     * Unlike the other setters, this one returns nothing and cannot be chained.
     */
    public void setValueSource(String valueSource) {
        this.valueSource = valueSource;
    }

    @SdkDeprecated
    public String getDispprop() {
        return dispprop;
    }

    public AssistVO setDispprop(String dispprop) {
        this.dispprop = dispprop;
        return this;
    }

    @SdkDeprecated
    public Set<Long> getAssValue() {
        return assValue;
    }

    public AssistVO setAssValue(Set<Long> assValue) {
        this.assValue = assValue;
        return this;
    }

    public Map<Long, Set<Long>> getAmongOrg() {
        return amongOrg;
    }

    public AssistVO setAmongOrg(Long acctMasterId, Set<Long> amongOrg) {
        // Replaces any org set already held for this account with the caller's set object; a later
        // addAmongOrg for the same account adds into that same set.
        this.amongOrg.put(acctMasterId, amongOrg);
        return this;
    }

    public AssistVO addAmongOrg(Long acctMasterId, Long amongOrg) {
        // The set for an account is created on first use, so repeated calls merge orgs instead of
        // replacing them.
        this.amongOrg.computeIfAbsent(acctMasterId, x -> new HashSet<>(8)).add(amongOrg);
        return this;
    }

    public AssistVO addAmongOrg(Long acctMasterId, Set<Long> amongOrg) {
        this.amongOrg.computeIfAbsent(acctMasterId, x -> new HashSet<>(8)).addAll(amongOrg);
        return this;
    }

    public Set<Long> getAccountIds() {
        // Created lazily, so this getter and the methods that use it never return null, while
        // toString reads the field directly and prints null until the first call.
        if (Objects.isNull(accountIds)) {
            this.accountIds = new HashSet<>(8);
        }
        return this.accountIds;
    }

    public boolean hasAccount(Long accountId) {
        return getAccountIds().contains(accountId);
    }

    public AssistVO addAccount(Long accountId) {
        getAccountIds().add(accountId);
        return this;
    }

    @Override
    public String toString() {
        return "AssistVO{" +
                "flexField='" + flexField + '\'' +
                ", name='" + name + '\'' +
                ", valueSource='" + valueSource + '\'' +
                ", dispprop='" + dispprop + '\'' +
                ", assValue=" + assValue +
                ", accountIds=" + accountIds +
                ", amongOrg=" + amongOrg +
                '}';
    }
}
