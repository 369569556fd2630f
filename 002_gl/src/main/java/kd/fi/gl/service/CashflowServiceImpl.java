/*
 * Serves general-ledger cash flow figures through two paths. In the first,
 * getCashFlowAmount(String) parses the JSON into the shared queryParam field. getCashFlow then
 * builds select fields and filters from it, reads the cash flow table through
 * CashFlowQueryExecutor, groups by the requested aliases and sums the amount columns. In the
 * second, cashFlowExistAssistValue turns org, book type, cash flow item, assist type and period
 * numbers into ids. It finds the distinct assist values recorded on cash flow rows from the year's
 * first period up to that period, and returns their numbers in a {"t", "v"} JSON envelope. The
 * long-argument getCashFlowAmount and getCashFlowYearAmount read queryParam, so it must be set
 * first by the JSON entry or one of the *Data methods.
 */
package kd.fi.gl.service;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;
import kd.fi.bd.util.FlexDynamicOrmBuildHelper;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.acctcf.AcctCFQueryExecutor;
import kd.fi.gl.cashflow.CashFlowQueryExecutor;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.util.CodeType;
import kd.fi.gl.util.GLServiceUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.ReClassUtils;
import kd.fi.gl.util.period.FormulaPeriodParam;
import kd.fi.gl.util.period.FormulaPeriodService;

public class CashflowServiceImpl implements CashflowService {

	private static final Log LOG = LogFactory.getLog(CashflowServiceImpl.class);

	private static final String CFITEM = "cfitem";

	private static final String CURRENCY = "currency";

	public static final String AMOUNT = "amount";

	public static final String YEARAMOUNT = "yearamount";

	/**
	 * Written by getCashFlowAmount(String), getCashFlowAmountData and getCashFlowYearAmountData.
	 * Read by getCashFlow, getCfitemIds, getAssistMetaQfilter and initQueryFields, so it is null
	 * until one of those writers runs.
	 */
	private CashflowQueryParam queryParam;

	/**
	 * Columns read by getAllLeafCfitem when walking the item tree: id and masterid become parent
	 * keys for the next level, and isleaf decides whether a row has children to fetch.
	 */
	String CFITEM_SELECT = "id, number, masterid, parent.masterid pmasterid, isleaf";

	/**
	 * "amount" is tested before "yearamount", so a selector holding both takes the period branch.
	 * A selector holding neither leaves data null and serialises null. Both branches end in the
	 * same getCashFlow call; which amount columns come back is decided by initQueryFields from the
	 * selector, not by the branch.
	 */
	public String getCashFlowAmount(String param) {
		try {
			LOG.info("总账现金流量接口参数：" + param);
			this.queryParam = JSONUtils.cast(param, CashflowQueryParam.class);

			List<Map<String, Object>> data = null;
			if (queryParam.getSelector().contains(AMOUNT)) {
				data = getCashFlowAmountData(queryParam);
			} else if (queryParam.getSelector().contains(YEARAMOUNT)) {
				data = getCashFlowYearAmountData(queryParam);
			}

			LOG.info("总账现金流量接口结果：" + data);
			return JSONUtils.toString(data);
		} catch (IOException e) {
			// Any IOException from parsing or serialising is rethrown unchecked as BOSException.
			throw new BOSException(e);
		}

	}

	@Override
	public List<Map<String, Object>> getCashFlowAmount(long orgId, long bookTypeId, long periodId, long[] cfitemIds) {
		// The assist dimension map comes from queryParam, which must already be set; the long
		// arguments only supply org, book type, period and items.
		return getCashFlow(orgId, bookTypeId, periodId, cfitemIds, queryParam.getAssgrp());
	}

	@Override
	public List<Map<String, Object>> getCashFlowYearAmount(long orgId, long bookTypeId, long periodId, long[] cfitemIds) {
		// Same call as the period version; the year column is returned only because the selector
		// asks for it (or asks for neither amount).
		return getCashFlow(orgId, bookTypeId, periodId, cfitemIds, queryParam.getAssgrp());
	}
	
	public String getCashFlowExistAssistValueNumber(String paramStr) {
		return cashFlowExistAssistValue(paramStr);
	}

	public String getCashFlowAmountFromBCM(String param) {
		return AcctCFQueryExecutor.getInstance().getCashflow(param);
	}

	/**
	 * 现金流量本期现金流量
	 */
	public List<Map<String, Object>> getCashFlowAmountData(CashflowQueryParam param) {
		// Stores the parameter so the long-argument overload and the helpers it reaches can read
		// the group-by, selector and assist settings.
		this.queryParam = param;
		LOG.info("执行本期现金流量接口");
		return getCashFlowAmount(param.getOrgId(), param.getBookTypeId(), param.getPeriodId(), param.getCfitemIds());
	}

