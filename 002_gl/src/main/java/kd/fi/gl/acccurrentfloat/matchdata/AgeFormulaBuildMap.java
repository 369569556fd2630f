/*
 * Computes aged balance totals for a list of formulas from a balance DataSet. The constructor
 * parses each formula's accounts, flex columns, fixed and float assist values and common assist
 * ids. It also indexes formulas by leaf account and currency. getResultMap sorts rows by account,
 * currency and flex columns, then folds each run of rows with equal dimensions into one
 * AgeDimensionGroup. For each finished group it keeps the formulas that match on account and
 * currency, flex values and common assists, and adds date-range sums to them. The formula objects
 * hold the shared state: setters here fill them, add accumulates into them, and getFormulaAmount
 * reads the totals back.
 */
package kd.fi.gl.acccurrentfloat.matchdata;

import com.google.common.collect.Range;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.gl.acccurrentfloat.constant.AcccurrentFormula;
import kd.fi.gl.acccurrentfloat.formater.AccountNumIDParam;
import kd.fi.gl.acccurrentfloat.formater.AccountNumberIDFormater;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.util.DataSetHelper;

public class AgeFormulaBuildMap {

	private static final Log log = LogFactory.getLog(AgeFormulaBuildMap.class);
	
	/**
	 * Supplies leaf accounts, the assist-to-flex mapping, float flex values and the assist id
	 * tables used while indexing formulas.
	 */
	private AccountNumIDParam numIDParam;
	
	private final static String BASECURRENCY = "basecurrency";
	
	private Map<String,Long> currencyNumberToIdsMap;
	
	private List<AcccurrentFormula> formulas;
	
	/**
	 * Distinct float and fixed flex columns of all formulas; they form the sort key after account
	 * and currency and are the keys of each row's flex-value map.
	 */
	private List<String> flexIndexs = new ArrayList<String>(8);
	
	/**
	 * Flex columns that are float in at least one formula; only these get a value-to-numbers
	 * lookup in floatFlexToValToNumbersMap.
	 */
	private Set<String> floatFlexSet = new HashSet<String>(8);
	
	//<F001,<objval,<'S001'>>>
	private Map<String, Map<Object, Set<String>>> floatFlexToValToNumbersMap = new HashMap<String, Map<Object, Set<String>>>(8);
	
	// 科目+币别 -> 涉及的公式
	Map<AcctCurrencyKey, Set<AcccurrentFormula>> accountCurrencyMap = new HashMap<AcctCurrencyKey, Set<AcccurrentFormula>>(1024);
	
	private static final String ACCTAGELOG = "ACCTAGE AgeFormulaBuildMap WATCH LOG: ";
	
	public AgeFormulaBuildMap(Map<String,Long> currencyNumberToIdsMap, 
			List<AcccurrentFormula> formulas, 
			AccountNumIDParam numIDParam) {
		this.numIDParam = numIDParam;
		this.formulas = formulas;
		this.currencyNumberToIdsMap = currencyNumberToIdsMap;
		// Runs here because getResultMap relies on flexIndexs, floatFlexSet, accountCurrencyMap
		// and the parsed formula settings already being filled.
		initFlexAccountCurrencyParam();
	}
	
