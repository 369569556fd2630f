/*
 * Implements IMatchAcctCFFormulasService for ledger cash-flow float formulas. buildFormulaMap
 * turns a formula's fixed, float and common assistant items into AssistIdCollectionType values,
 * wraps them in AssistWrap objects and registers the formula under one FormulaKey per leaf
 * cash-flow item. matchFormulaMap runs once per balance row. For each pairing of an assistant
 * field set with a common-assistant field set, it expands the row's values into every collection
 * type that contains them and rebuilds candidate FormulaKeys. It then adds the row's amount to
 * each formula registered under a matching key. Matching depends on FormulaKey equality between
 * keys built in the two stages.
 */
package kd.fi.gl.acctv2.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.acct.combination.AssistCombination;
import kd.fi.gl.acct.combination.IBiz;
import kd.fi.gl.acctv2.business.acctcffloat.batchprocess.FormulaKey;
import kd.fi.gl.acctv2.dto.AssistIdCollectionType;
import kd.fi.gl.acctv2.dto.AssistWrap;
import kd.fi.gl.acctv2.dto.FloatFlexValInfo;
import kd.fi.gl.acctv2.dto.acctcffloat.AcctCFFloatFormulaInfo;
import kd.fi.gl.acctv2.dto.acctcffloat.AcctCFFloatFormulaParam;
import kd.fi.gl.acctv2.service.IMatchAcctCFFormulasService;

import org.apache.commons.collections.MapUtils;

/**
 * @Description 匹配账簿现金流量浮动公式规则 辅助项匹配 将辅助项类型拆到最细的粒度
 */
public class MatchAcctCFFormulaServiceImpl implements IMatchAcctCFFormulasService {

    /**
     * Used as the group flag for every float assistant item, in place of the value-number string
     * that fixed items use.
     */
    private static final String FLOAT_FLEX_FLAG = "floatflex";

    /**
     * 构造账簿规则中的所有公式
     */
    @Override
    public Map<FormulaKey, Set<AcctCFFloatFormulaParam>> buildFormulaMap(AcctCFFloatFormulaInfo acctFloatFormulaInfo,
        AcctCFFloatFormulaParam formula) {
        // 取浮动辅助项 转换为AssistCollectionType
        Map<String, Set<Object>> assistflexToValsMap = acctFloatFormulaInfo.getAssistflexToValsMap();
        Map<String, Set<Long>> comassistFlexToValsMap = acctFloatFormulaInfo.getComassistFlexToValsMap();
        Map<String, String> flexToAssistValNumberStrMap = acctFloatFormulaInfo.getFlexToAssistValNumberStrMap();
        Map<String, String> flexToComAssistValNumberStrMap = acctFloatFormulaInfo.getFlexToComAssistValNumberStrMap();
        Set<String> includeNoneFlexs = acctFloatFormulaInfo.getIncludeNoneFlexSet();
        // Fixed items are collected first; the float items merged next with putAll replace any
        // fixed entry under the same flex.
        Map<String, AssistIdCollectionType> flexToAssistCollectionMap =
            combinationAssistMap(flexToAssistValNumberStrMap, assistflexToValsMap, includeNoneFlexs);

        // 新增浮动辅助项map
        flexToAssistCollectionMap.putAll(
            buildFloatAssistMap(acctFloatFormulaInfo.getFloatFlexValInfo(), acctFloatFormulaInfo.getFloatFlexs(), includeNoneFlexs));

        // 构造AssistWrap
        AssistWrap assistWrap = buildAssistWrap(flexToAssistCollectionMap);

        // 取公共辅助项 dotCom
        AssistWrap comAssistWrap =
            combinationComAssistMap(flexToComAssistValNumberStrMap, comassistFlexToValsMap);

        Map<FormulaKey, Set<AcctCFFloatFormulaParam>> formulaMap = new HashMap<>(64);

        Set<Long> cfItems = acctFloatFormulaInfo.getCashFlowLeafCFItems();
        // Every leaf item gets its own key with the same two wraps; for example, three leaf items
        // give three keys, each mapped to a set containing this formula.
        for (long cfItem : cfItems) {
            FormulaKey formulaKey = new FormulaKey(acctFloatFormulaInfo.getOrgId(),
                acctFloatFormulaInfo.getCurrencyId(), cfItem, assistWrap, comAssistWrap);
            Set<AcctCFFloatFormulaParam> AcctCFFloatFormulaParams =
                formulaMap.computeIfAbsent(formulaKey, x -> new HashSet<>(8));
            AcctCFFloatFormulaParams.add(formula);
        }

        return formulaMap;
    }

