/*
 * Merges the per-formula details of many cash flow float formulas into one set of unions, so that
 * a single query can cover all of them. Each addAcctCFFloatFormulaInfo call folds one formula into
 * the org, currency, field, dimension and cash flow item sets, and into the two maps from
 * dimension to values. In both maps an empty value set means every value of that dimension is
 * wanted, and once a dimension reaches that state, values from later formulas are ignored for it.
 * The float value details are held apart and are set by addFloatFlexInfo. Getters hand out the
 * live collections, not copies.
 */
package kd.fi.gl.acctv2.dto.acctcffloat;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.util.CollectionUtils;
import kd.fi.gl.acctv2.dto.FloatFlexValInfo;

import org.apache.commons.collections.MapUtils;

public class AcctCFFloatCashflowInfo {
    private Set<Long> orgIds = new HashSet<>(8);
    private Set<Long> currencyIds = new HashSet<>(8);
    private Set<String> amountFieldsByFetchType = new HashSet<>(8);
    private Set<String> nonAmountFields = new HashSet<>(8);
    /**
     * Maps each dimension code to the union of requested values; an empty set here goes with an
     * entry in allValueFlexs and stands for all values.
     */
    private Map<String, Set<Object>> assistflexToValsMap = new HashMap<>(8);
    private Map<String, Set<Long>> comassistFlexToValsMap = new HashMap<>(8);
    private Set<Long> cashFlowLeafCFItemIds = new HashSet<>(8);
    /**
     * Holds one entry per distinct combination of dimension codes; because these are sets of sets,
     * two formulas naming the same codes add a single entry.
     */
    private Set<Set<String>> hashValFlexSet = new HashSet<>(8);
    private Set<Set<String>> hashValComAssistSet = new HashSet<>(8);
    private Set<String> inclueNoneFlexSet = new HashSet<>(8);

    private Set<String> floatFlexs = new HashSet<>(8);
    private Set<String> allValueFlexs = new HashSet<>(8);
    private Set<String> allComAssistValueFlexs = new HashSet<>(8);
    //是否是全部核算维度类型，此标记为true时，不再关心每个上游公式的核算维度的类型（全类型还是具体值）
    private boolean isAllComAssist = false;

    private FloatFlexValInfo floatFlexValInfo;

    public void addAcctCFFloatFormulaInfo(AcctCFFloatFormulaInfo acctCFFloatFormulaInfo) {
        orgIds.add(acctCFFloatFormulaInfo.getOrgId());
        currencyIds.add(acctCFFloatFormulaInfo.getCurrencyId());
        amountFieldsByFetchType.addAll(acctCFFloatFormulaInfo.getAmountFieldsByFetchType());
        nonAmountFields.addAll(acctCFFloatFormulaInfo.getNonAmountFields());
        floatFlexs.addAll(acctCFFloatFormulaInfo.getFloatFlexs());
        // Because floatFlexs already holds the float dimensions of every formula added before this
        // one, the combination recorded for this formula includes those as well as its own.
        Set<String> acctFlexs = new HashSet<>(acctCFFloatFormulaInfo.getHashVallFlexSet());
        acctFlexs.addAll(floatFlexs);
        hashValFlexSet.add(acctFlexs);
        // Records the key set of the formula's comAssist number map as one combination.
        hashValComAssistSet.add(acctCFFloatFormulaInfo.getHashValComAssistSet());
        inclueNoneFlexSet.addAll(acctCFFloatFormulaInfo.getIncludeNoneFlexSet());
        addAssistToValMap(acctCFFloatFormulaInfo.getAssistflexToValsMap());
        addComAssistToValMap(acctCFFloatFormulaInfo.getComassistFlexToValsMap());
        cashFlowLeafCFItemIds.addAll(acctCFFloatFormulaInfo.getCashFlowLeafCFItems());
    }

    /**
     * Each call replaces the stored value instead of merging it, so the last call wins.
     */
    public void addFloatFlexInfo(FloatFlexValInfo floatFlexValInfo) {
        this.floatFlexValInfo = floatFlexValInfo;
    }

    private void addAssistToValMap(Map<String, Set<Object>> assistflexToValsMap) {
        if (MapUtils.isEmpty(assistflexToValsMap)) {
            return;
        }
        for (Map.Entry<String, Set<Object>> assistflexToValsEntry : assistflexToValsMap.entrySet()) {
            String flex = assistflexToValsEntry.getKey();
            // A dimension already widened to all values stays that way; specific values from later
            // formulas cannot narrow it.
            if (allValueFlexs.contains(flex)) {
                continue;
            }
            // An empty value set widens the dimension and drops any values gathered earlier. For
            // example, formula A gives dept {1, 2}, formula B gives dept with no values and
            // formula C gives dept {3}; the result is dept mapped to an empty set, with dept in
            // allValueFlexs.
            if (CollectionUtils.isEmpty(assistflexToValsEntry.getValue())) {
                allValueFlexs.add(flex);
                this.assistflexToValsMap.put(flex, new HashSet<>(0));
                continue;
            }
            Set<Object> valSet = this.assistflexToValsMap.computeIfAbsent(flex, x -> new HashSet<>(8));
            valSet.addAll(assistflexToValsEntry.getValue());

        }
    }