	/**
	 * 现金流量本年现金流量
	 */
	public List<Map<String, Object>> getCashFlowYearAmountData(CashflowQueryParam param) {
		this.queryParam = param;
		LOG.info("执行本年现金流量接口");
		return getCashFlowYearAmount(param.getOrgId(), param.getBookTypeId(), param.getPeriodId(),
				param.getCfitemIds());
	}

	/**
	 * 现金流量接口
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> getCashFlow(long orgId, long bookTypeId, long periodId, long[] cfitemIds, Map<String, Object> assgrpMap) {
		LOG.info("总账现金流量接口参数：" + "orgid:" + orgId + "bookTypeId:" + bookTypeId + "periodId:" + periodId + "cfitemIds:"
				+ cfitemIds + "assgrpMap:"+assgrpMap);

		// selectors collects selector and group-by fields plus cfitem and currency. amountFieldSet
		// gets the columns to be summed. groupByFieldSet keeps the raw group-by entries, which may
		// carry "field alias" pairs.
		Set<String> selectors = new HashSet<>(16);
		Set<String> groupByFieldSet = new HashSet<>(8);
		Set<String> amountFieldSet = new HashSet<>(4);
		initQueryFields(selectors, amountFieldSet);
		groupByFieldSet.addAll(queryParam.getGroupBy());
		Set<Long> cfitemIdSet = getCfitemIds(cfitemIds);
		// No explicit ids and an empty cfitemAssgrp map give null here, not an empty list.
		if (cfitemIdSet.isEmpty()) {
			return null;
		}
        AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
		// A cash-start period id of 0 means none is set. Ids are compared numerically, so a start
		// id greater than the queried id is treated as a later period and rejected.
		if (accountBookInfo.getCashinitPeriodId() == 0 || accountBookInfo.getCashinitPeriodId() > periodId) {
			throw new GLException(GLErrorCode.common, ResManager.loadKDString("账簿未设置“现金流量启用期间”或“现金流量启用期间”大于“查询期间”，请检查账簿“现金流量启用期间”是否正确。",
					"CashflowServiceImpl_11", "fi-gl-mservice"));
		}

		List<QFilter> filters = new ArrayList<>(8);
		Set<String> flexEmptyValFields = new HashSet<>(8);
		Map<String, Set<Object>> flexToValsMap = new HashMap<>(8);

		// Fills the two collections from assgrpMap; their union allFlexSet is every assist
		// dimension the request names.
		GLServiceUtils.getFlexAndVals(assgrpMap, flexEmptyValFields, flexToValsMap);
		Set<String> allFlexSet = new HashSet<>(8);
		allFlexSet.addAll(flexEmptyValFields);
		allFlexSet.addAll(flexToValsMap.keySet());

		// Dimension names are removed from the plain field list because getFlexMetaField adds each
		// one back as "assgrp_<flex>.assval <flex>", so it is not selected twice.
		selectors.removeAll(allFlexSet);
		// comassist 核算维度过滤
		for (Map.Entry<String, List<Long>> entry : this.queryParam.getComassit().entrySet()) {
			// Each comassit entry becomes an "in" filter of its field over the given id list.
			filters.add(new QFilter(entry.getKey(), "in", entry.getValue()));
		}
		filters.addAll(getAssistMetaQfilter(flexEmptyValFields, flexToValsMap));
		filters.add(new QFilter(CFITEM, "in", cfitemIdSet));

		// HashSet.toString gives "[a, b, c]", and stripping the first and last character leaves
		// "a, b, c". Example: {cfitem, currency, amount} becomes "cfitem, currency, amount" in
		// hash order. The set is never empty because cfitem and currency are always added.
		String selectStr = selectors.toString().substring(1, selectors.toString().length() - 1);
		// 核算维度字段成为元数据字段
		String flexMetaFieldSet = getFlexMetaField(allFlexSet);
		// Appending a string that starts with a comma keeps the list well formed; an empty
		// dimension set appends nothing.
		selectStr = selectStr + flexMetaFieldSet;

		// 动态主实体，带核算维度
		MainEntityType cashflowEntity = GLServiceUtils.getCashflowMainEntityType(allFlexSet);
		// 核算维度的现金流量余额表
		DataSet cashflowData = CashFlowQueryExecutor.getInstance().getCashFlowEntity(this.getClass().getName(), selectStr,
				new long[] { orgId }, bookTypeId, periodId, periodId, filters.toArray(new QFilter[0]), cashflowEntity);
		List<Map<String, Object>> resultList = getCashflowResultList(cashflowData, groupByFieldSet, amountFieldSet);
		LOG.info("总账现金流量接口结果：" + "list:" + resultList.toString());
		return resultList;
	}

	/**
	 * Explicit ids win. A null or empty array falls back to the cash flow item keys of
	 * queryParam's cfitemAssgrp map, which are returned as that key set itself.
	 */
	private Set<Long> getCfitemIds(long[] cfitemIds) {
		Set<Long> cfitemSet = new HashSet<>(8);
		if (cfitemIds != null && cfitemIds.length > 0) {
			cfitemSet.addAll(CollectionUtils.arrayToList(cfitemIds));
		} else {
			cfitemSet = queryParam.getCfitemAssgrp().keySet();
		}
		return cfitemSet;
	}