	/**
	 * 对数据集进行排序
	 * 排序完成后统一遍历全合并
	 * 每条数据依次进行迭代匹配, 匹配完成直接统计到可统计的结构中
	 * @param records
	 * @return
	 */
	public Map<String,Map<String,Object>> getResultMap(DataSet records) {
		
		PerformanceWatch watch_Parse = new PerformanceWatch(AgeFormulaBuildMap.class,"getResultMap", true);
		
		watch_Parse.start(ACCTAGELOG+"getResultMap start");
		
		// Sorting makes rows of one account, currency and flex combination adjacent, so one pass
		// can group them; the comassist columns are compared when grouping but are not part of the
		// sort key.
		List<String> orderList = getOrderByList();
		//order by accountid,currencyfor,F1,F2,......,Fn
		records = records.orderBy(orderList.toArray(new String[orderList.size()]));
		
		//判断是否需要基本币和单一币别的结果集
		boolean isBaseCurrency = false;
		boolean isSingeCurrency = false;
		boolean isIncludeBizDateField = false;
		boolean isIncludeExpireDateField = false;
		// One pass over the formulas decides which date fields to accumulate and which currency
		// keys to look up; a formula with a blank or basecurrency number sets isBaseCurrency, and
		// any other number sets isSingeCurrency.
		for (AcccurrentFormula formula : this.formulas) {
			if (!isIncludeExpireDateField && formula.isCaculatebyExpireDate()) {
				// 以到期日计算年龄
				isIncludeExpireDateField = true;
			}
			if (!isIncludeBizDateField && !formula.isCaculatebyExpireDate()) {
				// 以业务日期计算年龄
				isIncludeBizDateField = true;
			}
			String currencyNumber = formula.getCurrencyNumber();
			boolean formulaIsBaseCurrency = StringUtils.isBlank(currencyNumber) || BASECURRENCY.equals(currencyNumber);
			if (!isBaseCurrency && formulaIsBaseCurrency) {
				isBaseCurrency = true;
			}
			if (!isSingeCurrency && !formulaIsBaseCurrency) {
				isSingeCurrency = true;
			}
		}
		
		watch_Parse.stop();
		
		watch_Parse.start(ACCTAGELOG+"FlexToValMatch");
		
		IFlexToValMatch flexToValMatch;
		
		// A boolean bill parameter chooses the matcher implementation; both are used only through
		// matchFlexValFormula.
		if (BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.acctage.float.small.memory", false)) {
			 flexToValMatch = new SmallMemoryFlexToValMatch(numIDParam.getFloatFlexValsMap(), this.formulas);
		} else {
			 flexToValMatch = new FlexToValMatch(numIDParam.getFloatFlexValsMap(), this.formulas);
		}
		watch_Parse.stop();
		
		watch_Parse.start(ACCTAGELOG+"records match formula");
		//遍历数据集全合并并统计值
		AgeDimensionGroup lastGroup = null;
		// comassist开头的核算维度核算项名称
		Set<String> comAssistFieldSet = DataSetHelper.getDataSetCols(records).stream()
				.filter(field -> field.startsWith("comassist")).collect(Collectors.toSet());
		// A group is flushed to dealRecordRow only when a row's account, currency, flex values or
		// comassist values differ from the current group; equal rows just add their amounts to it.
		for (Row row : records) {
			long accountId = row.getLong("accountid");
			long currencyId = row.getLong("currencyfor");
			Map<String, Object> curRowFlexToValMap = new HashMap<>(8);
			for (String flex : flexIndexs) {
				curRowFlexToValMap.put(flex, row.get(flex));
			}
			// 辅助核算项值
			Map<String, Long> curRowComAssistMap = getCurRowComAssist(row, comAssistFieldSet);
			// Local and foreign balances travel together; dealRecordRow later picks one of them
			// per formula through isLocalCurrency.
			AgeAmountVO amountVO = new AgeAmountVO(row.getBigDecimal("amountbal"), row.getBigDecimal("amountbalfor"));
			if (null == lastGroup || !lastGroup.isDimensionEquals(accountId, currencyId,
					curRowFlexToValMap, curRowComAssistMap)) {

				if (null != lastGroup) {
					dealRecordRow(isBaseCurrency, isSingeCurrency, flexToValMatch, lastGroup);
				}
				
				lastGroup = new AgeDimensionGroup(curRowFlexToValMap, accountId, currencyId, curRowComAssistMap);
				
				// Only the date fields some formula needs are filled; when every formula ages by
				// expire date, bizDate is never read.
				if (isIncludeBizDateField) {
					lastGroup.putBizDateAmount(row.getDate("bizDate"), amountVO);
				}
				if (isIncludeExpireDateField) {
					lastGroup.putExpireDateAmount(row.getDate("expiredate"), amountVO);
				}
				
			} else {
				if (isIncludeBizDateField) {
					lastGroup.putBizDateAmount(row.getDate("bizDate"), amountVO);
				}
				if (isIncludeExpireDateField) {
					lastGroup.putExpireDateAmount(row.getDate("expiredate"), amountVO);
				}
			}
		}
		// The last group has no following row to trigger its flush, so it is processed after the
		// loop; an empty DataSet leaves every formula total untouched.
		if (lastGroup != null) {
			dealRecordRow(isBaseCurrency, isSingeCurrency, flexToValMatch, lastGroup);
		}
		watch_Parse.stop();
		
		watch_Parse.start(ACCTAGELOG+"getFormulaAmount");
		
		Map<String,Map<String,Object>> resultMap = getFormulaAmount();
		
		watch_Parse.stop();
		
		log.info(watch_Parse.show());
		
		return resultMap;
	}
	
	
	/**
	 * Finds the formulas a finished group satisfies and adds the group's aged amount to each of
	 * them. The match starts from the formulas of the leaf account under the base-currency key,
	 * the group's currency key, or both. It then keeps only those that also pass the flex-value
	 * match and the common-assist match.
	 */
	private void dealRecordRow(boolean isBaseCurrency, boolean isSingeCurrency,
			IFlexToValMatch flexToValMatch, AgeDimensionGroup group) {
		long lastAccountId = group.getAccountId();
		long lastCurrencyId = group.getCurrencyId();
		Set<AcccurrentFormula> acctCurrencyMatchFormulas = new HashSet<AcccurrentFormula>(8);
		//先看币别
		if (isBaseCurrency) {
			// A null currency is the key that initCurrency gives to formulas with a blank or
			// basecurrency number.
			AcctCurrencyKey acctBaseCurrencyKey = new AcctCurrencyKey(lastAccountId, null);
			Set<AcccurrentFormula> acctBaseCurrencyFormulas = this.accountCurrencyMap.get(acctBaseCurrencyKey);
			if (acctBaseCurrencyFormulas != null) {
				acctCurrencyMatchFormulas.addAll(acctBaseCurrencyFormulas);
			}
		}
		if (isSingeCurrency) {
			AcctCurrencyKey acctCurrencyKey = new AcctCurrencyKey(lastAccountId, lastCurrencyId);
			Set<AcccurrentFormula> acctCurrencyFormulas = this.accountCurrencyMap.get(acctCurrencyKey);
			if (acctCurrencyFormulas != null) {
				acctCurrencyMatchFormulas.addAll(acctCurrencyFormulas);
			}
		}
		//matchFormula = acctCurrencyFormlas ∩ floatFormulas ∩ comAssistFormulas ∩ nonFloatFormulas
		
		//第一个集合acctCurrencyFormlas
		
		//第二个集合floatFormulas ∩ nonFloatFormulas
		Set<AcccurrentFormula> flexValMatchFormulas = flexToValMatch.matchFlexValFormula(group.getFlexToValMap());
		//求acctCurrencyFormlas ∩ (floatFormulas ∩ nonFloatFormulas)
		acctCurrencyMatchFormulas.retainAll(flexValMatchFormulas);
		
		//第三个集合comAssistMatchFormulaSet
		Set<AcccurrentFormula> comAssistMatchFormulaSet = getComAssistMatchFormula(acctCurrencyMatchFormulas,
				group.getComAssistMap());
		//求acctCurrencyFormlas ∩ (floatFormulas ∩ nonFloatFormulas) ∩ comAssistMatchFormulaSet
		acctCurrencyMatchFormulas.retainAll(comAssistMatchFormulaSet);
		Set<AcccurrentFormula> matchFormulas = acctCurrencyMatchFormulas;
		
		// A group that no formula matches adds nothing.
		if (matchFormulas.isEmpty()) return;
		
		Map<String, Set<String>> curRowFlexToNumberMap = new HashMap<String, Set<String>>(4);
		// For each float flex, the member numbers whose value sets contain this group's value are
		// looked up; the entry is null when no number holds that value.
		for(String floatFlex : floatFlexSet) {
			// 根据当前值匹配上的浮动项编码
			Object objVal = group.getFlexToValMap().get(floatFlex);
			Set<String> numbers = this.floatFlexToValToNumbersMap.get(floatFlex).get(objVal);
			curRowFlexToNumberMap.put(floatFlex, numbers);
		}
		
		//对matchFormulas遍历求和
		for (AcccurrentFormula formula : matchFormulas) {
			Range<Date> ageRange = formula.getAgeRange();
			// Formulas without an age range are skipped and keep their current total.
			if (ageRange == null) continue;
			
			AgeAmountVO sumAmountVO;
			// The formula's date basis picks which accumulated date map is summed between the
			// lower and upper endpoints of its range.
			if (formula.isCaculatebyExpireDate()) {
				sumAmountVO = group.sumUpExpireDateRange(ageRange.lowerEndpoint(), ageRange.upperEndpoint());
			} else {
				sumAmountVO = group.sumUpBizDateRange(ageRange.lowerEndpoint(), ageRange.upperEndpoint());
			}
			// isLocalCurrency selects amountbal, otherwise amountbalfor; the float flex numbers
			// are passed along with the amount.
			formula.add(formula.isLocalCurrency() ? sumAmountVO.getAmountBal() : sumAmountVO.getAmountBalFor(), curRowFlexToNumberMap);
		}
	}

