/*
 * Accumulates balance-table rows into signed amounts for one formula term, grouped by the values
 * of the floating dimensions. A caller builds one instance per term, feeds rows through
 * addRowAmount, calls calculateFormulaAmountAndClearMap, then reads getAmountResult. Ordinary
 * fetch types add each row straight into a total per floating wrapper. Reclassification fetch
 * types first total per floating wrapper and AcctFloatReClassAmountKey, and reClassSum later
 * collapses those totals by sign. The last step swaps value ids for codes joined with '|' and
 * applies the formula direction where the fetch type carries one.
 */
package kd.fi.gl.acctv2.business.acctfloat.batchprocess;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.acct.param.BCMBalanceIndexParam;
import kd.fi.gl.acctv2.dto.AssistWrap;
import kd.fi.gl.acctv2.service.impl.AcctReClassServiceResult;

import org.apache.commons.collections.MapUtils;

public class FormulaAmount {

	/**
	 * 公式系数 取数类型
	 */
	private String fetchType;

	/**
	 * 取数类型对应的余额试算中的列索引
	 */
	private Object[] balFieldIndex;

	/**
	 * 公式方向
	 */
	private String formulaDc;

	/**
	 * 取数类型是否含有方向
	 */
	private boolean isBalDc;

	/**
	 * Set only when the fetch type has no column index; once set it stops all accumulation and
	 * getAmountResult returns it instead of the amounts.
	 */
	private String errorMsg;

	/**
	 * 是否重分类取数类型
	 */
	private boolean isReclass;

	/**
	 * 是否叶子科目合计
	 */
	private boolean isLeafAcctSum;

	/**
	 * 是否借方
	 */
	private boolean isJBal;

	/**
	 * 是否是对冲科目标识 false=普通模式，true=对冲科目
	 */
	private boolean contraAccount = false;

	/**
	 * 试算结果 Map<浮动字段组合（浮动字段|分隔）, 公式取数结果（已根据取数类型、公式方向处理正负）>
	 */
	private Map<String, BigDecimal> floatStrToAmountResultMap = new HashMap<>(64);


	/**
	 * Working totals per floating wrapper, filled directly on the ordinary path or by reClassSum
	 * on the reclassification path, and emptied by clearMap.
	 */
	private Map<AssistWrap, BigDecimal> floatAssitWrapToAmountMap = new HashMap<>(64);

	/**
	 * 重分类处理
	 */
	private Map<AssistWrap, Map<AcctFloatReClassAmountKey, BigDecimal>> floatToReclassKeyToAmountMap = new HashMap<>(64);
	/**
	 * 核算维度
	 */
	private Set<String> allFlexs;

	/**
	 * 核算维度中的浮动维度
	 */
	private List<String> floatFlexs;

	/**
	 * 公共核算维度 Map<公共核算维度, Set<id>>
	 */
	private Map<String, Set<Long>> comAssistToIdMap;

	/**
	 * Fixed at construction; it is not recomputed when clearMap empties comAssistToIdMap.
	 */
	private boolean hasComAssist;
	/**
	 * 重分类的科目样式
	 */
	private Map<Long, AcctReClassServiceResult.AcctReClassStyle> reClassLeafAccountToStyleMap;


	public FormulaAmount(String fetchType, String formulaDc, int acctReClass, Set<String> allFlexs, List<String> floatFlexs
			, Map<Long, AcctReClassServiceResult.AcctReClassStyle> reClassLeafAccountToStyleMap, boolean isBaseCurrency,
						 boolean contraAccount,  Map<String, Set<Long>> comAssistToIdMap) {
		this.fetchType = fetchType;
		this.formulaDc = formulaDc;
		this.allFlexs = allFlexs;
		this.floatFlexs = floatFlexs;
		this.comAssistToIdMap = comAssistToIdMap;
		this.hasComAssist = Objects.nonNull(comAssistToIdMap)&& !comAssistToIdMap.isEmpty();

		this.isReclass = BCMBalanceIndexParam.getFetchTypeReclass().contains(fetchType);
		// The style map and the two flags are only set for reclassification fetch types; otherwise
		// the style map stays null, which keeps calculateFormulaAmountAndClearMap from calling
		// reClassSum.
		if (this.isReclass){
			this.reClassLeafAccountToStyleMap = reClassLeafAccountToStyleMap;
			this.isLeafAcctSum = acctReClass == 4 || acctReClass == 5;
			// isJBal is false only for fetch types listed by getFetchTypeD; reClassSum then keeps
			// negative totals instead of positive ones.
			this.isJBal = !BCMBalanceIndexParam.getFetchTypeD().contains(fetchType);
		}
		setBalFieldIndex(isBaseCurrency);
		isBalDc();

		this.contraAccount = contraAccount;
	}