	/**
	 * Each dimension with no value list becomes a join on assgrp_<flex>, limited to the matching
	 * asstype. With queryAll the join is LEFT, so rows lacking the dimension remain; otherwise it
	 * is INNER and such rows drop out. A dimension with values becomes two plain filters: asstype
	 * equal to the dimension and assval in the value set.
	 */
	private List<QFilter> getAssistMetaQfilter(Set<String> flexEmptyValFields, Map<String, Set<Object>> flexToValsMap) {
		final String assgrpPrefix = "assgrp_";
		List<QFilter> customFilters = new ArrayList<>(8);
		for (String flex : flexEmptyValFields) {
			customFilters.add(QFilter.join(assgrpPrefix + flex, assgrpPrefix + flex + ".hg",
					new QFilter(assgrpPrefix + flex + ".asstype", "=", flex),
					queryParam.isQueryAll() ? ORMHint.JoinHint.LEFT : ORMHint.JoinHint.INNER, false));
		}
		for (Map.Entry<String, Set<Object>> entry : flexToValsMap.entrySet()) {
			String flex = entry.getKey();
			Set<Object> valSet = entry.getValue();
			QFilter fflex = new QFilter(assgrpPrefix + flex + ".asstype", "=", flex);
			QFilter fvalue = new QFilter(assgrpPrefix + flex + ".assval", "in", valSet);
			customFilters.add(fflex);
			customFilters.add(fvalue);
		}
		return customFilters;
	}

	/**
	 * Example: {f1, f2} yields ", assgrp_f1.assval f1, assgrp_f2.assval f2" (order follows the
	 * set), aliasing each assist value column to the bare dimension name.
	 */
	private String getFlexMetaField(Set<String> flexSet) {
		StringBuilder flexBuilder = new StringBuilder();
		for (String flex : flexSet) {
			flexBuilder.append(",");
			flexBuilder.append(" assgrp_");
			flexBuilder.append(flex);
			flexBuilder.append(".assval ");
			flexBuilder.append(flex);
		}
		return flexBuilder.toString();
	}

	/**
	 * If the selector names neither amount column, both are summed. Example: selector {cfitem,
	 * amount} gives amountVals {amount}; selector {cfitem} gives {amount, yearamount}.
	 */
	private void initQueryFields(Set<String> selectors, Set<String> amountVals) {
		selectors.addAll(queryParam.getSelector());
		selectors.addAll(queryParam.getGroupBy());
		selectors.add(CFITEM);
		selectors.add(CURRENCY);

		if (selectors.contains(AMOUNT)) {
			amountVals.add(AMOUNT);
		}
		if (selectors.contains(YEARAMOUNT)) {
			amountVals.add(YEARAMOUNT);
		}
		if (amountVals.isEmpty()) {
			amountVals.add(AMOUNT);
			amountVals.add(YEARAMOUNT);
		}

	}