    /**
     * If the flag is already set, or this formula has no comAssist map, every dimension gathered
     * so far becomes all-valued and the flag stays true for all later calls. A null input here
     * passes the emptiness check but adds no keys.
     */
    private void addComAssistToValMap(Map<String, Set<Long>> inputComAssistToValsMap) {
        // The flag path overrides per-dimension handling: the incoming keys are merged in, then
        // every key's values are cleared, so all comAssist dimensions end up all-valued.
        if (isAllComAssist || MapUtils.isEmpty(inputComAssistToValsMap)) {
            if (inputComAssistToValsMap != null) {
                comassistFlexToValsMap.putAll(inputComAssistToValsMap);
            }
            for (Map.Entry<String, Set<Long>> entry : comassistFlexToValsMap.entrySet()) {
                // A fresh mutable set replaces any values, including an emptySet placed by the
                // loop below.
                entry.setValue(new HashSet<>());
                allComAssistValueFlexs.add(entry.getKey());
            }
            isAllComAssist = true;
            return;

        }
        for (Map.Entry<String, Set<Long>> entry : inputComAssistToValsMap.entrySet()) {
            String key = entry.getKey();
            if (allComAssistValueFlexs.contains(key)) {
                continue;
            }
            Set<Long> value = entry.getValue();
            if (CollectionUtils.isEmpty(value)) {
                // Nothing is ever added to this immutable empty set, since the key is marked
                // all-valued here and the check above skips it on every later call.
                comassistFlexToValsMap.put(key, Collections.emptySet());
                allComAssistValueFlexs.add(key);
            } else {
                comassistFlexToValsMap.computeIfAbsent(key, k -> new HashSet<>()).addAll(value);
            }
        }


    }

    /**
     * Getters return the stored collections themselves, so a caller that changes one changes this
     * aggregate.
     */
    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public Set<Long> getCurrencyIds() {
        return currencyIds;
    }

    public Set<String> getAmountFieldsByFetchType() {
        return amountFieldsByFetchType;
    }

    public Set<String> getNonAmountFields() {
        return nonAmountFields;
    }

    public Map<String, Set<Object>> getAssistflexToValsMap() {
        return assistflexToValsMap;
    }

    public Map<String, Set<Long>> getComassistFlexToValsMap() {
        return comassistFlexToValsMap;
    }

    public Set<Long> getCashFlowLeafCFItemIds() {
        return cashFlowLeafCFItemIds;
    }

    public Set<Set<String>> getHashValFlexSet() {
        return hashValFlexSet;
    }

    public Set<Set<String>> getHashValComAssistSet() {
        return hashValComAssistSet;
    }

    /**
     * Setters swap in the caller's collection, and later addAcctCFFloatFormulaInfo calls add into
     * that same collection.
     */
    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public void setCurrencyIds(Set<Long> currencyIds) {
        this.currencyIds = currencyIds;
    }

    public void setAmountFieldsByFetchType(Set<String> amountFieldsByFetchType) {
        this.amountFieldsByFetchType = amountFieldsByFetchType;
    }

    public void setNonAmountFields(Set<String> nonAmountFields) {
        this.nonAmountFields = nonAmountFields;
    }

    public void setAssistflexToValsMap(Map<String, Set<Object>> assistflexToValsMap) {
        this.assistflexToValsMap = assistflexToValsMap;
    }

    public void setComassistFlexToValsMap(Map<String, Set<Long>> comassistFlexToValsMap) {
        this.comassistFlexToValsMap = comassistFlexToValsMap;
    }


    public void setCashFlowLeafCFItemIds(Set<Long> cashFlowLeafCFItemIds) {
        this.cashFlowLeafCFItemIds = cashFlowLeafCFItemIds;
    }

    public void setHashValFlexSet(Set<Set<String>> hashValFlexSet) {
        this.hashValFlexSet = hashValFlexSet;
    }

    public Set<String> getFloatFlexs() {
        return floatFlexs;
    }

    public void setFloatFlexs(Set<String> floatFlexs) {
        this.floatFlexs = floatFlexs;
    }

    public Set<String> getAllValueFlexs() {
        return allValueFlexs;
    }

    public void setAllValueFlexs(Set<String> allValueFlexs) {
        this.allValueFlexs = allValueFlexs;
    }

    public Set<String> getAllComAssistValueFlexs() {
        return allComAssistValueFlexs;
    }

    public void setAllComAssistValueFlexs(Set<String> allComAssistValueFlexs) {
        this.allComAssistValueFlexs = allComAssistValueFlexs;
    }

    public FloatFlexValInfo getFloatFlexValInfo() {
        return floatFlexValInfo;
    }

    public Set<String> getInclueNoneFlexSet() {
        return inclueNoneFlexSet;
    }
}
