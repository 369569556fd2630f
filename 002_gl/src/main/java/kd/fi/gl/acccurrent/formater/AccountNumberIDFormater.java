/*
 * Turns the account argument of a formula into account internal IDs, each mapped to the
 * assistant-dimension filter parsed from the same string. parseAcctAssistList splits the text on
 * "|" and reads the first segment as the accounts. It treats that segment as a range when
 * ReClassUtils.isContinueNumber says so, and as a comma list otherwise. parseAssistStr reads the
 * remaining segments as pairs of assistant number and value list. All lookups use maps already
 * filled in AccountNumIDParam, and errors go into its error map under the caller's acctKeyId.
 */
package kd.fi.gl.acccurrent.formater;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.gl.util.ReClassUtils;

/**
 * 
 * <p>
 * 转换公式科目科目数参数账号为内码
 */
public class AccountNumberIDFormater {

	/**
	 * 取数科目多科目格式化
	 */
	public static Map<Long, Map<String, Set<Object>>> parseAcctAssistList(String accountListStr,AccountNumIDParam numberIDParam,String acctKeyId) {
		Map<String, Long> numberToIdMap = numberIDParam.getAcctNumberToIdsMap();//科目编码对应内码
		Map<String, Set<Long>> rangeNumberToIdsMap = numberIDParam.getAcctRangeKeyToIdsMap();
		// Empty input is reported through the error map and an empty result, not an exception.
		if(StringUtils.isEmpty(accountListStr)){
			Map<String, String> errorMap = numberIDParam.getErrorInfoMap();
			errorMap.put(acctKeyId, ResManager.loadKDString("\u516c\u5f0f\u79d1\u76ee\u6570\u53c2\u6570\u4e3a\u7a7a\u3002", "AccountNumberIDFormater_0", "fi-gl-mservice", new Object[0]));
			return new HashMap<>();
		}
		//科目对应辅助项
		String[] accountValues = accountListStr.split("\\|");
		String acctsStr =  accountValues[0];
		boolean isContinueAcct = ReClassUtils.isContinueNumber(acctsStr);
		// An empty first segment (for example "|dept|01") records the same error, but parsing goes
		// on.
		if(StringUtils.isEmpty(acctsStr)){
			Map<String, String> errorMap = numberIDParam.getErrorInfoMap();
			errorMap.put(acctKeyId, ResManager.loadKDString("\u516c\u5f0f\u79d1\u76ee\u6570\u53c2\u6570\u4e3a\u7a7a\u3002", "AccountNumberIDFormater_0", "fi-gl-mservice", new Object[0]));
		}
		Map<Long, Map<String, Set<Object>>> acctIdToAssistMap = new HashMap<>();
		Map<String, Set<Object>> asstMap = new HashMap<>();
		Set<Long> acctIds = new HashSet<>();
		// One asstMap instance is filled here and put under every account ID below, so all
		// accounts in the result share the same dimension filter object.
		String accountNumber = parseAssistStr(accountListStr, asstMap,numberIDParam);
		if(isContinueAcct){
			// The range key is the first segment as parseAssistStr returns it, which is empty when
			// the assistant segments are not in pairs. A range not in the map yields an empty
			// result.
			acctIds = rangeNumberToIdsMap.get(accountNumber);
			if(acctIds == null){
				acctIds = new HashSet<>();
			}
			for (Long id : acctIds) {
				long acctId = id;
				acctIdToAssistMap.put(acctId, asstMap);
			}
		}else{
			// For a list such as "1001,1002", each number is looked up on its own, and numbers
			// missing from the map are skipped silently.
			String[] accountList = acctsStr.split(",");
			for(String acctNumberStr : accountList){
				Long acctId = numberToIdMap.get(acctNumberStr);
				if(acctId != null){
					acctIds.add(acctId);
					acctIdToAssistMap.put(acctId, asstMap);
				}
			}
		}
		return acctIdToAssistMap;
	}
	
	/**
	 * 解析科目编码和辅助项信息，单个成员
	 */
	private static String parseAssistStr(String accountStr,Map<String, Set<Object>> asstMap,AccountNumIDParam numberIDParam){
		// Adding a space after each pipe stops split from dropping trailing empty segments. For
		// example, "1001|dept|" becomes "1001| dept| ", which gives three elements instead of two,
		// and trim removes the spaces later.
		accountStr = accountStr.replaceAll("\\|", "\\| ");
		//科目对应辅助项
		String[] accountValues = accountStr.split("\\|");
		String accountNumber = "";
		if (accountValues.length == 1) {
			accountNumber = accountValues[0];
		}else if((accountValues.length-1) % 2 != 0){
			return accountNumber;
		}else{
			accountNumber = accountValues[0];
		}
		if(StringUtils.isEmpty(accountNumber)){
			return  accountNumber;
		}
		//辅助项转换
		Map<String, String> assistNumberToFlexMap = numberIDParam.getAssistToFlexMap();//辅助项编码对应维度
		Map<String, Object> valNumberToIdsMap = numberIDParam.getassistValNumberToObjMap();//辅助项value编码对应内码
		Map<String, Set<Object>> valRangeNumberToIdsMap = numberIDParam.getassistValRangeNumberToObjsMap();
		// Index i holds the assistant number and i+1 holds its values, so the loop steps by two.
		for(int i = 1; i < accountValues.length; i = i+2){
			String assistNumber = accountValues[i].trim();
			String flex = assistNumberToFlexMap.get(assistNumber);
			// Assistant numbers with no dimension in the map are ignored.
			if(!StringUtils.isBlank(flex)){
				Set<Object> valIds = new HashSet<>();
				// An empty value list maps the dimension to an empty set.
				if(StringUtils.isNotEmpty(accountValues[i+1].trim())){
					String valStr = accountValues[i+1].trim();
					boolean isContinue = ReClassUtils.isContinueNumber(valStr);
					if(isContinue){
						// Both range and single values are looked up under the key assistNumber +
						// "*" + value.
						valIds = valRangeNumberToIdsMap.get(assistNumber+"*"+valStr);
					}else{
						String[] valList = valStr.split(",");
						for(String valNumber : valList){
							valIds.add(valNumberToIdsMap.get(assistNumber+"*"+valNumber));
						}
					}
				}
				// If two pairs resolve to the same dimension, the later pair overwrites the
				// earlier one.
				asstMap.put(flex, valIds);
			}
		}
		return accountNumber;
	}
}