	/**
	 * A null dataset gives an empty list. Otherwise rows are grouped only by the group-by aliases.
	 * cfitem and currency are selected but summed across unless they are listed in the group-by.
	 * Each map holds the alias values plus one BigDecimal sum per amount column.
	 */
	private List<Map<String, Object>> getCashflowResultList(DataSet cashflowData, Set<String> groupBySet,
			Set<String> amountSet) {
		List<Map<String, Object>> resultList = new ArrayList<>(1024);
		if (cashflowData != null) {
			List<String> aliasList = new ArrayList<>(groupBySet.size());
			for (String groupField : groupBySet) {
				// "cfitem.number cfnum" splits into two tokens and groups by "cfnum". "currency"
				// groups by itself. Any other token count falls back to the first token.
				String[] groupBys = groupField.split(" ");
				String aliasField = groupBys.length == 2 ? groupBys[1] : groupBys[0];
				aliasList.add(aliasField);
			}

			GroupbyDataSet gds = cashflowData.groupBy(aliasList.toArray(new String[0]));
			for (String amountVal : amountSet) {
				// sum returns the grouping to chain onto, so gds is reassigned to keep every
				// amount column.
				gds = gds.sum(amountVal);
			}
			cashflowData = gds.finish();
			// dsFields is used only to size each row map.
			List<String> dsFields = GLServiceUtils.getFieldsByDs(cashflowData);
			for (Row row : cashflowData) {
				Map<String, Object> map = new HashMap<>(dsFields.size());
				// Row values are read back under the name used for grouping, so an entry containing
				// an alias is looked up by its alias.
				for (String field : aliasList) {
					Object val = row.get(field);
					map.put(field, val);
				}
				for (String field : amountSet) {
					map.put(field, row.getBigDecimal(field));
				}
				resultList.add(map);
			}
		}
		return resultList;
	}

	/**
	 * Each failed lookup or check returns a tip-coded result instead of throwing. Any exception
	 * inside the try returns an error-coded result that echoes the raw parameter string.
	 */
	private String cashFlowExistAssistValue(String paramStr) {
		if (StringUtils.isBlank(paramStr)) {
			return returnTipResult("paraStr is empty!");
		}

		try {
			PerformanceWatch watchCostTime = new PerformanceWatch(LOG, "CashflowServiceImpl cashFlowExistAssistValue", true);
			watchCostTime.start("start query param number! paramStr: " + paramStr);
			AssistValueExistParam assistValueExistParam = JSONUtils.cast(paramStr, AssistValueExistParam.class);
			List<String> orgNumbers = assistValueExistParam.getOrgNumbers();
			String bookTypeNumber = assistValueExistParam.getBookTypeNumber();
			String periodNumber = assistValueExistParam.getPeriodNumber();
			String yearNumber = assistValueExistParam.getYearNumber();
			List<String> cfitemNumbers= assistValueExistParam.getCfitemNumbers();
			String assistNumber = assistValueExistParam.getAssistNumber();
			int comFy = assistValueExistParam.getComFy();
			String comPeriod = assistValueExistParam.getComPeriod();
			boolean isAdjustPeriod = assistValueExistParam.isAdjustPeriod();
			List<String> scopePeriods = assistValueExistParam.getScopePeriods();
			
			// Null org or item lists and a blank assist type number are rejected before any lookup
			// is made.
			String nonNumberMessage = mustCheckNumberAndPrintLog(orgNumbers, cfitemNumbers, assistNumber);
			if (StringUtils.isNotEmpty(nonNumberMessage)) {
				return returnTipResult(nonNumberMessage);
			}

			Set<Long> orgIds = queryOrgIdByNumbers(orgNumbers);
			long bookTypeId = getBookTypeIdByNumber(bookTypeNumber);
			Set<Long> cfitemMasterids = queryCfitemMasteridByNumber(cfitemNumbers);
			Tuple<String, String> flexAndEntityNameTuple = queryFlexToEntityNameByAssistNumber(assistNumber);
			// Null covers an assist type that is not found and one whose value type is neither "1"
			// nor "2".
			if (Objects.isNull(flexAndEntityNameTuple)) {
				return returnTipResult(ResManager.loadKDString("“核算维度”类型编码“%s”不存在。", "BalanceExistAssistValueImpl_18",
						"fi-gl-mservice", assistNumber));
			}

			String flex = flexAndEntityNameTuple.item1;
			String entityName = flexAndEntityNameTuple.item2;
			String nonIDMessage = mustCheckIdAndPrintLog(orgIds, bookTypeId, cfitemMasterids, flex);
			if (StringUtils.isNotEmpty(nonIDMessage)) {
				return returnTipResult(nonIDMessage);
			}

			List<AccountBookInfo> bookInfoList = AccSysUtil.getBookFromAccSys(orgIds, bookTypeId);
			Set<Long> periodTypeIds = bookInfoList.stream().map(x -> x.getPeriodTypeId()).collect(Collectors.toSet());
			// The formula period is resolved against one period type. Books of mixed types, or no
			// books at all (size 0), are rejected.
			if(periodTypeIds.size() != 1) {
				return returnTipResult(ResManager.loadKDString("不支持多期间类型查询，期间类型ID: %s。", "BalanceExistAssistValueImpl_20",
						"fi-gl-mservice", periodTypeIds));
			}
			
			// Only period type ids are read from the book list; the year, period and offset inputs
			// are passed through unchanged.
			FormulaPeriodParam formulaPeriodParam = new FormulaPeriodParam(yearNumber, periodNumber, comFy, comPeriod, isAdjustPeriod, scopePeriods,  periodTypeIds.iterator().next());
			FormulaPeriodService formulaPeriodService = new FormulaPeriodService();
			Long periodId = formulaPeriodService.querySingleFormualPeriod(formulaPeriodParam);
			// Null or 0 both mean no period matched the formula inputs.
			if (Objects.isNull(periodId) || periodId.equals(0L)) {
				return returnTipResult(ResManager.loadKDString("“期间”编码不存在。", "BalanceExistAssistValueImpl_19", "fi-gl-mservice"));
			}

			// Pairs the resolved period with the ids from its year's first period up to it, which
			// becomes the row filter.
			Tuple<Long, List<Long>> periodToRangeIdTuple = queryPeriodToRangeIdById(periodId);
			watchCostTime.stop();
			
			watchCostTime.start("start query cashflow exist assistbd!");
			Set<Long> assistValSet = queryExistAssistValueByCashFlow(orgIds, bookTypeId, periodToRangeIdTuple, cfitemMasterids, flex);
			// An empty set is returned as a correct-coded empty result. This also covers the case
			// where more than 20000 values are found, because the query then yields an empty set.
			if (CollectionUtils.isEmpty(assistValSet)) {
				return returnResult(new HashSet<>(0));
			}
			watchCostTime.stop();

			watchCostTime.start("start query assist value number!");
			Set<String> assistNumbers = queryAssistNumberByEntityNameAndId(entityName, assistValSet);
			watchCostTime.stop();
			LOG.info(watchCostTime.show());
			return returnResult(assistNumbers);
		} catch (Exception e) {
			LOG.info("CashflowServiceImpl cashFlowExistAssistValue is exception! param is : " + paramStr);
			LOG.info("CashflowServiceImpl cashFlowExistAssistValue is exception! print error : " + GLUtil.printError(e));
			return returnErrorResult(ResManager.loadKDString("“输入参数”校验未通过，请检查接口参数“ %s”。", "BalanceExistAssistValueImpl_22",
					"fi-gl-mservice", paramStr));
		}
	}

