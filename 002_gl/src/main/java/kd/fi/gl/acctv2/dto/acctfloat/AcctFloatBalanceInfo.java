/*
 * Merges many single-formula fetch descriptions into one balance query description, one
 * AcctFloatFormulaInfo at a time through addAcctFloatFormulaInfo. Org ids, amount and non-amount
 * fields, float dimensions and leaf account ids are unioned. Per-dimension value filters are
 * merged so that an empty value set from any formula widens that dimension to all values for good.
 * The currency list is dropped for good once any formula asks for base currency (id 0). Getters
 * return the live collections, so callers read and can change the merged state directly.
 */
package kd.fi.gl.acctv2.dto.acctfloat;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.util.CollectionUtils;
import kd.fi.gl.acctv2.dto.FloatFlexValInfo;

import org.apache.commons.collections.MapUtils;

public class AcctFloatBalanceInfo {
    private Set<Long> orgIds = new HashSet<>(8);
    private boolean isBaseCurrency = false;
    private Set<Long> currencyIds = new HashSet<>(8);
    private Set<String> amountFieldsByFetchType = new HashSet<>(8);
    private Set<String> nonAmountFields = new HashSet<>(8);
    /**
     * Dimension name to the union of requested values; an empty set means every value, and such
     * names are also kept in allValueFlexs.
     */
    private Map<String, Set<Object>> noFloatFlexToValsMap = new HashMap<>(8);
    private Map<String, Set<Long>> comassistFlexToValsMap = new HashMap<>(8);
    private Set<Long> balanceLeafAccoutIds = new HashSet<>(8);
    /**
     * One element per added formula: its own dimension names plus the float dimensions collected
     * so far; equal groups collapse into one element because this is a set of sets.
     */
    private Set<Set<String>> hashValFlexSet = new HashSet<>(8);
    private Set<Set<String>> hashValComAssistSet = new HashSet<>(8);
    private Set<String> inclueNoneFlexSet = new HashSet<>(8);
    private Set<String> floatFlexs = new HashSet<>(8);
    private Set<String> allValueFlexs = new HashSet<>(8);
    private Set<String> allComAssistValueFlexs = new HashSet<>(8);
    /**
     * Once true it stays true, and every later comassist merge widens all collected keys to all
     * values.
     */
    private boolean isAllComAssist = false;
    private FloatFlexValInfo floatFlexValInfo;

    /**
     * Called once per formula; every step only adds or widens, so the merged query never narrows
     * as more formulas come in.
     */
    public void addAcctFloatFormulaInfo(AcctFloatFormulaInfo acctFloatFormulaInfo) {
        orgIds.add(acctFloatFormulaInfo.getOrgId());
        // Currency id 0 means base currency: the flag is set and earlier ids are cleared, and the
        // check below keeps later ids out. For example ids 5, 0, 7 end with the flag true and an
        // empty currency set.
        if (acctFloatFormulaInfo.getCurrencyId() == 0L) {
            isBaseCurrency = true;
            currencyIds.clear();
        }
        if (!isBaseCurrency) {
            currencyIds.add(acctFloatFormulaInfo.getCurrencyId());
        }
        amountFieldsByFetchType.addAll(acctFloatFormulaInfo.getAmountFieldsByFetchType());
        nonAmountFields.addAll(acctFloatFormulaInfo.getNonAmountFields());
        floatFlexs.addAll(acctFloatFormulaInfo.getFloatFlexs());
        // Copied so the formula's own set is not changed; floatFlexs here is this object's
        // accumulated set, so it also holds float dimensions from formulas added earlier.
        Set<String> acctFlexs = new HashSet<>(acctFloatFormulaInfo.getHashVallFlexSet());
        acctFlexs.addAll(floatFlexs);
        hashValFlexSet.add(acctFlexs);
        hashValComAssistSet.add(acctFloatFormulaInfo.getHashVallComAssistSet());
        inclueNoneFlexSet.addAll(acctFloatFormulaInfo.getIncludeNoneFlexSet());

        addAssistToValMap(acctFloatFormulaInfo.getNoFloatFlexToValsMap());
        addComAssistToValMap(acctFloatFormulaInfo.getComassistFlexToValsMap());

        balanceLeafAccoutIds.addAll(acctFloatFormulaInfo.getBalanceLeafAccoutIds());
    }

