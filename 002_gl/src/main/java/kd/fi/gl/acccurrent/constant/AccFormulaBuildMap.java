/*
 * Indexes one AcccurrentFormula under every AcctAssistKey it applies to, so formulas can later be
 * found by account master id, accounting-item values and common-assist group. buildMap reads the
 * accounting-item map of the first account in acctToAssistMap and expands its values through
 * IntArraySequenceIteratorBuilder. It then crosses the resulting value arrays with each leaf
 * account under every account and with each common-assist group. Both output collections are
 * supplied by the caller and only added to, so one instance of each can gather keys from many
 * formulas.
 */
package kd.fi.gl.acccurrent.constant;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.acccurrent.formater.AccountNumIDParam;
import kd.fi.gl.acccurrent.iterator.IntArraySequenceIterator;
import kd.fi.gl.acccurrent.iterator.IntArraySequenceIteratorBuilder;
import kd.fi.gl.acct.combination.AssistCombination;

public class AccFormulaBuildMap {

    private static final Log log = LogFactory.getLog(AccFormulaBuildMap.class);
    /**
     * Supplies leaf accounts, master ids and per-account accounting-item sets, used to filter
     * accounts and build keys.
     */
    private AccountNumIDParam numIDParam;
    /**
     * Account id to accounting-item name to allowed values; a value may be a single item or a
     * nested set of items.
     */
    private Map<Long, Map<String, Set<Object>>> acctToAssistMap;

    public AccFormulaBuildMap(AccountNumIDParam numIDParam, Map<Long, Map<String, Set<Object>>> acctToAssistMap) {
        this.numIDParam = numIDParam;
        this.acctToAssistMap = acctToAssistMap;
    }