	/**
	 * 设置排序列表, 按科目,币别,核算项排序
	 * @return
	 */
	private List<String> getOrderByList() {
		// Account and currency come first so grouping on them is contiguous; flex columns follow
		// in flexIndexs order.
		List<String> orderBy = new ArrayList<String>(8);
		orderBy.add("accountid");
		orderBy.add("currencyfor");
		orderBy.addAll(flexIndexs);
		return orderBy;
	}
	
	/**
	 * Builds one entry per formula keyed by getKey(). v holds the total with success true, or,
	 * when an error message was set, v is null, success is false and failmsg carries the message.
	 * A formula with no assigned accounts gets such a message. Formulas that share a key overwrite
	 * each other.
	 */
	private Map<String,Map<String,Object>> getFormulaAmount() {
		Map<String,Map<String,Object>> resultMap = new HashMap<String,Map<String,Object>>(1024);
		for (AcccurrentFormula formula : formulas) {
			Map<String,Object> acctValueMap = new HashMap<String,Object>(8);
			if (StringUtils.isBlank(formula.getErrorMsg())) {
				acctValueMap.put("v",formula.getFormulaAmount());
				acctValueMap.put("success", true);
				acctValueMap.put("failmsg", null);
			}else {
				//公式有错误信息时返回失败
				acctValueMap.put("v", null);
				acctValueMap.put("success", false);
				acctValueMap.put("failmsg", formula.getErrorMsg());
			}
			resultMap.put(formula.getKey(), acctValueMap);
		}
		return resultMap;
	}
	