	/**
	 * Maps each org to the distinct assist value ids recorded on its cash flow rows for one
	 * dimension, with no book, period or item filter. The dimension is given an empty value set,
	 * and AUTO join type is used here, unlike the forced inner join in the private overload.
	 */
	public Map<Long, Set<Long>> queryExistAssistValueByCashFlow(Collection<Long> orgIds, String flex) {
		Map<String, Set<Object>> flexToValMap = new HashMap<>(2);
		flexToValMap.put(flex, new HashSet<>(0));
		FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_cashflow", flexToValMap, OrmJoinType.AUTO, true);
		ORM orm = ORM.create();
		orm.setDataEntityType("gl_cashflow", flexDynamicOrmVO.getMainEntityType());
		List<String> fieldList = flexDynamicOrmVO.getSelectFields();
		// org is added to the helper's select fields so each row can be bucketed by org; distinct
		// then runs over the dimension and org columns together.
		fieldList.add("org");
		List<QFilter> qFilters = new ArrayList<>(8);
		qFilters.addAll(flexDynamicOrmVO.getFilters());
		qFilters.add(new QFilter("org", "in", orgIds));

		Map<Long, Set<Long>> orgTovalSetMap = new HashMap<>(128);
		try (DataSet assistBDSet = ormQueryCashFlow(fieldList, qFilters, flexDynamicOrmVO.getMainEntityType()).distinct()) {
			for (Row row : assistBDSet) {
				long valId = row.getLong(flex);
				long orgId = row.getLong("org");
				Set<Long> valIds = orgTovalSetMap.computeIfAbsent(orgId,x -> new HashSet<>(8));
				valIds.add(valId);
			}
		}
		
		return orgTovalSetMap;
	}

	/**
	 * Registers the dynamic entity type on a fresh ORM under "gl_cashflow" so the query can
	 * resolve the assist dimension fields it declares.
	 */
	private DataSet ormQueryCashFlow(List<String> fieldList, List<QFilter> qFilters, MainEntityType mainEntityType) {
		ORM orm = ORM.create();
		orm.setDataEntityType("gl_cashflow", mainEntityType);
		String selFields = String.join(",", fieldList);
		return orm.queryDataSet(this.getClass().getName(), "gl_cashflow", selFields,
				qFilters.toArray(new QFilter[qFilters.size()]));
	}