    /**
     * Unions one formula's non-float value filters into noFloatFlexToValsMap; a dimension already
     * widened to all values is skipped.
     */
    private void addAssistToValMap(Map<String, Set<Object>> noFloatFlexToValsMap) {
        if (MapUtils.isEmpty(noFloatFlexToValsMap)) {
            return;
        }
        for (Map.Entry<String, Set<Object>> assistflexToValsEntry : noFloatFlexToValsMap.entrySet()) {
            String flex = assistflexToValsEntry.getKey();
            if (allValueFlexs.contains(flex)) {
                continue;
            }
            //参数中有一个公式的核算维度对应的核算项目为从全部中获取。如A2002~A2003;空
            if (CollectionUtils.isEmpty(assistflexToValsEntry.getValue())) {
                allValueFlexs.add(flex);
                // Replacing the entry with an empty set drops any values merged earlier. For
                // example A {1,2} followed by A {} leaves A {}, and a later A {3} is skipped at
                // the check above.
                this.noFloatFlexToValsMap.put(flex, new HashSet<>(0));
                continue;
            }
            Set<Object> valSet = this.noFloatFlexToValsMap.computeIfAbsent(flex, x -> new HashSet<>(8));
            valSet.addAll(assistflexToValsEntry.getValue());
        }
    }

    /**
     * Unlike the non-float merge, a null or empty input map counts as all values for every
     * comassist dimension already collected.
     */
    private void addComAssistToValMap(Map<String, Set<Long>> inputComAssistToValsMap) {
        if (isAllComAssist || MapUtils.isEmpty(inputComAssistToValsMap)) {
            // 全部辅助核算
            if (inputComAssistToValsMap != null) {
                comassistFlexToValsMap.putAll(inputComAssistToValsMap);
            }
            // Every key, both old and just added, is reset to an empty set and recorded as
            // all-values.
            for (Map.Entry<String, Set<Long>> entry : comassistFlexToValsMap.entrySet()) {
                entry.setValue(new HashSet<>());
                allComAssistValueFlexs.add(entry.getKey());
            }
            isAllComAssist = true;
        } else {
            for (Map.Entry<String, Set<Long>> entry : inputComAssistToValsMap.entrySet()) {
                String key = entry.getKey();
                if (allComAssistValueFlexs.contains(key)) {
                    continue;
                }

                Set<Long> value = entry.getValue();
                if (CollectionUtils.isEmpty(value)) {
                    // The immutable empty set is never added to later, because the key is now in
                    // allComAssistValueFlexs and is skipped before computeIfAbsent is reached.
                    comassistFlexToValsMap.put(key, Collections.emptySet());
                    allComAssistValueFlexs.add(key);
                    continue;
                }
                comassistFlexToValsMap.computeIfAbsent(key, k -> new HashSet<>()).addAll(value);
            }
        }
    }

    /**
     * Keeps only the latest value; an earlier one is replaced, not merged.
     */
    public void addFloatFlexInfo(FloatFlexValInfo floatFlexValInfo) {
        this.floatFlexValInfo = floatFlexValInfo;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public boolean isBaseCurrency() {
        return isBaseCurrency;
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

    public Map<String, Set<Object>> getNoFloatFlexToValsMap() {
        return noFloatFlexToValsMap;
    }

    public Map<String, Set<Long>> getComassistFlexToValsMap() {
        return comassistFlexToValsMap;
    }

    public Set<Long> getBalanceLeafAccoutIds() {
        return balanceLeafAccoutIds;
    }

    public Set<Set<String>> getHashValFlexSet() {
        return hashValFlexSet;
    }

    public Set<Set<String>> getHashValComAssistSet() {
        return hashValComAssistSet;
    }

    public Set<String> getInclueNoneFlexSet() {
        return inclueNoneFlexSet;
    }

    /**
     * The setters replace whole collections, so later merges write into the collection given here.
     */
    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public void setBaseCurrency(boolean baseCurrency) {
        isBaseCurrency = baseCurrency;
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

    public void setNoFloatFlexToValsMap(Map<String, Set<Object>> noFloatFlexToValsMap) {
        this.noFloatFlexToValsMap = noFloatFlexToValsMap;
    }

    public void setComassistFlexToValsMap(Map<String, Set<Long>> comassistFlexToValsMap) {
        this.comassistFlexToValsMap = comassistFlexToValsMap;
    }

    public void setBalanceLeafAccoutIds(Set<Long> balanceLeafAccoutIds) {
        this.balanceLeafAccoutIds = balanceLeafAccoutIds;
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
}