	private void initAccountCurrencyParam(AcccurrentFormula formula) {
		// A null currency id makes this the base-currency key that dealRecordRow looks up.
		Long currencyId = initCurrency(formula);
		Set<Long> allLeafAcctIds = getAllLeafAccountIds(formula);
		
		// Each leaf account under the formula's accounts gets its own key, so a data row's
		// accountid can be looked up directly.
		for (long accountId : allLeafAcctIds) {
			AcctCurrencyKey acctCurrencyKey = new AcctCurrencyKey(accountId, currencyId);
			Set<AcccurrentFormula> formulaSet = accountCurrencyMap.computeIfAbsent(acctCurrencyKey, x -> new HashSet<AcccurrentFormula>(8));
			formulaSet.add(formula); 
		}
		
	}

	private Set<Long> getAllLeafAccountIds(AcccurrentFormula formula) {
		Set<Long> allLeafAcctIds = new HashSet<Long>(64);
		Set<Long> accountIds = formula.getAccountIds();
		for (long accountId : accountIds) {
			allLeafAcctIds.addAll(numIDParam.getAllLeafAccounts(accountId));
		}
		return allLeafAcctIds;
	}

	/**
	 * Returns null for a basecurrency or empty number, otherwise the mapped id, or 0L when
	 * currencyNumberToIdsMap has no entry for the number.
	 */
	private Long initCurrency(AcccurrentFormula formula) {
		String currencyNum = formula.getCurrencyNumber();
		Long currencyId = null;
		if (!BASECURRENCY.equals(currencyNum) && !StringUtils.isEmpty(currencyNum)) {
			currencyId = currencyNumberToIdsMap.get(currencyNum) == null ? 0L : currencyNumberToIdsMap.get(currencyNum);
		}
		return currencyId;
	}