	/**
	 * Basedata entities supply their own number property; other types keep "number". Ids are
	 * queried in chunks of 1999, so 4500 ids take three queries of 1999, 1999 and 502.
	 */
	private Set<String> queryAssistNumberByEntityNameAndId(String entityName, Set<Long> assistValSet) {
		String number = "number";
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
		if (mainEntityType instanceof BasedataEntityType) {
			number = ((BasedataEntityType) mainEntityType).getNumberProperty();
		}

		Set<String> valNumberSet = new HashSet<>(128);
		List<List<Long>> listIds = Lists.partition(new ArrayList<>(assistValSet), 1999);
		for (List<Long> ids : listIds) {
			Set<String> numberSet = querySingleFieldNumber(entityName, new QFilter[] { new QFilter("id", "in", ids) }, number);
			valNumberSet.addAll(numberSet);
		}

		return valNumberSet;
	}

	/**
	 * FORCE_INNER keeps only rows that carry the dimension. Rows must match the orgs, book type
	 * and items, fall in a period from the year's first up to the queried one, and have endperiod
	 * after the queried period.
	 */
	private Set<Long> queryExistAssistValueByCashFlow(Set<Long> orgIds, long bookTypeId,
			Tuple<Long, List<Long>> periodToRangeIdTuple, Set<Long> cfitemIds, String flex) {
		long periodId = periodToRangeIdTuple.item1;
		List<Long> periodIds = periodToRangeIdTuple.item2;
		Map<String, Set<Object>> flexToValMap = new HashMap<>(2);
		flexToValMap.put(flex, new HashSet<>(0));
		FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_cashflow", flexToValMap, OrmJoinType.FORCE_INNER, true);
		List<String> fieldList = flexDynamicOrmVO.getSelectFields();
		List<QFilter> qFilters = new ArrayList<>(8);
		qFilters.addAll(flexDynamicOrmVO.getFilters());
		qFilters.add(new QFilter("org", "in", orgIds));
		qFilters.add(new QFilter("booktype", "=", bookTypeId));
		qFilters.add(new QFilter("period", "in", periodIds));
		qFilters.add(new QFilter("endperiod", ">", periodId));
		qFilters.add(new QFilter(CFITEM, "in", cfitemIds));

		Set<Long> valSet = new HashSet<>(128);
		try (DataSet assistBDSet = ormQueryCashFlow(fieldList, qFilters, flexDynamicOrmVO.getMainEntityType()).distinct()) {
			for (Row row : assistBDSet) {
				// The size is checked before adding. After the 20001st distinct value is added,
				// the next row returns an empty set. If that value came from the last row, all
				// 20001 are returned.
				if (valSet.size() > 20000) {
					return new HashSet<>(0);
				}
				valSet.add(row.getLong(flex));
			}
		}
		return valSet;
	}

	private String returnTipResult(String errorMessage) {
		return returnResultStr(errorMessage, CodeType.CODE_TYPE_TIP);
	}

	private String returnErrorResult(String errorMessage) {
		return returnResultStr(errorMessage, CodeType.CODE_TYPE_ERROR);
	}

	/**
	 * Wraps any payload as {"t": code, "v": value}. v is a message for tip and error results, and
	 * a set of numbers for correct ones.
	 */
	private String returnResultStr(Object value, CodeType codeType) {
		Map<String, Object> resultMap = new HashMap<>(2);
		resultMap.put("t", codeType.getCode());
		resultMap.put("v", value);
		LOG.info(String.format(
				"BalanceExistAssistValueImpl balanceExistAssistValue returnErrorResult codeType : %s; errorMessage : %s",
				codeType.getCode(), value));
		return returnToJsonStr(resultMap);
	}

	private String returnResult(Set<String> assistValNumbers) {
		return returnResultStr(assistValNumbers, CodeType.CODE_TYPE_CORRECT);
	}

	/**
	 * Gives null when serialisation fails, after logging the map and the exception.
	 */
	private String returnToJsonStr(Map<String, Object> resultMap) {
		try {
			return JSONUtils.toString(resultMap);
		} catch (IOException e) {
			LOG.info("CashflowServiceImpl cashFlowExistAssistValue returnToJsonStr is exception! resultMap is : " + resultMap);
			LOG.error(e);
			return null;
		}
	}
	