    /**
     * Returns true in every case, including when no key matches. For each pairing of field sets,
     * the row's values are read by field name, and every formula under any generated key receives
     * the row through addBalanceAmount.
     */
    @Override
    public boolean matchFormulaMap(Row row, boolean isBaseCurrency, Set<Set<String>> valFlexsSet,
        Set<Set<String>> hashValComAssistSet, Map<FormulaKey, Set<AcctCFFloatFormulaParam>> formulaKeyToFormulasMap) {
        long orgId = row.getLong("org");
        long cfItemId = row.getLong("cfitem");
        long currencyId = 0L;
        // For base-currency balances the currency column is not read and the key carries 0.
        if (!isBaseCurrency) {
            currencyId = row.getLong("currency");
        }

        for (Set<String> assistSet : valFlexsSet) {
            Map<String, Object> assgrpMap = new HashMap<>(assistSet.size());

            for (String flex : assistSet) {
                assgrpMap.put(flex, row.get(flex));
            }

            for (Set<String> comAssistKeySet : hashValComAssistSet) {
                Map<String, Object> comAssistMap = new HashMap<>(comAssistKeySet.size());
                for (String comAssistKey : comAssistKeySet) {
                    comAssistMap.put(comAssistKey, row.get(comAssistKey));
                }
                Set<FormulaKey> formulaKeys = getFormulaKey(orgId, assgrpMap, comAssistMap, cfItemId, currencyId);
                // The keys are distinct, but a formula registered under several of them receives
                // the same row once per matching key.
                for (FormulaKey formulaKey : formulaKeys) {
                    Set<AcctCFFloatFormulaParam> formulaSet = formulaKeyToFormulasMap.get(formulaKey);

                    if (CollectionUtils.isNotEmpty(formulaSet)) {
                        for (AcctCFFloatFormulaParam formula : formulaSet) {
                            formula.addBalanceAmount(row);
                        }
                    }
                }
            }
        }
        return true;
    }

    private Set<FormulaKey> getFormulaKey(long orgId, Map<String, Object> assgrpMap, Map<String, Object> comAssistMap,
        long cfItemId, long currencyId) {
        // Keys form the product of both candidate lists: two assistant candidates and one common
        // candidate give two keys, and an empty list on either side gives none.
        List<Map<String, AssistIdCollectionType>> assistList = collectTypeSum(assgrpMap);
        List<Map<String, AssistIdCollectionType>> comAssistList = collectTypeSum(comAssistMap);
        Set<FormulaKey> formulaKeys = new HashSet<>(8);
        for (Map<String, AssistIdCollectionType> assistCollectionMap : assistList) {
            AssistWrap assistWrap = AssistWrap.retrievalAssistWrapFromCacheOrBuild(assistCollectionMap);
            for (Map<String, AssistIdCollectionType> comAssistCollectionMap : comAssistList) {
                AssistWrap comAassistWrap = AssistWrap.retrievalAssistWrapFromCacheOrBuild(comAssistCollectionMap);

                FormulaKey formulaKey = new FormulaKey(orgId, currencyId, cfItemId, assistWrap, comAassistWrap);
                formulaKeys.add(formulaKey);
            }
        }
        return formulaKeys;
    }

    private List<Map<String, AssistIdCollectionType>> collectTypeSum(Map<String, Object> assgrpMap) {
        // An empty field map yields one empty candidate rather than none, so a row with no
        // assistant fields still produces a key with an empty wrap.
        if (MapUtils.isEmpty(assgrpMap)) {
            List<Map<String, AssistIdCollectionType>> emptyList = new ArrayList<>(1);
            emptyList.add(new HashMap(0));
            return emptyList;
        }

        Map<String, Set<AssistIdCollectionType>> assgrpCollectionTypeMap = new HashMap<>(assgrpMap.size());
        for (Map.Entry<String, Object> assistTypeIdEntry : assgrpMap.entrySet()) {
            String flex = assistTypeIdEntry.getKey();
            Object value = assistTypeIdEntry.getValue();
            // The loop stops at the first null or unmatched value, so the map stays smaller than
            // the input and the size check below returns an empty list: the row matches nothing
            // for this field set.
            if (value == null) {
                break;
            }
            Set<AssistIdCollectionType> collectionTypes =
                AssistIdCollectionType.findByAssistTypeAndId(flex, value);
            if (collectionTypes.isEmpty()) {
                break;
            }
            assgrpCollectionTypeMap.put(flex, collectionTypes);
        }

        if (assgrpCollectionTypeMap.size() == assgrpMap.size()) {
            final List<Map<String, AssistIdCollectionType>> candidates = new ArrayList<>(1);
            // Each map that AssistCombination.parts passes to deal is kept as one candidate
            // assignment of collection types to fields.
            AssistCombination.parts(assgrpCollectionTypeMap, new IBiz() {
                @Override
                public void deal(Map params) {
                    candidates.add(params);
                }
            });
            return candidates;
        }
        return new ArrayList<>(0);
    }