    public void buildMap(AcccurrentFormula formula, Map<AcctAssistKey, Set<AcccurrentFormula>> acctAssistFormulaKeyMap,
            Set<Set<String>> valFlexsSet) {
        if (DebugTrace.enable()) {
            logInfo("buildMap param(formula):" + SerializationUtils.toJsonString(formula));
            logInfo("buildMap param(acctAssistFormulaKeyMap):" + SerializationUtils.toJsonString(acctAssistFormulaKeyMap));
            logInfo("buildMap param(valFlexsSet):" + SerializationUtils.toJsonString(valFlexsSet));
        }
        IntArraySequenceIteratorBuilder builder = new IntArraySequenceIteratorBuilder();
        // Map<核算项目标识,核算项目值>
        Collection<Map<String, Set<Object>>> coll = this.acctToAssistMap.values();
        Map<String, Set<Object>> assMap = new HashMap<>(coll.size());
        if (!coll.isEmpty()) {
            assMap.putAll(coll.iterator().next());
        }
        // 有值的核算项目标识
        Set<String> valFlexs = new LinkedHashSet<>(assMap.size());
        for (Entry<String, Set<Object>> assEntry : assMap.entrySet()) {
            String flex = assEntry.getKey();
            Set<Object> vals = assEntry.getValue();
            // Items with null or empty value sets are left out of valFlexs but stay in allFlexs
            // below, so they place no limit on values yet still decide which accounts qualify.
            if (vals == null || vals.isEmpty()) {
                continue;
            }
            valFlexs.add(flex);
            // 核算项目值 或 核算项目值集合
            Set<Object> valSet = new HashSet<>(vals.size());
            // Nested sets are flattened so each array holds plain values; for example, values {A,
            // {B, C}} become {A, B, C}.
            for (Object val : vals) {
                if (val instanceof Set) {
                    @SuppressWarnings("unchecked")
                    Set<Object> setV = (Set<Object>) val;
                    valSet.addAll(setV);
                } else {
                    valSet.add(val);
                }
            }
            builder.addArrayValue(valSet.toArray(new Object[0]));
        }
        // 所有核算项目标识
        Set<String> allFlexs = assMap.keySet();
        // A copy goes into the caller's set to record which items carry values; as a set of sets,
        // equal item combinations from different formulas appear once.
        Set<String> flexSet = new HashSet<>(valFlexs.size());
        flexSet.addAll(valFlexs);
        valFlexsSet.add(flexSet);
        IntArraySequenceIterator iterator = builder.build();
        List<Object[]> objFlexList = new LinkedList<>();
        while (iterator.hasNext()) {
            objFlexList.add(iterator.next().toArray());
        }
        // Computed once per formula and reused for every leaf account.
        Set<Map<String, Long>> comAssistGroupSet = buildComAssistGroup(formula.getComAssistToValIdMap());
        Map<Long, Set<String>> acctToAcccurrentFlexsMap = this.numIDParam.getAcctToAcccurrentFlexsMap();
        for (Long acct : this.acctToAssistMap.keySet()) {
            Set<Long> leafAcctIds = this.numIDParam.getAllLeafAccounts(acct);
            if (CollectionUtils.isNotEmpty(leafAcctIds)) {
                for (Long leafAcctId : leafAcctIds) {
                    // Keys use the master id of the leaf account, not the leaf id itself.
                    Long masterId = this.numIDParam.getMasterIdByAcctId(leafAcctId);
                    Set<String> allAcccurrentFlexs = acctToAcccurrentFlexsMap.get(leafAcctId);
                    // A leaf account is skipped when it has no accounting items or lacks any item
                    // named in the formula, including items whose values were empty.
                    if (CollectionUtils.isEmpty(allAcccurrentFlexs) || !allAcccurrentFlexs.containsAll(allFlexs)) {
                        continue;
                    }
                    // An empty assist map in the key stands for any item values, and an empty
                    // common-assist map stands for any common assist. Otherwise each value array
                    // is paired with each group; for example, 3 arrays and 2 groups give 6 keys
                    // per leaf account.
                    if (valFlexs.isEmpty()) {
                        // 任意核算项目值
                        Map<String, Object> assgMap = new HashMap<>(8);
                        if (comAssistGroupSet.isEmpty()) {
                            // 任意辅助核算
                            Map<String, Long> comAssistGroup = new HashMap<>(8);
                            AcctAssistKey key = new AcctAssistKey(masterId, assgMap, comAssistGroup);
                            // Formula sets are created lazily per key. AcccurrentFormula keeps
                            // identity equality, so the same formula object is stored once per key
                            // while different formulas sharing a key accumulate.
                            Set<AcccurrentFormula> tmpFormulas = acctAssistFormulaKeyMap.computeIfAbsent(key,
                                    k -> new HashSet<>(1024));
                            tmpFormulas.add(formula);
                        } else {
                            for (Map<String, Long> comAssistGroup : comAssistGroupSet) {
                                AcctAssistKey key = new AcctAssistKey(masterId, assgMap, comAssistGroup);
                                Set<AcccurrentFormula> tmpFormulas = acctAssistFormulaKeyMap.computeIfAbsent(key,
                                        k -> new HashSet<>(1024));
                                tmpFormulas.add(formula);
                            }
                        }
                    } else {
                        for (Object[] objFlex : objFlexList) {
                            // A fresh map per array, because each key keeps its map and hashes it
                            // when constructed.
                            Map<String, Object> assgMap = new HashMap<>(8);
                            int index = 0;
                            for (String flexKey : valFlexs) {
                                assgMap.put(flexKey, objFlex[index]);
                                index++;
                            }
                            if (comAssistGroupSet.isEmpty()) {
                                // 任意辅助核算
                                Map<String, Long> comAssistGroup = new HashMap<>(8);
                                AcctAssistKey key = new AcctAssistKey(masterId, assgMap, comAssistGroup);
                                Set<AcccurrentFormula> tmpFormulas = acctAssistFormulaKeyMap.computeIfAbsent(key,
                                        k -> new HashSet<>(1024));
                                tmpFormulas.add(formula);
                            } else {
                                for (Map<String, Long> comAssistGroup : comAssistGroupSet) {
                                    AcctAssistKey key = new AcctAssistKey(masterId, assgMap, comAssistGroup);
                                    Set<AcccurrentFormula> tmpFormulas = acctAssistFormulaKeyMap.computeIfAbsent(key,
                                            k -> new HashSet<>(1024));
                                    tmpFormulas.add(formula);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops common-assist items with no value ids, widens the Long ids to Object for
     * AssistCombination.parts and gathers every group it emits; the HashSet keeps equal groups
     * only once.
     */
    private Set<Map<String, Long>> buildComAssistGroup(Map<String, Set<Long>> comAssistToValIdMap) {
        Map<String, Set<Object>> combineComAssistMap = new HashMap<>(8);
        for (Entry<String, Set<Long>> comAssistIdEntry : comAssistToValIdMap.entrySet()) {
            Set<Long> valueIdSet = comAssistIdEntry.getValue();
            if (CollectionUtils.isNotEmpty(valueIdSet)) {
                Set<Object> toObjectTypeSet = new HashSet<>(valueIdSet.size());
                toObjectTypeSet.addAll(valueIdSet);
                combineComAssistMap.put(comAssistIdEntry.getKey(), toObjectTypeSet);
            }
        }
        Set<Map<String, Long>> allComAssistGroup = new HashSet<>(8);
        AssistCombination.parts(combineComAssistMap, allComAssistGroup::add);
        return allComAssistGroup;
    }

    /**
     * Debug lines share a fixed prefix so they can be filtered.
     */
    private void logInfo(String msg) {
        log.info("acctagedebug:" + msg);
    }
}