	/**
	 * Each failing check overwrites the message, so only the last one is reported. Null org
	 * numbers plus a blank assist number returns the assist type message. An empty list passes;
	 * only null is rejected.
	 */
	private String mustCheckNumberAndPrintLog(List<String> orgNumbers, List<String> cfitemNumbers, String assistNumber) {
		String errorMessage = "";
		if (Objects.isNull(orgNumbers)) {
			errorMessage = ResManager.loadKDString("组织编码不能为空。", "BalanceExistAssistValueImpl_12", "fi-gl-mservice");
		}

		if (Objects.isNull(cfitemNumbers)) {
			errorMessage = ResManager.loadKDString("“现金流量项目”编码为空。", "CashflowServiceImpl_20", "fi-gl-mservice");
		}
		
		if (StringUtils.isBlank(assistNumber)) {
			errorMessage = ResManager.loadKDString("“核算维度”类型编码不能为空。", "BalanceExistAssistValueImpl_14",
					"fi-gl-mservice");
		}

		return errorMessage;
	}

	/**
	 * Same last-wins order, ending with the dimension check. The resolved ids are logged whether
	 * or not a check fails.
	 */
	private String mustCheckIdAndPrintLog(Set<Long> orgIds, long bookTypeId, Set<Long> cfitemIds, String flex) {
		String errorMessage = "";
		if (CollectionUtils.isEmpty(orgIds)) {
			errorMessage = ResManager.loadKDString("“组织编码”不存在。", "BalanceExistAssistValueImpl_15", "fi-gl-mservice");
		}

		if (bookTypeId == 0) {
			errorMessage = ResManager.loadKDString("“账簿类型”编码不存在，请检查相关参数设置。", "BalanceExistAssistValueImpl_16",
					"fi-gl-mservice");
		}

		if (CollectionUtils.isEmpty(cfitemIds)) {
			errorMessage = ResManager.loadKDString("“现金流量项目”编码不存在。", "CashflowServiceImpl_21", "fi-gl-mservice");
		}

		if (StringUtils.isEmpty(flex)) {
			errorMessage = ResManager.loadKDString("“核算维度”类型“flex”不存在。", "BalanceExistAssistValueImpl_23",
					"fi-gl-mservice");
		}

		LOG.info(String.format(
				"CashflowServiceImpl cashFlowExistAssistValue param id, orgid : %s, bookTypeid : %s, cfitemid : %s, assist flex : %s",
				orgIds, bookTypeId, cfitemIds, flex));
		return errorMessage;
	}
	
	private Set<Long> queryOrgIdByNumbers(List<String> orgNumbers) {
		Set<Long> orgIds = querySingleFieldLong("bos_org", new QFilter[] { new QFilter("number", "in", orgNumbers)}, "id");
		return orgIds;
	}

	/**
	 * A blank number selects the book type whose accounttype is "1". No match returns 0, which
	 * mustCheckIdAndPrintLog rejects.
	 */
	private long getBookTypeIdByNumber(String bookTypeNumber) {
		boolean defaultMainBookTypeNumber = StringUtils.isBlank(bookTypeNumber);
		QFilter numberQFilter;
		if(defaultMainBookTypeNumber) {
			numberQFilter = new QFilter("accounttype", "=", "1");
		}else {
			numberQFilter = new QFilter("number", "=", bookTypeNumber);	
		}
		
		DynamicObject bookTypeDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbookstype", "id",
				new QFilter[] { numberQFilter });
		if (Objects.isNull(bookTypeDyn)) {
			return 0L;
		}