	private void isBalDc(){
		this.isBalDc = BCMBalanceIndexParam.getFetchType_y().contains(fetchType);
	}

	public String getFetchType() {
		return fetchType;
	}

	public void setFetchType(String fetchType) {
		this.fetchType = fetchType;
	}

	public Map<String, Set<Long>> getComAssistToIdMap() {
		return comAssistToIdMap;
	}

	public void setAllFlexs(Set<String> allFlexs) {
		this.allFlexs = allFlexs;
	}

	/**
	 * 设置取数类型对应的余额试算中的列索引
	 *
	 * @param isBaseCurrency 是否基础币取数
	 */
	private void setBalFieldIndex(boolean isBaseCurrency) {
		this.balFieldIndex = BCMBalanceIndexParam.getFetchTypeIndex(fetchType, isBaseCurrency);
		// A null index means the fetch type is unknown; the message set here makes every later
		// addRowAmount call a no-op.
		if (this.balFieldIndex == null) {
			// 取数类型%s无效。
			this.errorMsg = ResManager.loadKDString("取数类型“%s”无效。", "FormulaAmount_0", "fi-gl-mservice",
					this.fetchType);
		}
	}

	/**
	 * 计算（本条数据流程）
	 *
	 * @param rowData 余额表一行数据
	 */
	public void addRowAmount(Row rowData) {
		if (this.errorMsg != null) {
			// 一个公式下一有取数类型问题，则本公式下所有数据都不再计算
			return;
		}

		// 根据取数类型取数
		BigDecimal amtRow = BCMBalanceIndexParam.rowCountByFetchType(rowData, this.balFieldIndex);
		if (!isReclass){
			// 普通取数，按浮动维度汇总
			AssistWrap assistWrap = getAssistWrapByRowAndFlexs(rowData, this.floatFlexs);
			// computeIfAbsent seeds zero for a new wrapper; e.g. rows of 100 and -40 with the same
			// floating values leave 60.
			BigDecimal floatAmount = floatAssitWrapToAmountMap.computeIfAbsent(assistWrap, x -> new BigDecimal("0"));
			floatAmount = floatAmount.add(amtRow);
			floatAssitWrapToAmountMap.put(assistWrap, floatAmount);
		}else {
			// 重分类取数逻辑
			reClassAmount(rowData, amtRow);
		}

	}

	/**
	 * 重分类金额处理逻辑
	 *
	 * @param rowData
	 * @param amountRow
	 */
	private void reClassAmount(Row rowData, BigDecimal amountRow) {

		// 重分类科目
		long reClassAccountId = rowData.getLong("account");
		// 重分类科目样式
		AcctReClassServiceResult.AcctReClassStyle assistStyle = reClassLeafAccountToStyleMap.get(reClassAccountId);
		// 浮动字段数据 Map<字段编码,编码值>
		AssistWrap floatAssistWrap = getAssistWrapByRowAndFlexs(rowData, this.floatFlexs);

		// The inner map is created even when the style matches no branch below, so that
		// combination still reaches reClassSum and totals zero. Every account arriving here must
		// be in reClassLeafAccountToStyleMap, since its style is used without a null check.
		Map<AcctFloatReClassAmountKey, BigDecimal> reClassKeyToAmountMap = floatToReclassKeyToAmountMap.computeIfAbsent(floatAssistWrap, x -> new HashMap<>(64));
		// For contra accounts, style one groups by account id, while styles two and three group by
		// assist values with account id 0, so different accounts merge.
		if (contraAccount) {
			// 对冲科目取数
			// 1科目样式不需要加科目ID
			if (assistStyle.getStyle() == AcctReClassServiceResult.AcctReClassStyle.ONE.getStyle()) {
				// 样式一
				dealLeafAcctToAmt(reClassAccountId, rowData, amountRow, reClassKeyToAmountMap);
			} else {
				// 样式二、三
				// 核算项均不需要加科目
				dealAssgrpToAmt(false, assistStyle, rowData, amountRow, reClassKeyToAmountMap);
			}
			return;

		}
		// 科目样式获取方式
		// 1、样式一只扣除科目，按科目汇总
		if (assistStyle.getStyle() == AcctReClassServiceResult.AcctReClassStyle.ONE.getStyle()){
			dealLeafAcctToAmt(reClassAccountId, rowData, amountRow, reClassKeyToAmountMap);
		}else if (assistStyle.getStyle()== AcctReClassServiceResult.AcctReClassStyle.TWO.getStyle()){
			//重分类源科目(本科目或子孙科目) 核算协同设置
			if (isLeafAcctSum){
				// For style two, an acctReClass of 4 or 5 groups by account only; other values
				// group by account plus every accounting dimension.
				dealLeafAcctToAmt(reClassAccountId, rowData, amountRow, reClassKeyToAmountMap);
			}else {
				// 重分类核算项协同
				dealAssgrpToAmt(true, assistStyle, rowData, amountRow, reClassKeyToAmountMap);
			}
		}else if (assistStyle.getStyle() == AcctReClassServiceResult.AcctReClassStyle.THREE.getStyle()){
			// 科目+核算项
			dealAssgrpToAmt(true, assistStyle, rowData, amountRow, reClassKeyToAmountMap);
		}
	}