    private Map<String, AssistIdCollectionType> combinationAssistMap(Map<String, String> flexToAssistValNumberMap,
        Map<String, Set<Object>> assistToComAssistValsMap, Set<String> includeNoneFlexs) {

        // Without a value-number map nothing is built, even if value sets are present.
        if (MapUtils.isEmpty(flexToAssistValNumberMap)) {
            // 不存在辅助项 直接返回空
            return new HashMap<>(0);
        }

        Map<String, AssistIdCollectionType> flexToAssistCollectionMap = new HashMap<>(8);
        // Values may be single ids or collections of ids; both are flattened into one set, and
        // items whose set ends up empty are skipped.
        for (Map.Entry<String, Set<Object>> assistEtnry : assistToComAssistValsMap.entrySet()) {
            Set<Object> singleAssistSet = new HashSet<>(8);
            Set<Object> vals = assistEtnry.getValue();
            for (Object object : vals) {
                if (object instanceof Collection) {
                    Collection c = (Collection)object;
                    singleAssistSet.addAll(c);
                } else {
                    singleAssistSet.add(object);
                }
            }
            if (CollectionUtils.isEmpty(singleAssistSet)) {
                continue;
            }
            String flex = assistEtnry.getKey();
            String groupFlag = flexToAssistValNumberMap.get(flex);
            // 处理包含未指定
            if (includeNoneFlexs.contains(flex)) {
                // The group flag gets a "|None" suffix, so an include-none item resolves under a
                // different flag than the same values without it.
                groupFlag = includeNoneFlexGroupFlag(groupFlag);
                // Adds 0L to singleAssistSet, so the collection type built below also covers
                // unassigned values.
                includeNoneAddValueZero(singleAssistSet);
            }

            AssistIdCollectionType assistIdCollectionType =
                AssistIdCollectionType.retrievalCollectionType(flex, groupFlag, singleAssistSet);
            flexToAssistCollectionMap.put(flex, assistIdCollectionType);
        }

        return flexToAssistCollectionMap;

    }

    private String includeNoneFlexGroupFlag(String groupFlag) {
        // StringBuilder appends "null" for a null flag, giving "null|None".
        return new StringBuilder().append(groupFlag).append("|").append("None").toString();
    }

    private void includeNoneAddValueZero(Set<Object> values) {
        // Changes the set in place; both callers pass a set they created themselves.
        values.add(0L);
    }

    private Map<String, AssistIdCollectionType> buildFloatAssistMap(FloatFlexValInfo floatFlexValInfo,
        List<String> floatFlexs, Set<String> includeNoneFlexs) {
        Map<String, AssistIdCollectionType> floatFlexToCollectionMap = new HashMap<>(1024);
        Map<String, Map<Object, String>> floatFlexToValueIdToNumberMap =
            floatFlexValInfo.getFloatFlexToValueIdToNumberMap();
        floatFlexs.stream().forEach(x -> {
            // A copy is taken so adding 0L leaves FloatFlexValInfo unchanged. Each listed float
            // flex must have an entry in the map, or keySet is called on null.
            Set<Object> vals = new HashSet<>(floatFlexToValueIdToNumberMap.get(x).keySet());
            // 0L is added only when the item has values. An empty set is still registered here,
            // unlike combinationAssistMap, which skips empty sets.
            if (CollectionUtils.isNotEmpty(vals) && includeNoneFlexs.contains(x)) {
                includeNoneAddValueZero(vals);
            }
            AssistIdCollectionType assistIdCollectionType =
                AssistIdCollectionType.retrievalCollectionType(x, FLOAT_FLEX_FLAG, vals);
            floatFlexToCollectionMap.put(x, assistIdCollectionType);
        });

        return floatFlexToCollectionMap;
    }

    private AssistWrap buildAssistWrap(Map<String, AssistIdCollectionType> flexToCollectionMap) {
        return AssistWrap.retrievalAssistWrapFromCacheOrBuild(flexToCollectionMap);
    }

    private AssistWrap combinationComAssistMap(Map<String, String> flexToAssistValNumberMap,
        Map<String, Set<Long>> assistToComAssistValsMap) {

        // Unlike combinationAssistMap, this always returns a wrap, an empty one when there is no
        // value-number map, and it has no include-none handling.
        if (MapUtils.isEmpty(flexToAssistValNumberMap)) {
            // 不存在辅助项 直接返回空
            return AssistWrap.retrievalAssistWrapFromCacheOrBuild(new HashMap<>(0));
        }

        Map<String, AssistIdCollectionType> assistMap = new HashMap<>(8);
        for (Map.Entry<String, Set<Long>> assistEtnry : assistToComAssistValsMap.entrySet()) {
            Set<Object> singleAssistSet = new HashSet<>(8);
            Set<Long> vals = assistEtnry.getValue();
            for (Object object : vals) {
                if (object instanceof Collection) {
                    Collection c = (Collection)object;
                    singleAssistSet.addAll(c);
                } else {
                    singleAssistSet.add(object);
                }
            }
            if (CollectionUtils.isEmpty(singleAssistSet)) {
                continue;
            }
            String flex = assistEtnry.getKey();
            String groupFlag = flexToAssistValNumberMap.get(flex);

            AssistIdCollectionType assistIdCollectionType =
                AssistIdCollectionType.retrievalCollectionType(flex, groupFlag, singleAssistSet);
            assistMap.put(flex, assistIdCollectionType);
        }
        // Common items are wrapped separately from the fixed and float items, and the pair is what
        // FormulaKey compares.
        AssistWrap assistWrap = AssistWrap.retrievalAssistWrapFromCacheOrBuild(assistMap);
        return assistWrap;
    }

}