		return bookTypeDyn.getLong("id");
	}
	
	private Set<Long> queryCfitemMasteridByNumber(List<String> formulaCFItemNumbers) {
		Set<Long> cfitemMasterIds = new HashSet<>(8);
		
		// item1 holds single item numbers matched with "in". Each entry of item2 is split by
		// rangeNumberStrToArrays into a low and high number, matched inclusively by string
		// comparison.
		Tuple<Set<String>, Set<String>> cfItemTuple = AcctUtil.parseAccountNumbers(formulaCFItemNumbers);
		Set<String> cfItemNumberList = cfItemTuple.item1;
		QFilter cfItemFilter = new QFilter("number", "in", cfItemNumberList);
		cfitemMasterIds.addAll(queryCFitemMasterIds(cfItemFilter));

		Set<String> rangeCFItemNumbers = cfItemTuple.item2;
		for (String rangeCFItemStr : rangeCFItemNumbers) {
			String[] rangeCFItemNumberList = ReClassUtils.rangeNumberStrToArrays(rangeCFItemStr, true);
			QFilter rangeCFItemFilter = new QFilter("number", ">=", rangeCFItemNumberList[0]).and(new QFilter("number", "<=", rangeCFItemNumberList[1]));
			cfitemMasterIds.addAll(queryCFitemMasterIds(rangeCFItemFilter));
		}
		
		return cfitemMasterIds;
	}

	/**
	 * The dataset is copied before the walk because iterating it consumes rows. The copy seeds the
	 * accumulated result, so the master ids returned cover the matched items and every descendant,
	 * not only leaves.
	 */
	private Set<Long> queryCFitemMasterIds(QFilter cfItemFilter) {
		DataSet cashFlowItemSet =  getCashFlowItem(CFITEM_SELECT, new QFilter[] { cfItemFilter });
		DataSet leafCashFlowItemSet = getAllLeafCfitem(cashFlowItemSet.copy(), cashFlowItemSet);
		Set<Long> cfitemMasterIds = new HashSet<>(8);
		for (Row row : leafCashFlowItemSet) {
			cfitemMasterIds.add(row.getLong("masterid"));
		}
		return cfitemMasterIds;
	}
	
	/**
	 * Takes the id and masterid of each non-leaf row as parent keys and fetches their children. A
	 * copy of the children is unioned into the accumulator, and the walk recurses on the children.
	 * It ends when a level returns no rows.
	 */
	private DataSet getAllLeafCfitem(DataSet levelCfitemSet, DataSet dataSet) {
		Set<Long> pSet = new HashSet<>();
		while (dataSet.hasNext()) {
			Row row = dataSet.next();
			long masterId = row.getLong("masterid");
			if (!row.getBoolean("isleaf")) {
				pSet.add(row.getLong("id"));
				pSet.add(masterId);
			}
		}
		
		QFilter qFilter = new QFilter("parent", "in", pSet);
		DataSet ds = getCashFlowItem(CFITEM_SELECT, new QFilter[]{qFilter});
		if (levelCfitemSet != null) {
			levelCfitemSet = levelCfitemSet.union(ds.copy());
		}
		if (ds.hasNext()) {
			return getAllLeafCfitem(levelCfitemSet, ds);
		}
		return levelCfitemSet;
	}

	private DataSet getCashFlowItem(String sel, QFilter[] filters) {
		List<QFilter> filterList = new ArrayList<>(Arrays.asList(filters));
		return QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_cashflowitem", sel, filterList.toArray(new QFilter[0]), null);
	}
	
	/**
	 * Only assist types with flexid 2 are considered. Value type "2" reads values from
	 * bos_assistantdata_detail, and "1" uses the number of the configured value source entity.
	 */
	private Tuple<String, String> queryFlexToEntityNameByAssistNumber(String assistNumber) {
		QFilter fnumber = new QFilter("number", "=", assistNumber);
		QFilter fflexid = new QFilter("flexid", "=", 2L);
		DynamicObject asstactDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_asstacttype",
				"number, valuetype, valuesource, flexfield", new QFilter[] { fnumber, fflexid });
		if (Objects.isNull(asstactDyn)) {
			return null;
		}

		String flex = asstactDyn.getString("flexfield");
		String valType = asstactDyn.getString("valuetype");
		String entityName;
		if("2".equals(valType)) {
			entityName = "bos_assistantdata_detail";
		}else if("1".equals(valType)){
			entityName = asstactDyn.getDynamicObject("valuesource").getString("number");
		}else {
			return null;
		}

		return new Tuple<>(flex, entityName);
	}

	/**
	 * If no first period of the year is found, 0 is passed as the range start to getPeriodIds.
	 */
	private Tuple<Long, List<Long>> queryPeriodToRangeIdById(long periodId) {
		DynamicObject periodDyn = GLUtil.getCurYearMinPeriod(periodId);
		long yearMinPeriodId = periodDyn == null ? 0 : periodDyn.getLong("id");
		List<Long> rangePeriodIds = GLUtil.getPeriodIds(yearMinPeriodId, periodId);
		return new Tuple<>(periodId, rangePeriodIds);
	}

	private Set<Long> querySingleFieldLong(String entityName, QFilter[] qFilters, String singleField) {
		Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(entityName, singleField, qFilters);
		if (CollectionUtils.isEmpty(dynamicObjectMap)) {
			return new HashSet<>(0);
		}

		// Keys of the loaded map are ignored; only the named field of each object is collected,
		// and duplicates collapse in the set.
		Set<Long> resultIds = dynamicObjectMap.entrySet().stream().map(x -> x.getValue().getLong(singleField)).collect(Collectors.toSet());
		return resultIds;
	}

	private Set<String> querySingleFieldNumber(String entityName, QFilter[] qFilters, String singleField) {
		Set<String> resultNumbers = new HashSet<>(8);
		// try-with-resources closes the dataset even if reading a row fails.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, singleField,
				qFilters, null)) {
			for (Row row : dataSet) {
				resultNumbers.add(row.getString(singleField));
			}
		}
		return resultNumbers;
	}
}