	private AssistWrap getAssistWrapByRowAndFlexs(Row row,List<String> flexs){
		Map<String, Object> assistMap = new HashMap<>(8);
		// Maps each flex name to the row's value in that column; the wrapper built from this map
		// is the grouping key.
		flexs.stream().forEach(x->assistMap.put(x,row.get(x)));
		return getAssistWrap(assistMap);
	}

	private AssistWrap getAssistWrap(Map<String, Object> assistMap){
		return AssistWrap.retrievalAssistWrapFromCacheOrBuild(assistMap);
	}

	/**
	 * 算术运算，计算公式取数结果
	 *
	 * @param floatFlexToValIdToNumMap 浮动字段编码值转换关系 Map<字段编码，编码值Id，编码值>
	 */
	public void calculateFormulaAmountAndClearMap(Map<String, Map<Object, String>> floatFlexToValIdToNumMap) {

		// With a null or empty id-to-code map nothing is produced, yet the totals are still
		// cleared below.
		if (MapUtils.isNotEmpty(floatFlexToValIdToNumMap)){
			// An empty ordinary map plus a non-empty style map marks the reclassification path,
			// whose per-key totals must be collapsed before conversion.
			if (MapUtils.isEmpty(floatAssitWrapToAmountMap) && MapUtils.isNotEmpty(reClassLeafAccountToStyleMap)){
				reClassSum();
			}
			if (MapUtils.isNotEmpty(floatAssitWrapToAmountMap)){
				transToResultMap(floatFlexToValIdToNumMap);
			}
		}

		// Runs on every call, so later rows start from zero. floatStrToAmountResultMap is never
		// cleared and keeps entries from earlier calls.
		clearMap();
	}

	/**
	 * 清理数据
	 */
	private void clearMap(){
		floatAssitWrapToAmountMap.clear();
		floatToReclassKeyToAmountMap.clear();
		if (comAssistToIdMap != null) {
			// This is the map passed to the constructor, so the caller's copy is emptied too, and
			// buildComAssistKey afterwards returns an empty string.
			comAssistToIdMap.clear();
		}
	}

	/**
	 * 获取计算结果
	 *
	 * @return Object 计算结果（成功：结果；失败：错误）
	 */
	public Object getAmountResult() {
		// 有取数问题时，返回错误提示
		if (this.errorMsg != null) {
			return this.errorMsg;
		}

		// Callers get either a String message or a Map<String, BigDecimal> and must check which.
		return floatStrToAmountResultMap;
	}