	private void initFlexAccountCurrencyParam() {
		
		Set<String> formulaFlexs = new HashSet<String>(8);
		
		// A formula whose parsed account set is empty gets an error message and is skipped, so it
		// is never indexed and getFormulaAmount reports it as failed.
		for (AcccurrentFormula formula : formulas) {
			Tuple<Set<Long>, Map<String, Set<Object>>> acctToAssistTuple = AccountNumberIDFormater.parseAcctAssistList(formula.getAcctAssistListStr(), this.numIDParam, formula.getKey());
			
			if (acctToAssistTuple.item1.isEmpty()) {
				formula.setErrorMsg(String.format(ResManager.loadKDString("公式的科目没有分配权限。",
						"BCMBalanceParamParseUtils_7", "fi-gl-mservice", new Object[0])));
				continue;
			}
			formula.setAccountIds(acctToAssistTuple.item1);
			
			List<String> floatFlexList = new ArrayList<String>(8), nonFloatFlexList;
			//floatFlexs add items
			List<String> floatAssistNumberList = formula.getFloatAssistNumbers();
			Map<String, String> assistToFlexMap = this.numIDParam.getAssistToFlexMap();
			for (String floatAssistNumber : floatAssistNumberList) {
				String flex = assistToFlexMap.get(floatAssistNumber);
				floatFlexList.add(flex);
			}
			formula.setFloatFlexList(floatFlexList);
			
			floatFlexSet.addAll(floatFlexList);
			nonFloatFlexList = new ArrayList<String>(8);
			
			//nonFloatFlexs add items
			List<String> nonFloatAssistNumberList = formula.getNonFloatAssistNumbers();
			for (String nonFloatAssistNumber : nonFloatAssistNumberList) {
				String flex = assistToFlexMap.get(nonFloatAssistNumber);
				nonFloatFlexList.add(flex);
			}
			
			//筛选出固定核算项的flex->valIds
			Map<String,Set<Object>> nonFloatMap = acctToAssistTuple.item2.entrySet().stream().filter(
					x -> nonFloatFlexList.contains(x.getKey())
					).collect(Collectors.toMap(x -> x.getKey(), x -> x.getValue()));
			
			// Only fixed flexes keep their parsed value sets; an empty set means FlexToValMatch
			// accepts every value of that flex.
			formula.setNonFloatAssgrpMap(nonFloatMap);
			
			// Resolves the formula's common assist numbers to value ids so they can be compared
			// with the row comassist columns.
			Map<String, Set<Long>> comAssistToValIdMap = getComAssistValueIdByFormula(formula.getComAssistMap());
			formula.setComAssistToValIdMap(comAssistToValIdMap);
			
			//初始化公式中的科目币别
			initAccountCurrencyParam(formula);
			
			formulaFlexs.addAll(floatFlexList);
			formulaFlexs.addAll(nonFloatFlexList);
		}
		// Each flex appears once because it comes from a set; its position follows the set's
		// iteration order.
		flexIndexs.addAll(formulaFlexs);
		// 缓存浮动核算项的值->number映射
		initFloatFlexToValToNumbersMap();
	}
	
	/**
	 * 解析给定资料的公式详情中的浮动核算项设置, 缓存其中涉及到的核算项和核算值的值->number映射信息
	 */
	private void initFloatFlexToValToNumbersMap() {
		Map<String, Map<String, Set<Object>>> floatFlexValsMap = this.numIDParam.getFloatFlexValsMap();
		for (String floatFlex : floatFlexSet) {
			Map<String, Set<Object>> numberToObjsMap = floatFlexValsMap.get(floatFlex);
			Map<Object, Set<String>> objToNumbersMap = new HashMap<Object, Set<String>>(1024);
			for (Entry<String, Set<Object>> entry : numberToObjsMap.entrySet()) {
				Set<Object> objs = entry.getValue();
				String number = entry.getKey();
				for(Object obj : objs) {
					Set<String> numbers = objToNumbersMap.computeIfAbsent(obj, x -> new HashSet<String>(4));
					numbers.add(number);
				}
			}
			this.floatFlexToValToNumbersMap.put(floatFlex, objToNumbersMap);
		}
	}

	/**
	 * 获取当前数据中辅助核算项
	 * @param row
	 * @param comAssistFieldSet 辅助核算项字段列表
	 * @return 辅助核算项和值的Map
	 */
	private Map<String,Long> getCurRowComAssist(Row row, Set<String> comAssistFieldSet) {
		Map<String,Long> curRowComAssistMap = new HashMap<>(8);
		// Every comassist column becomes an entry, so grouping and matching see all of them,
		// including null values.
		for(String comAssistField : comAssistFieldSet) {
			curRowComAssistMap.put(comAssistField, row.getLong(comAssistField));
		}
		return curRowComAssistMap;
	}

