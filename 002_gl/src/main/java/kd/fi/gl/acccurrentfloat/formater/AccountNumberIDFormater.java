/*
 * Turns a formula account string, made of account codes followed by pipe-separated pairs of
 * assist-item code and value code, into a set of account IDs and a map from assist property key to
 * value IDs. All lookups use maps held by AccountNumIDParam. parseAcctAssistList resolves the
 * account part and hands the assist pairs to parseAssistStr, which fills the caller's map and
 * returns the first segment. Empty input is reported in the parameter's error map under the
 * formula key rather than thrown.
 */
package kd.fi.gl.acccurrentfloat.formater;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.gl.util.ReClassUtils;

/**
 * 会计科目编码转ID方法类
 *
 */
public class AccountNumberIDFormater {
	
	/**
	 * 会计科目、自由核算项组合转ID
	 * @param accountListStr 如：6001(科目编码)|001(辅助项编码)|001(辅助值编码)|...
	 * @param numberIDParam 会计科目编码与ID映射信息
	 * @param acctKeyId 会计科目或公式Id
	 * @return 会计科目ID集合与辅助核算值映射
	 */
	public static Tuple<Set<Long>, Map<String, Set<Object>>> parseAcctAssistList(String accountListStr, AccountNumIDParam numberIDParam, String acctKeyId) {
		// 编码对应Id的Map
		Map<String, Long> numberToIdMap = numberIDParam.getAcctNumberToIdsMap();
		// 范围编码对应Id的Map
		Map<String, Set<Long>> rangeNumberToIdsMap = numberIDParam.getAcctRangeKeyToIdsMap();
		// 判断参数是否为空
		if (StringUtils.isEmpty(accountListStr)) {
			// Empty input records the error under acctKeyId and returns an empty ID set and an
			// empty assist map, never null.
			Map<String, String> errorMap = numberIDParam.getErrorInfoMap();
			errorMap.put(acctKeyId, ResManager.loadKDString("公式科目数参数为空。", "AccountNumberIDFormater_0", "fi-gl-mservice"));
			return new Tuple<>(new HashSet<>(), new HashMap<>());
		}
		// 根据"|"分隔
		String[] accountValues = accountListStr.split("\\|");
		// 第一个是会计科目编码
		String acctsStr = accountValues[0];
		// 属于连续编码范围
		boolean isContinueAcct = ReClassUtils.isContinueNumber(acctsStr);
		// 校验是否为空
		if (StringUtils.isEmpty(acctsStr)) {
			// An empty account segment, as in "|001|A", is logged the same way, but processing
			// continues, so the assist pairs are still parsed.
			Map<String, String> errorMap = numberIDParam.getErrorInfoMap();
			errorMap.put(acctKeyId, ResManager.loadKDString("公式科目数参数为空。", "AccountNumberIDFormater_0", "fi-gl-mservice"));
		}
		Map<String, Set<Object>> asstMap = new HashMap<>();
		// 返回的科目Id集合
		Set<Long> acctIds = new HashSet<>();
		// 返回会计科目编码，并填充辅助核算映射
		String accountNumber = parseAssistStr(accountListStr, asstMap, numberIDParam);
		// A continuous range code is resolved as a single key in the range map, using the segment
		// returned by parseAssistStr. A comma list such as "6001,6002" is instead looked up code
		// by code, and codes with no ID are dropped silently.
		if (isContinueAcct) {
			acctIds = rangeNumberToIdsMap.get(accountNumber);
		} else {
			// 多个编码
			String[] accountList = acctsStr.split(",");
			for (String acctNumberStr : accountList) {
				Long acctId = numberToIdMap.get(acctNumberStr);
				if (acctId != null) {
					acctIds.add(acctId);
				}
			}
		}
		return new Tuple<>(acctIds, asstMap);
	}


	/**
	 * 辅助核算字符串转辅助属性Id+辅助属性值Id组合
	 * @param accountStr 科目(辅助核算)字符串
	 */
	@SuppressWarnings("unchecked")
	private static String parseAssistStr(String accountStr, Map<String, Set<Object>> asstMap, AccountNumIDParam numberIDParam) {
		// 给分隔符"|"做个标记，防止存在如：aa||bb的形式
		accountStr = accountStr.replaceAll("\\|", "\\| ");
		// Without the marker, "6001|001|" would split into two elements because split drops
		// trailing empty strings. With it, the string becomes "6001| 001| " and splits into three,
		// so an empty value still counts as a pair. Every segment after the first carries a
		// leading space, hence the trim calls below.
		String[] accountValues = accountStr.split("\\|");
		String accountNumber = "";
		// When pairs are present the length must be odd (the account plus item/value pairs);
		// otherwise an empty string is returned and asstMap is left untouched.
		if (accountValues.length == 1) {
			accountNumber = accountValues[0];
		} else {
			// 格式不对则返回
			if ((accountValues.length - 1) % 2 != 0) {
				return accountNumber;
			}
			accountNumber = accountValues[0];
		}
		// 科目编码为空则返回
		if (StringUtils.isEmpty(accountNumber)) {
			return accountNumber;
		}
		// 辅助项编码转属性ID的Map
		Map<String, String> assistNumberToFlexMap = numberIDParam.getAssistToFlexMap();
		// 辅助值编码转辅助值ID的Map
		Map<String, Set<Object>> valNumberToIdsMap = numberIDParam.getassistValNumberToObjMap();
		// 辅助值范围编码转辅助值ID的Map
		Map<String, Set<Object>> valRangeNumberToIdsMap = numberIDParam.getassistValRangeNumberToObjsMap();
		// 仅当存在辅助项时做处理
		for (int i = 1; i < accountValues.length; i = i + 2) {
			// Example: "6001|001|A,B" gives "6001", " 001" and " A,B". At i=1 the item "001" is
			// mapped to its property key, and the value lookups use the keys "001*A" and "001*B".
			String assistNumber = accountValues[i].trim();
			String flex = assistNumberToFlexMap.get(assistNumber);
			// Items with no property mapping are skipped and leave no entry in asstMap.
			if (StringUtils.isBlank(flex)) {
				continue;
			}
			Set<Object> valIds = new HashSet<>();
			// An empty value leaves an empty set, which is still stored under the property key.
			if (StringUtils.isNotEmpty(accountValues[i + 1].trim())) {
				String valStr = accountValues[i + 1].trim();
				// 辅助项值是否是连续的范围编码
				boolean isContinue = ReClassUtils.isContinueNumber(valStr);
				if (isContinue) {
					// 通过范围Id获取辅助项值ID
					valIds = valRangeNumberToIdsMap.get(assistNumber + "*" + valStr);
				} else {
					String[] valList = valStr.split(",");
					for (String valNumber : valList) {
						if (valNumberToIdsMap.get(assistNumber + "*" + valNumber) != null) {
							valIds.addAll(valNumberToIdsMap.get(assistNumber + "*" + valNumber));
						} else {
							// A value code with no match adds null, so an unresolved code still
							// leaves a non-empty set.
							valIds.add(null);
						}
					}
				}
			}
			asstMap.put(flex, valIds);
		}
		return accountNumber;
	}

	
}
