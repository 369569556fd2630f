/*
 * Builds lookup keys from a formula's configured dimension values, then matches balance rows
 * against those keys so each matching formula accumulates the row's amounts. buildFormulaMap turns
 * fixed, float and combined-assist dimension values into AssistIdCollectionType entries, wraps
 * them with AssistWrap, and files the formula under one FormulaKey per reclassified account id.
 * matchFormulaMap works from the other side: for each row and each chosen group of field names, it
 * finds every collection type that contains the row's values, forms the combinations, and probes
 * the map with the resulting keys. The two sides meet only when the keys they build are equal
 * FormulaKey objects, so both must describe org, currency, account and the two wraps in the same
 * way.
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
import kd.fi.gl.acctv2.business.acctfloat.batchprocess.FormulaKey;
import kd.fi.gl.acctv2.dto.AssistIdCollectionType;
import kd.fi.gl.acctv2.dto.AssistWrap;
import kd.fi.gl.acctv2.dto.FloatFlexValInfo;
import kd.fi.gl.acctv2.dto.acctfloat.AcctFloatFormulaInfo;
import kd.fi.gl.acctv2.dto.acctfloat.AcctFloatFormulaParam;
import kd.fi.gl.acctv2.service.IMatchFormulasService;

import org.apache.commons.collections.MapUtils;

public class MatchCollectionTypeFormulaServiceImpl implements IMatchFormulasService{

	/**
	 * Group flag shared by every float dimension, whatever its values.
	 */
	private static final String FLOAT_FLEX_FLAG ="floatflex";

	
	/**
	 * 拼装公式map
	 * @param acctFloatFormulaInfo
	 * @param formula
	 * @return
	 */
	@Override
	public Map<FormulaKey, Set<AcctFloatFormulaParam>> buildFormulaMap(AcctFloatFormulaInfo acctFloatFormulaInfo, AcctFloatFormulaParam formula) {

		// key:核算维度  value:核算项目对应的id/number集合
		Map<String, Set<Object>> assistflexToValsMap = acctFloatFormulaInfo.getNoFloatFlexToValsMap();
		// key:核算维度 value:辅助核算项目id集合
		Map<String, Set<Long>> comassistFlexToValsMap = acctFloatFormulaInfo.getComassistFlexToValsMap();
		// key:核算维度分组 value:核算项目number集合
		Map<String, String> flexToAssistValNumberStrMap = acctFloatFormulaInfo.getFlexToAssistValNumberStrMap();
		// key:核算维度分组 value:核算项目id
		Map<String, String> flexToComAssistValNumberStrMap = acctFloatFormulaInfo.getFlexToComAssistValNumberStrMap();
		// Dimensions whose formula also covers the empty value: fixed ones get a "|None" flag
		// suffix and an added 0L, while float ones get only the 0L.
		Set<String> includeNoneFlexs = acctFloatFormulaInfo.getIncludeNoneFlexSet();
		
		// 拼装公式拆分后的核算维度
		Map<String, AssistIdCollectionType> flexToAssistCollectionMap = combinationAssistMap(flexToAssistValNumberStrMap, assistflexToValsMap, includeNoneFlexs);
		// 将动态核算维度考虑进去
		flexToAssistCollectionMap.putAll(buildFloatAssistMap(acctFloatFormulaInfo.getFloatFlexValInfo(), acctFloatFormulaInfo.getFloatFlexs(), includeNoneFlexs));
		// The float entries were merged with putAll after the fixed ones, so a dimension present
		// in both keeps its float collection type; the merged map becomes one wrap shared by every
		// key below.
		AssistWrap assistWrap = buildAssistWrap(flexToAssistCollectionMap);
		// With no combined-assist group flags this is still a wrap built from an empty map, so
		// each key carries a wrap rather than null.
		AssistWrap comAssistWrap = combinationComAssistMap(flexToComAssistValNumberStrMap, comassistFlexToValsMap);
		
		//Key : orgid, currency, 科目, 核算维度, 辅助核算维度
		Map<FormulaKey, Set<AcctFloatFormulaParam>> formulaMap = new HashMap<>(64);
		// 所有的被重分类科目id
		Set<Long> reClassAccountIds = new HashSet<>(16);
		// Reclassified ids from every formula account are merged into one set, so an account
		// listed under several formula accounts yields a single key.
		acctFloatFormulaInfo.getFormulaAcctToReClassAcctIdsMap().values().stream().forEach(x -> reClassAccountIds.addAll(x));
		// 拼装公式map
		for (long reClassAccountId : reClassAccountIds) {
			// 拼装FormulaKey
			FormulaKey formulaKey = new FormulaKey(acctFloatFormulaInfo.getOrgId(), acctFloatFormulaInfo.getCurrencyId(), reClassAccountId, assistWrap, 
					comAssistWrap);
			// 一个FormulaKey可匹配多个公式
			Set<AcctFloatFormulaParam> AcctFloatFormulaParams = formulaMap.computeIfAbsent(formulaKey, x -> new HashSet<>(8));
			// The map is fresh for each call and the keys differ only by account id, so each set
			// here ends up holding just this formula.
			AcctFloatFormulaParams.add(formula);
		}
		return formulaMap;
	}

	/**
	 * 计算余额
	 * @param row 源数据
	 * @param isBaseCurrency 是否是本位币
	 * @param valFlexsSet 核算维度类型集合
	 * @param hashValComAssistSet 辅助核算维度类型集合
	 * @param formulaKeyToFormulasMap 公式
	 * @return
	 */
	@Override
	public boolean matchFormulaMap(Row row, boolean isBaseCurrency, Set<Set<String>> valFlexsSet, Set<Set<String>> hashValComAssistSet, Map<FormulaKey, Set<AcctFloatFormulaParam>> formulaKeyToFormulasMap) {
		
		long orgId = row.getLong("org");
		long accountId = row.getLong("account");
		// In base-currency mode the row's currency is ignored and 0 is used, so a match then needs
		// a key built with currency id 0.
		long currencyId = 0L;
		if (!isBaseCurrency) {
			currencyId = row.getLong("currency");
		}
		
		// 遍历核算维度
		for (Set<String> assistSet : valFlexsSet) {
			// Row values are taken as they are; a null value later makes collectTypeSum return no
			// combination, so this group contributes nothing for the row.
			Map<String, Object> assgrpMap = new HashMap<>(assistSet.size());
			for (String flex : assistSet) {
				assgrpMap.put(flex, row.get(flex));
			}
			// 遍历辅助核算维度
			for (Set<String> comAssistKeySet : hashValComAssistSet) {
				Map<String, Object> comAssistMap = new HashMap<>(comAssistKeySet.size());
				for (String comAssistKey : comAssistKeySet) {
					comAssistMap.put(comAssistKey, row.get(comAssistKey));
				}
				
				// If either side resolves to no combination, no key is produced and the row adds
				// nothing for this pair of groups.
				Set<FormulaKey> formulaKeys = getFormulaKey(orgId, assgrpMap, comAssistMap, accountId, currencyId);
				for (FormulaKey formulaKey : formulaKeys) {
					// 获取相应的公式
					Set<AcctFloatFormulaParam> formulaSet=formulaKeyToFormulasMap.get(formulaKey);
					// Keys with no configured formula are skipped; each formula under a key that
					// is hit receives the row through addBalanceAmount.
					if(CollectionUtils.isNotEmpty(formulaSet)) {
						for(AcctFloatFormulaParam formula : formulaSet) {
							formula.addBalanceAmount(row);
						}
					}
				}
			}
		}
		// The result is true whether or not any formula matched.
		return true;
	}
	
	/**
	 * 拼装FormulaKey
	 * @param orgId
	 * @param assgrpMap
	 * @param comAssistMap
	 * @param accountId
	 * @param currencyId
	 * @return
	 */
	private Set<FormulaKey> getFormulaKey(long orgId, Map<String, Object> assgrpMap, Map<String, Object> comAssistMap,
			long accountId, long currencyId) {
		// 核算维度与辅助核算维度的AssistIdCollectionType组合
		List<Map<String, AssistIdCollectionType>> assistList = collectTypeSum(assgrpMap);
		List<Map<String, AssistIdCollectionType>> comAssistList = collectTypeSum(comAssistMap);
		
		// Keys are the cross product of both combination lists, for example 2 dimension
		// combinations × 3 combined-assist combinations gives up to 6 keys, fewer when equal keys
		// collapse in the set.
		Set<FormulaKey> formulaKeys = new HashSet<>(8);
		for (Map<String, AssistIdCollectionType> assistCollectionMap : assistList) {
			AssistWrap assistWrap = AssistWrap.retrievalAssistWrapFromCacheOrBuild(assistCollectionMap);
			for (Map<String, AssistIdCollectionType> comAssistCollectionMap : comAssistList) {
				AssistWrap comAassistWrap = AssistWrap.retrievalAssistWrapFromCacheOrBuild(comAssistCollectionMap);
				FormulaKey formulaKey = new FormulaKey(orgId, currencyId, accountId, assistWrap, comAassistWrap);
				formulaKeys.add(formulaKey);
			}
		}
		
		return formulaKeys;
	}

	/**
	 * 获取不同核算维度组合的AssistIdCollectionType
	 * @param assgrpMap
	 * @return List<Map<核算维度, AssistIdCollectionType>>
	 */
	private List<Map<String, AssistIdCollectionType>> collectTypeSum(Map<String, Object> assgrpMap) {
		// Empty input returns a list holding one empty map rather than an empty list, so the cross
		// product in getFormulaKey keeps a factor and rows without these dimensions still produce
		// keys.
		if (MapUtils.isEmpty(assgrpMap)) {
			List<Map<String, AssistIdCollectionType>> emptyList = new ArrayList<Map<String, AssistIdCollectionType>>(1);
			emptyList.add(new HashMap<String, AssistIdCollectionType>(0));
			return emptyList;
		}
		// key:核算维度 value:核算维度对应的AssistIdCollectionType
		Map<String, Set<AssistIdCollectionType>> assgrpCollectionTypeMap = new HashMap<>(assgrpMap.size());
		// 遍历核算维度
		for (Map.Entry<String, Object> assistTypeIdEntry : assgrpMap.entrySet()) {
			String flex = assistTypeIdEntry.getKey();
			Object value = assistTypeIdEntry.getValue();
			// A null value stops the loop early; the size check below then returns no
			// combinations.
			if (value == null) {
				break;
			}
			// 根据核算维度和核算维度值查询AssistIdCollectionType
			Set<AssistIdCollectionType> collectionTypes = AssistIdCollectionType.findByAssistTypeAndId(flex, value);
			// The same applies when no collection type contains this value.
			if (collectionTypes.isEmpty()) {
				break;
			}
			assgrpCollectionTypeMap.put(flex, collectionTypes);
		}
		// 形成AssistIdCollectionType组合
		if (assgrpCollectionTypeMap.size() == assgrpMap.size()) {
			final List<Map<String, AssistIdCollectionType>> candidates = new ArrayList<Map<String, AssistIdCollectionType>>(1);
			// Each map that AssistCombination.parts hands to deal is kept as one candidate, stored
			// as passed.
			AssistCombination.parts(assgrpCollectionTypeMap, new IBiz() {
				@Override
				public void deal(Map params) {
					candidates.add(params);
        		}
			});
			return candidates;
		} else {
			return new ArrayList<Map<String, AssistIdCollectionType>>(0);
		}
	}

	/**
	 * 拼装公式拆分后的核算维度
	 * @param flexToAssistValNumberMap key:核算维度分组 value:核算项目number集合
	 * @param assistToValsMap key:核算维度 value:核算项目对应的id/number集合
	 * @param includeNoneFlexs 
	 * @return
	 */
	private Map<String, AssistIdCollectionType> combinationAssistMap(Map<String, String> flexToAssistValNumberMap, Map<String, Set<Object>> assistToValsMap, Set<String> includeNoneFlexs) {
		
		// Without any group flags the result is empty, even when values are configured.
		if (MapUtils.isEmpty(flexToAssistValNumberMap)) {
			return new HashMap<String, AssistIdCollectionType>(0);
		}
		
		// key:核算维度
		Map<String, AssistIdCollectionType> flexToAssistCollectionMap = new HashMap<>(8);
		
		// 遍历核算项目和核算项目值
		for (Map.Entry<String, Set<Object>> assistEtnry : assistToValsMap.entrySet()) {
			// Values may be single items or collections; collections are flattened one level into
			// the set.
			Set<Object> singleAssistSet = new HashSet<>(8);
			Set<Object> vals = assistEtnry.getValue();
			for (Object object : vals) {
				if (object instanceof Collection) {
					@SuppressWarnings("rawtypes")
					Collection c = (Collection) object;
					singleAssistSet.addAll(c);
				} else {
					singleAssistSet.add(object);
				}
			}
			// Dimensions that end up with no values are left out of the map, so they do not appear
			// in the wrap.
			if (CollectionUtils.isEmpty(singleAssistSet)) {
				continue;
			}

			String flex = assistEtnry.getKey();
			// 获取公式拆分后核算项目分组
			String groupFlag = flexToAssistValNumberMap.get(flex);
			// 包含空值的核算维度处理NONE类型
			if (includeNoneFlexs.contains(flex)) {
				// Example: flag "g1" with values {5, 7} becomes "g1|None" with {5, 7, 0L}, so the
				// flag passed differs from that of the same dimension without the empty case.
				groupFlag = includeNoneFlexGroupFlag(groupFlag);
				includeNoneAddValueZero(singleAssistSet);
			}
			// 获取AssistIdCollectionType
			AssistIdCollectionType assistIdCollectionType = AssistIdCollectionType.retrievalCollectionType(flex, groupFlag, singleAssistSet);
			flexToAssistCollectionMap.put(flex, assistIdCollectionType);
		}
		
		return flexToAssistCollectionMap;
	}
	
	private String includeNoneFlexGroupFlag(String groupFlag) {
		return new StringBuilder().append(groupFlag).append("|").append("None").toString();
	}
	
	private void includeNoneAddValueZero(Set<Object> values) {
		// Added as a Long, since Long 0 and Integer 0 are not equal inside a HashSet.
		values.add(0L);
	}

	
	/**
	 * 动态核算项配置项
	 * @param floatFlexValInfo
	 * @param includeNoneFlexs
	 * @return
	 */
	private Map<String, AssistIdCollectionType> buildFloatAssistMap(FloatFlexValInfo floatFlexValInfo, List<String> floatFlexs, Set<String> includeNoneFlexs) {
		// Each float dimension gets a collection type under FLOAT_FLEX_FLAG; its values are the
		// ids from the id-to-number map.
		Map<String, AssistIdCollectionType> floatFlexToCollectionMap = new HashMap<String, AssistIdCollectionType>(1024);
				
		Map<String, Map<Object, String>> floatFlexToValueIdToNumberMap = floatFlexValInfo.getFloatFlexToValueIdToNumberMap();
		floatFlexs.stream().forEach(x -> {
			// 动态核算项的值
			Set<Object> vals = new HashSet<Object>(floatFlexToValueIdToNumberMap.get(x).keySet());
			// 包含空值的动态核算项追加0值
			if (CollectionUtils.isNotEmpty(vals) && includeNoneFlexs.contains(x)) {
				includeNoneAddValueZero(vals);
			}
			AssistIdCollectionType assistIdCollectionType = AssistIdCollectionType.retrievalCollectionType(x, FLOAT_FLEX_FLAG, vals);
			floatFlexToCollectionMap.put(x, assistIdCollectionType);
		});
		return floatFlexToCollectionMap;
	}
	
	/**
	 * 组装 核算维度的assistWrap
	 * @param flexToCollectionMap
	 * @return
	 */
	private AssistWrap buildAssistWrap(Map<String, AssistIdCollectionType> flexToCollectionMap) {
		return AssistWrap.retrievalAssistWrapFromCacheOrBuild(flexToCollectionMap);
	}
	
	
	/**
	 * 拼装拆分后的辅助核算维度
	 * @param flexToAssistValNumberMap 辅助核算维度id
	 * @param assistToComAssistValsMap 辅助核算维度值id
	 * @return
	 */
	private AssistWrap combinationComAssistMap(Map<String, String> flexToAssistValNumberMap, Map<String, Set<Long>> assistToComAssistValsMap) {
		// Same assembly as combinationAssistMap but with no empty-value handling, and the result
		// is returned already wrapped.
		if (MapUtils.isEmpty(flexToAssistValNumberMap)) {
			return AssistWrap.retrievalAssistWrapFromCacheOrBuild(new HashMap<String, AssistIdCollectionType>(0));
		}
		
		Map<String, AssistIdCollectionType> assistMap = new HashMap<>(8);
		
		for (Map.Entry<String, Set<Long>> assistEtnry : assistToComAssistValsMap.entrySet()) {
			Set<Object> singleAssistSet = new HashSet<>(8);
			Set<Long> vals = assistEtnry.getValue();
			for (Object object : vals) {
				if (object instanceof Collection) {
					@SuppressWarnings("rawtypes")
					Collection c = (Collection) object;
					singleAssistSet.addAll(c);
				} else {
					singleAssistSet.add(object);
				}
			}
			// Dimensions with no values are skipped, so they are absent from the wrap.
			if (CollectionUtils.isEmpty(singleAssistSet)) {
				continue;
			}

			String flex = assistEtnry.getKey();
			String groupFlag = flexToAssistValNumberMap.get(flex);
			AssistIdCollectionType assistIdCollectionType = AssistIdCollectionType.retrievalCollectionType(flex, groupFlag, singleAssistSet);
			assistMap.put(flex, assistIdCollectionType);
		}
		AssistWrap assistWrap = AssistWrap.retrievalAssistWrapFromCacheOrBuild(assistMap);
		return assistWrap;
	}

	
	
}