	/**
	 * 获取该行数据对应的辅助核算项公式
	 * @param checkFormulaSet acctCurrencyMatchFormlas ∩ floatFormulas ∩ nonFloatFormulas后的公式
	 * @param rowComAssistMap 该行数据辅助核算项和值的map
	 * @return
	 */
	private Set<AcccurrentFormula> getComAssistMatchFormula(Set<AcccurrentFormula> checkFormulaSet,
			Map<String, Long> rowComAssistMap) {
		// A formula passes when, for each common assist it constrains, the row has that column and
		// the value is among the formula's ids; assists found only in the row are ignored, and a
		// formula with no constraints always passes.
		Set<AcccurrentFormula> comAssistMatchFormulaSet = new HashSet<>(8);
		for (AcccurrentFormula acctCurrencyMatchFormula : checkFormulaSet) {
			boolean isMatch = true;
			for (Entry<String, Set<Long>> comAssistValIdEntry : acctCurrencyMatchFormula.getComAssistToValIdMap()
					.entrySet()) {
				String comAssistKey = comAssistValIdEntry.getKey();
				if (!rowComAssistMap.containsKey(comAssistKey)
						|| !comAssistValIdEntry.getValue().contains(rowComAssistMap.get(comAssistKey))) {
					// 公式中有该辅助核算项，但是数据中不包含该辅助核算项，产生偏差
					// 数据中有该辅助核算项，但是公式中不包含该辅助核算项，忽略
					isMatch = false;
					break;
				}
			}
			if (isMatch) {
				comAssistMatchFormulaSet.add(acctCurrencyMatchFormula);
			}
		}
		return comAssistMatchFormulaSet;
	}

	/**
	 * 解析公式中的辅助核算项，知道公式中辅助核算项number对应的ID集合
	 * @param comAssistMap 公式中的辅助核算项String为id值set为number值
	 * @return
	 */
	private Map<String, Set<Long>> getComAssistValueIdByFormula(Map<String, Set<String>> comAssistMap) {
		// Assists with an empty number set are skipped, so they impose no constraint. A range
		// number, as AcctUtil.isRangeValueNumber judges it, is looked up in the range table
		// without its first and last character; other numbers go to the value table. A number that
		// resolves to nothing adds 0L, so the assist stays constrained instead of becoming open.
		Map<String, Set<Long>> comAssistValNumToIdMap = new HashMap<>(8);
		Table<String, String, Set<Long>> comAssistToValueIdTable = this.numIDParam.getComAssistToValueIdTable();
		Table<String, String, Set<Long>> comAssistToValRangeIdTable = this.numIDParam.getComAssistToValRangeIdTable();
		for (Entry<String, Set<String>> comAssistEntry : comAssistMap.entrySet()) {
			String comAssistKey = comAssistEntry.getKey();
			Set<String> comAssistValSet = comAssistEntry.getValue();
			if (comAssistValSet.isEmpty()) {
				continue;
			}
			Set<Long> allComAssistIdSet = comAssistValNumToIdMap.computeIfAbsent(comAssistKey, k -> new HashSet<>(8));
			for (String comAssistValNum : comAssistValSet) {
				// 公式中辅助核算项的编码
				if (AcctUtil.isRangeValueNumber(comAssistValNum)) {
					// 范围
					Set<Long> comAssistIdSet = comAssistToValRangeIdTable.get(comAssistKey,
							comAssistValNum.substring(1, comAssistValNum.length() - 1));
					// 找到对应的辅助核算项下的其范围对应的辅助核算项值
					if (CollectionUtils.isNotEmpty(comAssistIdSet)) {
						allComAssistIdSet.addAll(comAssistIdSet);
					} else {
						allComAssistIdSet.add(0L);
					}
					continue;

				} else if (!comAssistValSet.isEmpty()) {
					// 单个值
					Set<Long> comAssistIdSet = comAssistToValueIdTable.get(comAssistKey, comAssistValNum);
					// 找到对应的辅助核算项下的其编码对应的辅助核算项值
					if (CollectionUtils.isNotEmpty(comAssistIdSet)) {
						allComAssistIdSet.addAll(comAssistIdSet);
					} else {
						allComAssistIdSet.add(0L);
					}
				} else {
					comAssistValNumToIdMap.remove(comAssistKey);
					break;
				}
			}
		}

		return comAssistValNumToIdMap;
	}

}