	/**
	 * 转换浮动辅助项值为编码拼接的结果
	 *
	 * @param floatFlexToValIdToNumMap 浮动字段编码值转换关系 Map<字段编码，编码值Id:编码值>
	 */
	private void transToResultMap(Map<String, Map<Object, String>> floatFlexToValIdToNumMap){
		for (Map.Entry<AssistWrap, BigDecimal> floatToAmountResultEntry :floatAssitWrapToAmountMap.entrySet()) {
			// 浮动维度数据
			AssistWrap assistWrap = floatToAmountResultEntry.getKey();
			Map<String, Object> floatAssistToValMap = (Map<String, Object>) assistWrap.getMap();
			// 编码拼接的结果
			StringBuilder assistKey = new StringBuilder();
			// Codes are joined in floatFlexs order, skipping flexes whose id-to-code map is empty;
			// an id missing from a non-empty map appends the text "null". Example: flexs [a, b]
			// with ids mapping to A01 and B02 give "A01|B02".
			for (String floatFlex : floatFlexs) {
				Object floatVal = floatAssistToValMap.get(floatFlex);
				Map<Object, String> valToNumberMap = floatFlexToValIdToNumMap.get(floatFlex);
				if (MapUtils.isNotEmpty(valToNumberMap)){
					assistKey.append(valToNumberMap.get(floatVal));
					assistKey.append("|");
				}
			}
			// 去除最后一个|
			if (assistKey.length() > 0) {
				// Drops the '|' after the last code; if every flex was skipped the key stays
				// empty.
				assistKey.delete(assistKey.length() - 1, assistKey.length());
			}
			// 单个公式结果
			BigDecimal amount = floatToAmountResultEntry.getValue();
			// formulaDc must parse as a BigDecimal; with "-1" a total of 150 becomes -150.
			if (this.isBalDc) {
				// 如果含有dc取数，只根据公式dc取正负号
				amount = amount.multiply(new BigDecimal(formulaDc));
			}
			// Wrappers that yield the same code string overwrite each other instead of adding up.
			floatStrToAmountResultMap.put(assistKey.toString(), amount);

		}
	}

	/**
	 * Collapses each floating combination's per-key totals into one amount. Debit fetch types add
	 * only positive totals; credit types add only negative totals and then negate them. Example:
	 * key totals 100, -30 and -20 give 100 for debit and 50 for credit; zero totals are ignored
	 * either way.
	 */
	private void reClassSum(){
		for (Map.Entry<AssistWrap, Map<AcctFloatReClassAmountKey, BigDecimal>> floatToReclassKeyToAmountEntry : floatToReclassKeyToAmountMap.entrySet()){
			AssistWrap floatAssistWrap = floatToReclassKeyToAmountEntry.getKey();
			Map<AcctFloatReClassAmountKey, BigDecimal> reClassKeyToAmountMap = floatToReclassKeyToAmountEntry.getValue();
			Collection<BigDecimal> amountColl = reClassKeyToAmountMap.values();
			BigDecimal reClassAmount = new BigDecimal("0");
			// 重分类金额汇总为单个float金额
			for (BigDecimal amount : amountColl) {
				// 借方只取正数
				if (isJBal && amount.compareTo(BigDecimal.ZERO)>0){
					reClassAmount = reClassAmount.add(amount);
				}else if (!isJBal && amount.compareTo(BigDecimal.ZERO)<0){
					// 贷方只取负数
					reClassAmount = reClassAmount.add(amount);
				}
			}
			if (this.isReclass && !isJBal){
				// 重分类数取负,重分类数为负数再取负为正
				reClassAmount = reClassAmount.negate();
			}
			floatAssitWrapToAmountMap.put(floatAssistWrap,reClassAmount);
		}
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	/**
	 * 数据处理到指定维度
	 * @param accountId
	 *  @param rowData 余额表一行数据
	 * @param amountRow
	 * @param reClassKeyToAmountMap
	 */
	private void dealLeafAcctToAmt(long accountId, Row rowData, BigDecimal amountRow, Map<AcctFloatReClassAmountKey, BigDecimal> reClassKeyToAmountMap) {
		// 只按科目
		String comAssistKey = "";
		if (hasComAssist) {
			// The common-assist string splits one account's total by those column values, e.g.
			// "11-22" apart from "11-23".
			comAssistKey = buildComAssistKey(rowData);
		}
		// An empty assist wrapper puts every row of one account, with the same common-assist
		// values, under one key whatever its other dimensions.
		AssistWrap assistWrap = AssistWrap.getEmptyInstance();
		AcctFloatReClassAmountKey acctFloatReClassAmountKey = new AcctFloatReClassAmountKey(accountId,assistWrap,comAssistKey);
		BigDecimal reClassAmount = reClassKeyToAmountMap.computeIfAbsent(acctFloatReClassAmountKey, x -> new BigDecimal("0"));
		reClassAmount = reClassAmount.add(amountRow);
		reClassKeyToAmountMap.put(acctFloatReClassAmountKey, reClassAmount);
	}
	/**
	 * Reads each common-assist column as a long and joins the values with "-" in the map's key
	 * order; values 11 and 22 give "11-22", and no keys give an empty string.
	 */
	private String buildComAssistKey(Row dataRow){
		List<String> valueList = new ArrayList<>(8);
		for (String comAssistFiled : comAssistToIdMap.keySet()) {
			valueList.add(String.valueOf(dataRow.getLong(comAssistFiled)));
		}
		if (CollectionUtils.isNotEmpty(valueList)){
			return String.join("-", valueList);
		}
		return "";
	}

	/**
	 * 数据处理到指定维度
	 * @param isNeedAccount
	 * @param assistStyle
	 * @param rowData
	 * @param amountRow
	 * @param reClassKeyToAmountMap
	 */
	private void dealAssgrpToAmt(boolean isNeedAccount, AcctReClassServiceResult.AcctReClassStyle assistStyle, Row rowData,
								 BigDecimal amountRow, Map<AcctFloatReClassAmountKey, BigDecimal> reClassKeyToAmountMap) {
		// 默认不需要加科目信息
		long accountId = 0L;
		// With account id 0, rows from different accounts but the same dimensions share a key.
		if (isNeedAccount){
			accountId = rowData.getLong("account");
		}

		Map<String, Object> assgrpMap = new HashMap<>(8);
		// Style two keys on every accounting dimension; style three keys only on the hg id, stored
		// as the map's sole key with a null value. Any other style leaves the map empty.
		if (assistStyle.getStyle()== AcctReClassServiceResult.AcctReClassStyle.TWO.getStyle()) {
			// 样式二（科目/科目+核算维度），不需要hg扩展项，且从value中获取核算维度信息
			for (String f : allFlexs) {
				Object fval = rowData.get(f);
				assgrpMap.put(f, fval);
			}
		} else if (assistStyle.getStyle() == AcctReClassServiceResult.AcctReClassStyle.THREE.getStyle()) {
			long hgId = rowData.getLong("hg");
			assgrpMap.put(hgId + "", null);
		}
		String comAssistKey = "";
		if (hasComAssist) {
			comAssistKey = buildComAssistKey(rowData);
		}
		AssistWrap assistWrap = getAssistWrap(assgrpMap);
		AcctFloatReClassAmountKey acctFloatReClassAmountKey = new AcctFloatReClassAmountKey(accountId,assistWrap,comAssistKey);
		BigDecimal reClassAmount = reClassKeyToAmountMap.computeIfAbsent(acctFloatReClassAmountKey, x -> new BigDecimal("0"));
		reClassAmount = reClassAmount.add(amountRow);
		reClassKeyToAmountMap.put(acctFloatReClassAmountKey, reClassAmount);
	}


	@Override
	public String toString() {
		return "FormulaAmount{" +
				"fetchType='" + fetchType + '\'' +
				", balFieldIndex=" + Arrays.toString(balFieldIndex) +
				", formulaDc='" + formulaDc + '\'' +
				", isBalDc=" + isBalDc +
				", errorMsg='" + errorMsg + '\'' +
				", isReclass=" + isReclass +
				", isLeafAcctSum=" + isLeafAcctSum +
				", isJBal=" + isJBal +
				", contraAccount=" + contraAccount +
				", allFlexs=" + allFlexs +
				", floatFlexs=" + floatFlexs +
				", hasComAssist=" + hasComAssist +
				", comAssistToIdMap=" + comAssistToIdMap +
				", reClassLeafAccountToStyleMap=" + reClassLeafAccountToStyleMap +
				", floatStrToAmountResultMap=" + floatStrToAmountResultMap +
				", floatAssitWrapToAmountMap=" + floatAssitWrapToAmountMap +
				", floatToReclassKeyToAmountMap=" + floatToReclassKeyToAmountMap +
				'}';
	}
}
