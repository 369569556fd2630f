/*
 * Builds the assist-item balance report data set. It queries the balance table, optionally the
 * period balance log and profit-and-loss carry-forward vouchers, and turns them into begin,
 * period, year-to-date and end amounts for each period of the selected range. It then rolls leaf
 * amounts up to parent accounts, joins account number and level, and appends per-period subtotal
 * rows before the display filters and ordering are applied. queryBalanceByAssistRpt drives the
 * whole chain. The instance field isBaseCurrency is written by buildBalanceQFilters and
 * queryPLVoucher and read later by groupByBalanceData and assitBalanceReportProcess, so filter
 * building must run before grouping. Flex values "0", "-1" and "" never become ORM filters; "0"
 * and "" become in-memory "=0" filters instead.
 */
package kd.fi.gl.report.assisttotal;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.service.balance.account.IAccountTreeModel;
import kd.fi.bd.service.balance.mulcur.MulCurrencyUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.FlexDynamicOrmBuildHelper;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.service.helper.RptAccountServiceHelper;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.configuration.ReportConfiguration;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.ReportHelper;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.SubsiDiaryHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 获取报表查询条件对应的平衡表数据DataSet
 */
public class AssistTotalBalanceQueryService {

	/**
	 * Filter keys for the first and last period of the report range, read through
	 * filterInfo.getLong.
	 */
	private static final String startPeriod = "startperiod";
	private static final String endPeriod = "endperiod";
	private static final String account = "account";
	/**
	 * Entity holding assist item types; it is queried by flexfield to find each item's value type
	 * and value source.
	 */
	private static final String assistType = "bd_asstacttype";
	// 辅助项类型，文本类
	private static final String TYPE_TXT = "type_txt";
	/**
	 * Markers that initAssi stores for base-data assist items: string when the entity's primary
	 * key is a VarcharProp, long otherwise.
	 */
	private static final String TYPE_BASE_STRING = "type_base_str";
	private static final String TYPE_BASE_LONG = "type_base_long";

	/**
	 * Column added by levelSumAccountBalance: true on original balance rows, false on rolled-up
	 * parent rows. Later steps use it to pick leaf rows for subtotals and to choose the account
	 * join key.
	 */
	private static final String TAG_LEAF = "_tag_leaf";

	private static final Log LOG = LogFactory.getLog(AssistTotalBalanceQueryService.class);

	/**
	 * ORM entity name that queryBalanceLog binds the period balance log entity type to.
	 */
	private static final String ENTITY_BALANCE_LOG = "gl_balance_log";

	/**
	 * Voucher bill statuses that queryPLVoucher accepts when reading carry-forward vouchers.
	 */
	private static final String[] VOUCHER_BALANCE_STATUS = new String[]{"B", "C", "P"};

	private static final Log logger = LogFactory.getLog(AssistTotalBalanceQueryService.class);
	/**
	 * Each field group is a comma-joined string. buildBalanceSelectField adds a whole group as one
	 * select element, and queryBalaneLogORM removes a group by that exact string. The DataSet code
	 * splits the groups where single names are needed.
	 */
	private static final String BEGIN_PROP = "beginfor,beginlocal,beginqty";
	private static final String END_PROP = "endfor,endlocal,endqty";
	private static final String YEAR_PROP = "yeardebitfor,yeardebitlocal,yeardebitqty,yearcreditfor,yearcreditlocal,yearcreditqty";
	private static final String DCP_PROP = "debitfor,debitlocal,debitqty,creditfor,creditlocal,creditqty";
	/**
	 * SQL fragments that groupSum uses to assemble its CASE WHEN sum expressions.
	 */
	private static final String THEN = " then ";
	private static final String ELSE0END = " else 0 end";
	private static final String ELSE0_0END = " else 0.0 end";
	/**
	 * True when the currency filter is "basecurrency". It is set during filter building and
	 * decides whether grouping drops the currency column and keeps only local (and quantity)
	 * amounts.
	 */
	boolean isBaseCurrency;

	/**
	 * 按辅助项查询各期间的余额报表数据
	 *
	 * @param reportQueryParam 序列化查询参数
	 * @param flexMapObj 辅助项过滤值
	 * @return the data set
	 */
	public DataSet queryBalanceByAssistRpt(ReportQueryParam reportQueryParam, Object flexMapObj) {
		FilterInfo filterInfo = reportQueryParam.getFilter();
		QueryParamRpt queryParamRpt = QueryParamRpt.create(filterInfo, "gl_rpt_assistbalance");
		// When the configuration switch is off, balanceLogData stays an empty data set and the log
		// branches below are skipped.
		boolean isDealWithLog = ReportConfiguration.ENABLE_ASSITTOTAL_BALANCE_LOG.getBoolean();
		boolean isDealWithPLVoucher = queryParamRpt.isSubstractPL();
		boolean isOnlyLeafAccountFlag = filterInfo.getBoolean("showleafaccount");
		// Export-all drops the flex value map. As a result no assist-value ORM filters and no "=0"
		// filters are applied, and the final ordering uses every flex filter item instead of the
		// map keys.
		boolean isExportAll =SubsiDiaryHelper.isExportAll(filterInfo);
		Map<String, Object> flexMap = (Map<String, Object>) flexMapObj;
		if(isExportAll) {
			flexMap=null;
		}
		// 构建平衡表查询条件
		Tuple<List<QFilter>, IAccountTreeModel> balanceQFiltersInfo = buildBalanceQFilters(queryParamRpt, 1);
		IAccountTreeModel accountModel = balanceQFiltersInfo.item2;
		//查询余额表
		DataSet balanceData = queryBalanceORM(reportQueryParam,flexMap,balanceQFiltersInfo);
		//期间余额处理
		DataSet balanceLogData = DataSetHelper.createEmptyDataSet();
		if (isDealWithLog) {
			// Type 2 builds a separate filter list for the log table. It carries calculated = "0"
			// instead of the endperiod restriction.
			Tuple<List<QFilter>, IAccountTreeModel> balanceLogQFiltersInfo = buildBalanceQFilters(queryParamRpt, 2);
			balanceLogData = queryBalaneLogORM(reportQueryParam,flexMap,balanceLogQFiltersInfo);
		}
		//损益结转
		DataSet plVoucherData = null;
		if(isDealWithPLVoucher) {
			plVoucherData = queryPLVoucher(reportQueryParam,flexMap,accountModel);
		}
		// Runs after the queries because values "0" and "" are not sent to the ORM. Here they
		// restrict the flex column to 0. A value of "-1" is filtered at neither stage, so that
		// item is unrestricted.
		if(!isExportAll) {
			balanceData = filterFlexMap(balanceData,flexMap);
			if (isDealWithLog) {
				balanceLogData = filterFlexMap(balanceLogData,flexMap);
			}
			if(isDealWithPLVoucher) {
				plVoucherData = filterFlexMap(plVoucherData,flexMap);
			}
		}
		// The steps that follow must run in order. First comes per-period computation, then
		// parent-account sums tagged by _tag_leaf, then the account join that adds number and
		// level, and last the subtotals, filters and sorting.
		DataSet peroidBalance = queryBalanceByAssistRptPeriod(balanceData, balanceLogData, plVoucherData, filterInfo,isDealWithLog,isDealWithPLVoucher);
		DataSet peroidBalanceWithSumary = sumAccountBalance(accountModel, peroidBalance);
		DataSet peroidBalanceAccs = joinBalanceByAssis(queryParamRpt, peroidBalanceWithSumary);
		DataSet peroidBalanceRpt = assitBalanceReportProcess(reportQueryParam,peroidBalanceAccs, flexMap, isOnlyLeafAccountFlag, isExportAll);
		return peroidBalanceRpt;
	}

	/**
	 * Keeps only rows whose flex column is 0 for every map entry whose value prints as "0" or "".
	 * For example, {f1:"0", f2:"88"} applies only "f1=0"; f2 was already restricted in the ORM
	 * query. The map and its values must be non-null because toString is called on each value.
	 */
	DataSet filterFlexMap(DataSet balanceDS, Map<String, Object> flexMap){
		Set<Map.Entry<String, Object>> entrySet = flexMap.entrySet();
		for(Map.Entry<String, Object> entry : entrySet) {
			String flexitem = entry.getKey();
			Object value = entry.getValue();
			if("0".equalsIgnoreCase(value.toString()) || "".equalsIgnoreCase(value.toString())) {
				balanceDS = balanceDS.filter(flexitem + "=0");
			}
		}
		return balanceDS;
	}
	
	/**
	 * Merges period balance log rows into one period's balance. Log rows of this period add to
	 * period and year debit/credit, with end = debit - credit and begin left null. Log rows of
	 * earlier periods turn their net amount into begin and end and still add to the year totals;
	 * their period columns are replaced by null. Example: an earlier log row with debitlocal 100
	 * and creditlocal 30 adds 70 to beginlocal and endlocal, 100 to yeardebitlocal and 30 to
	 * yearcreditlocal.
	 */
	DataSet dealWtihBalnaceLog(Long periodId, DataSet periodBalanceDs, DataSet balanceLogDataDs) {
		// Both inputs are copied because the caller passes the same log data set again for every
		// period in its loop.
		DataSet balanceLog = balanceLogDataDs.copy();
		DataSet periodBalance = periodBalanceDs.copy();
		String[] beginArray = BEGIN_PROP.split(",");
		List<String> mergedList = new ArrayList<>();
		mergedList.addAll(Arrays.asList(beginArray));
		DataSet equalDs = balanceLog.filter("period=" + periodId);
		equalDs = equalDs.addNullField(mergedList.toArray(new String[0]))
				.addField("debitfor", "yeardebitfor")
				.addField("creditfor", "yearcreditfor")
				.addField("debitlocal", "yeardebitlocal")
				.addField("creditlocal", "yearcreditlocal")
				.addField("debitqty", "yeardebitqty")
				.addField("creditqty", "yearcreditqty")
				.addField("debitfor-creditfor", "endfor")
				.addField("debitlocal-creditlocal", "endlocal")
				.addField("debitqty-creditqty", "endqty")
				.addField(String.valueOf(periodId), "periodid");
		// Year fields are derived from debit/credit before removeFields drops the period columns,
		// so the earlier-period rows still feed the year totals.
		DataSet lessDs = balanceLog.filter("period<" + periodId);
		lessDs = lessDs.addField("debitfor", "yeardebitfor")
				.addField("creditfor", "yearcreditfor")
				.addField("debitlocal", "yeardebitlocal")
				.addField("creditlocal", "yearcreditlocal")
				.addField("debitqty", "yeardebitqty")
				.addField("creditqty", "yearcreditqty")
				.addField("debitfor-creditfor", "endfor")
				.addField("debitlocal-creditlocal", "endlocal")
				.addField("debitqty-creditqty", "endqty")
				.addField("debitfor-creditfor", "beginfor")
				.addField("debitlocal-creditlocal", "beginlocal")
				.addField("debitqty-creditqty", "beginqty")
				.addField(String.valueOf(periodId), "periodid")
				.removeFields(DCP_PROP.split(","))
				.addNullField(DCP_PROP.split(","));

		// The log rows are projected onto the balance column list and order so that the union
		// lines up by position. Log columns absent from the balance are dropped.
		List<String> selList = new ArrayList<>(1);
		Field[] fieldsBal = periodBalance.getRowMeta().getFields();
		for (Field field : fieldsBal) {
			selList.add(field.getName());
		}

		equalDs = equalDs.select(selList.toArray(new String[0]));
		lessDs = lessDs.select(selList.toArray(new String[0]));
		Map<String, List<String>> amountFieldMap = getAmountFieldBySet(periodBalance);
		List<String> sums = amountFieldMap.get("sums");
		List<String> groups = amountFieldMap.get("groups");
		// After the union, grouping by every non-amount column collapses each log row into the
		// matching balance row and sums the amounts.
		periodBalance = periodBalance.union(new DataSet[]{equalDs, lessDs});
		GroupbyDataSet gDataSet = periodBalance.groupBy(groups.toArray(new String[0]));
		for (String sumField : sums) {
			gDataSet = gDataSet.sum(sumField);
		}
		periodBalance = gDataSet.finish();
		return periodBalance;
	}

	/**
	 * Queries gl_balance through a dynamic entity built by FlexDynamicOrmBuildHelper. The select
	 * list combines the fixed balance fields with the assist fields it returns. Each flex value
	 * other than "0", "-1" or "" becomes an "in" filter on assgrp_<key>.assval. The filter list
	 * from balanceQFiltersInfo is extended in place and is not copied.
	 */
	DataSet queryBalanceORM(ReportQueryParam reportQueryParam ,Map<String, Object> flexMap, Tuple<List<QFilter>, IAccountTreeModel> balanceQFiltersInfo){
		FlexDynamicOrmVO dynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_balance",reportQueryParam, OrmJoinType.AUTO, true);
		MainEntityType mainEntityType = dynamicOrmVO.getMainEntityType();
		List<String> asssSelectFields = dynamicOrmVO.getSelectFields();
		List<QFilter> balanceORMQfilter = dynamicOrmVO.getFilters();
		List<String> buildSelectFieldStr = buildBalanceSelectField();
		buildSelectFieldStr.addAll(asssSelectFields);
		String selectFieldStr = String.join(",",buildSelectFieldStr);
		String orderBy = null;
		List<QFilter> balanceQfilters = balanceQFiltersInfo.item1;
		if(null != flexMap) {
			flexMap.entrySet().stream().forEach(entry->{
				String key = entry.getKey();
				Object value = entry.getValue();
				if(!"0".equalsIgnoreCase(entry.getValue().toString()) && !"-1".equalsIgnoreCase(entry.getValue().toString()) && !"".equalsIgnoreCase(entry.getValue().toString())) {
					QFilter qFilterFlex = new QFilter("assgrp_"+key+".assval","in",value);
					balanceQfilters.add(qFilterFlex);
				}
			});
		}
		balanceQfilters.addAll(balanceORMQfilter);
		DataSet balanceData = queryBalanceByAssist(mainEntityType, selectFieldStr, balanceQfilters.toArray(new QFilter[0]), orderBy, -1, "gl_balance");
		return balanceData;
	}

	/**
	 * Queries gl_balance_log in the same way as the balance table. The select list is reduced to
	 * org, account, assgrp, period, the period debit/credit fields, currency, measureunit and the
	 * assist fields.
	 */
	DataSet queryBalaneLogORM(ReportQueryParam reportQueryParam,Map<String, Object> flexMap,Tuple<List<QFilter>, IAccountTreeModel> balanceLogQFiltersInfo){
		FlexDynamicOrmVO dynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_balance_log",reportQueryParam, OrmJoinType.AUTO, true);
		MainEntityType mainEntityType = dynamicOrmVO.getMainEntityType();
		List<String> asssSelectFields = dynamicOrmVO.getSelectFields();
		List<QFilter> balanceLogORMQfilter = dynamicOrmVO.getFilters();
		List<String> buildSelectFieldStr = buildBalanceSelectField();
		// These remove calls match because buildBalanceSelectField stores each field group as one
		// element equal to the constant string.
		buildSelectFieldStr.remove("endperiod");
		buildSelectFieldStr.remove(BEGIN_PROP);
		buildSelectFieldStr.remove(END_PROP);
		buildSelectFieldStr.remove(YEAR_PROP);
		buildSelectFieldStr.addAll(asssSelectFields);
		String selectFieldStr = String.join(",",buildSelectFieldStr);
		String orderBy = null;
		List<QFilter> balanceLogQfilters = balanceLogQFiltersInfo.item1;
		balanceLogQfilters.addAll(balanceLogORMQfilter);
		if(null != flexMap) {
			flexMap.entrySet().stream().forEach(entry->{
				String key = entry.getKey();
				Object value = entry.getValue();
				if(!"0".equalsIgnoreCase(entry.getValue().toString()) && !"-1".equalsIgnoreCase(entry.getValue().toString()) && !"".equalsIgnoreCase(entry.getValue().toString())) {
					QFilter qFilterFlex = new QFilter("assgrp_"+key+".assval","in",value);
					balanceLogQfilters.add(qFilterFlex);
				}
			});
		}
		DataSet balanceLogData = queryBalanceLog(mainEntityType, selectFieldStr, balanceLogQfilters.toArray(new QFilter[0]), orderBy, -1);
		return balanceLogData;
	}
	
	/**
	 * Final shaping step. It applies zero filters, renames measureunit, and marks detail rows with
	 * rowtype 1. It appends rowtype 2 subtotals, adds currency columns, sorts, and filters by leaf
	 * flag or account level.
	 */
	DataSet assitBalanceReportProcess(ReportQueryParam reportQueryParam,DataSet ds, Map<String, Object> flexMap, boolean isOnlyLeafAccountFlag, boolean isExportAll) {
		FilterInfo filterInfo = reportQueryParam.getFilter();
		//当前辅助项分组金额为0不显示过滤
		if (filterInfo.getBoolean("nodisplayforzero")) {
			// This runs before sumBalanceByPeriod, so rows removed here are also left out of the
			// subtotals.
			ds = ds.filter("debitlocal != 0.0 or creditlocal != 0.0");
		}

		//期末余额金额为0不显示过滤
		if (filterInfo.getBoolean("balancezero")) {
			ds = ds.filter("endlocal != 0.0");
		}
		// Copies measureunit into measureunitid and drops the original, which renames the column.
		ds = ds.addField("measureunit", "measureunitid").removeFields(new String[]{"measureunit"});
		ds = ds.addField("1","rowtype");
		// Subtotals are computed from the rows already tagged rowtype 1, and they replace that
		// value with "2".
		DataSet sumDs = sumBalanceByPeriod(ds,reportQueryParam);
		ds = ds.union(sumDs);
		// 查询账簿信息
		long orgId = filterInfo.getLong("org");
		long bookTypeId = filterInfo.getLong("booktype");
		AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId,bookTypeId);
		long basecurrencyId = accountBookInfo.getBaseCurrencyId();
		ds = ds.addField(String.valueOf(basecurrencyId),"basecurrency");
		// In base-currency mode groupByBalanceData grouped without the currency column, so
		// currencyid can only be derived when that column is still present.
		if(!isBaseCurrency) {
			ds = ds.addField("currency","currencyid");
		}
		// In both branches rowtype comes last, so each subtotal row (2) sorts after the detail
		// rows (1) of the same period and flex values. Normal mode sorts by period first;
		// export-all sorts by the flex columns first.
		List<String> list = new ArrayList<>(1);
		if(isExportAll) {
			list.addAll(reportQueryParam.getFilter().getFlexFilterItems().stream().map(i -> i.getPropName()+" desc" ).collect(Collectors.toList()));
			list.add("periodid");
			list.add("rowtype");
		}else {
			list.add("periodid");
			list.addAll(flexMap.keySet().stream().map(key -> key+" desc").collect(Collectors.toList()));
			list.add("rowtype");
		}
		logger.info("export order by"+JSON.toJSONString(list));
		ds = ds.orderBy(list.toArray(new String[0]));
		// Subtotal rows have _tag_leaf false and no account level, so "rowtype=2" keeps them
		// through both filters.
		if (isOnlyLeafAccountFlag) {
			ds = ds.filter("_tag_leaf = true or  rowtype=2");
		} else {
			String level = filterInfo.getString("accountlevel");
			ds = ds.filter("accountlevel <="+Integer.valueOf(level) + " or rowtype=2");
		}
		return ds;
	}

	/**
	 * Collapses a period's rows by all non-amount columns. In base-currency mode currency is
	 * dropped from the key and only *local amounts are summed, plus *qty when isHasMeasure. The
	 * remaining amount columns come back as nulls. Example: of beginfor, beginlocal and beginqty
	 * with no measure, only beginlocal is summed, and beginfor and beginqty become null columns.
	 */
	DataSet groupByBalanceData(DataSet dataSet, boolean isHasMeasure) {
		Map<String, List<String>> amountFieldMap = getAmountFieldBySet(dataSet);
		List<String> sums = amountFieldMap.get("sums");
		List<String> groups = amountFieldMap.get("groups");
		List<String> sumsLocal = new ArrayList<>(1);
		List<String> removeStr = new ArrayList<>(1);
		for(String item : sums) {
			if(item.endsWith("local")) {
				sumsLocal.add(item);
				continue;
			}
			if(isHasMeasure) {
				if(item.endsWith("qty")) {
					sumsLocal.add(item);
					continue;
				}
			}
			removeStr.add(item);
			
		}
		// Other currency modes keep currency in the key and sum every amount column.
		DataSet groupBydataSet;
		if(isBaseCurrency) {
			groups.remove("currency");
			GroupbyDataSet gDataSet = dataSet.groupBy(groups.toArray(new String[0]));
			for (String field : sumsLocal) {
				gDataSet = gDataSet.sum(field);
			}
			groupBydataSet = gDataSet.finish().addNullField(removeStr.toArray(new String[0]));
		}else {
			GroupbyDataSet gDataSet = dataSet.groupBy(groups.toArray(new String[0]));
			for (String field : sums) {
				gDataSet = gDataSet.sum(field);
			}
			groupBydataSet = gDataSet.finish();
		}
		return groupBydataSet;
	}

	/**
	 * Builds one subtotal row for each combination of flex values and periodid. Only leaf rows are
	 * used, so rolled-up parent rows are not counted twice. Only debitlocal, creditlocal,
	 * yeardebitlocal and yearcreditlocal are summed. Example: leaf rows for the same period and
	 * flex values with debitlocal 10 and 20 give one row with debitlocal 30 and rowtype 2.
	 */
	DataSet sumBalanceByPeriod(DataSet dataSet,ReportQueryParam reportQueryParam) {
		dataSet = dataSet.filter("_tag_leaf =true");
		Map<String, List<String>> amountFieldMap = getAmountFieldBySet(dataSet);
		List<String> groups = amountFieldMap.get("groups");
		List<String> sums = amountFieldMap.get("sums");
		// Flex filter property names are used as group columns, so the balance rows must carry a
		// column for each of them.
		List<String> groupSum = reportQueryParam.getFilter().getFlexFilterItems().stream().map(i -> i.getPropName() ).collect(Collectors.toList());
		groupSum.add("periodid");
		groups.removeAll(groupSum);
		GroupbyDataSet groupSet = dataSet.groupBy(groupSum.toArray(new String[0]));
		Set<String> sumFildSets = new HashSet<>();
		sumFildSets.add("debitlocal");
		sumFildSets.add("creditlocal");
		sumFildSets.add("yeardebitlocal");
		sumFildSets.add("yearcreditlocal");
		List<String> sumsLocal = new ArrayList<>(1);
		for(String item : sums) {
			if(sumFildSets.contains(item)) {
				sumsLocal.add(item);
				continue;
			}
		}
		if(sumsLocal.isEmpty()) {
			logger.error("汇总字段错误");
		}
		for (String field : sumsLocal) {
			groupSet.sum(field);
		}
		DataSet finish = groupSet.finish();
		// Every other column is filled in so the result can be unioned with the detail rows.
		// Amounts become null, rowtype becomes "2", _tag_leaf becomes false, and the remaining
		// group columns become null.
		groups.remove("periodid");
		sums.removeAll(sumsLocal);
		for(String field : sums) {
			finish = finish.addNullField(field);
		}

		for(String field : groups) {
			if(field.equals("rowtype")) {
				finish = finish.addField("2", field);
			}else if(field.equals(TAG_LEAF)) {
				finish = finish.addField("false", TAG_LEAF);
			}else {
				finish = finish.addNullField(field);
			}
		}
		// Reorders the subtotal columns into the detail set's order, because the union matches
		// columns by position.
		Field[] fields = dataSet.getRowMeta().getFields();
		List<String> fieldAll = Arrays.stream(fields).map(fieldItem ->fieldItem.getName()).collect(Collectors.toList());
		finish = finish.select(fieldAll.toArray(new String[0]));
		return finish;
	}

	/**
	 * Adds account id, number and level to each balance row. Leaf rows join on accountmasterid,
	 * because the balance stores the account master id. Rolled-up rows join on accountid, which
	 * matches the parent value that levelSumAccountBalance puts into account. Both joins are
	 * INNER, and the result is sorted by account number.
	 */
	DataSet joinBalanceByAssis(QueryParamRpt queryParamRpt, DataSet balanceDataDs) {
		Field[] fields = balanceDataDs.getRowMeta().getFields();
		Set<String> leftSelectSet = new HashSet<>(10);
		for (Field field : fields) {
			String name = field.getName().toLowerCase();
			leftSelectSet.add(name);
		}
		String[] leftSelector = leftSelectSet.toArray(new String[0]);
		Set<String> accSelectSet = new HashSet<>(1);
		accSelectSet.add("id");
		accSelectSet.add("masterid");
		accSelectSet.add("number");
		accSelectSet.add("level");
		accSelectSet.add("parent");
		//余额中的科目如果在查询到的科目中不存在，则不显示
		StringJoiner acctJoiner = new StringJoiner(",");
		for (String accSelect : accSelectSet) {
			// Each account field gets an "account" prefix alias, for example "level as
			// accountlevel", so it cannot clash with balance column names.
			acctJoiner.add(accSelect + " as account" + accSelect);
		}
		DataSet accountDs = RptAccountServiceHelper.queryAccountByEOrgAndAssistItems(queryParamRpt, acctJoiner.toString(),null);
		logger.info("accountDs is:");
		accountDs.print(true);
		//查询父节点
		Set<Object> accIds = new HashSet<>();
		Set<Object> accParentIds = new HashSet<>();
		// Parents that are not already in the account set are queried and unioned in. Otherwise
		// rolled-up parent rows would find no partner in the inner join and drop out.
		for(Row row : accountDs.copy()) {
			accIds.add(row.getLong("accountid"));
			accParentIds.add(row.getLong("accountparent"));
		}
		accParentIds.removeAll(accIds);
		DataSet accountParentDs = RptAccountServiceHelper.queryAccountDataByEOrg(queryParamRpt, acctJoiner.toString(),new QFilter("id", "in", accParentIds));
		if(!accountParentDs.isEmpty()) {
			accountDs = accountDs.union(accountParentDs);
		}
		DataSet ds_leaf = balanceDataDs.filter("_tag_leaf = true")
				.join(accountDs, JoinType.INNER).on("account", "accountmasterid")
				.select(leftSelector, new String[]{"accountid", "accountnumber" , "accountlevel"})
				.finish();

		DataSet ds_leaf_no = balanceDataDs.filter("_tag_leaf = false")
				.join(accountDs, JoinType.INNER).on("account", "accountid")
				.select(leftSelector, new String[]{"accountid", "accountnumber", "accountlevel"})
				.finish();
		return ds_leaf.union(ds_leaf_no).orderBy(new String[]{"accountnumber"});
	}

	/**
	 * Computes the balance of each period in the range separately. Periods come from bd_period
	 * between the start and end ids, limited to the filter's period type and sorted by number. For
	 * each period it groups the balance, tags periodid, merges log rows, subtracts P&L vouchers
	 * and regroups. The per-period sets are then concatenated in period order.
	 */
	public DataSet queryBalanceByAssistRptPeriod(DataSet balanceDataDs, DataSet balanceLogDataDs, DataSet plVoucherDs, FilterInfo filterInfo, boolean isDealWithLog,boolean isDealWithPLVoucher) {
		long startPeriodId = filterInfo.getLong(startPeriod);
		long endPeriodId = filterInfo.getLong(endPeriod);
		// Quantities are kept in base-currency grouping when measure units are selected or the
		// showqty option is set.
		boolean isHasMeasure = (filterInfo.getDynamicObjectCollection("measureunits") != null)||filterInfo.getBoolean("showqty");
		Map<Long, DataSet> periodBalances = new LinkedHashMap<>(1);
		QFilter f = new QFilter("id", ">=", startPeriodId);
		QFilter h = new QFilter("id", "<=", endPeriodId);
		QFilter s = new QFilter("periodtype", "=", filterInfo.getDynamicObject("periodtype").getLong("id"));
		DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id,number,name", new QFilter[]{f, h, s},
				"number");
		for (DynamicObject period : periods) {
			// A fresh copy is used for each period because the same balance data set is read again
			// on the next iteration.
			DataSet balanceData = balanceDataDs.copy();
			Long periodId = period.getLong("id");
			logger.info("开始计算期间余额：" + period.getString("number"));
			DataSet periodBalanceDs = getGroupBalance(balanceData, periodId);
			periodBalanceDs = periodBalanceDs.addField(String.valueOf(periodId), "periodid");
			if (isDealWithLog) {
				periodBalanceDs = dealWtihBalnaceLog(periodId, periodBalanceDs, balanceLogDataDs);
			}
			if (isDealWithPLVoucher && null!= plVoucherDs) {
				periodBalanceDs = dealWtihPLVoucher(periodId, periodBalanceDs, plVoucherDs);
			}
			periodBalanceDs = groupByBalanceData(periodBalanceDs, isHasMeasure);
			periodBalances.put(period.getLong("id"), periodBalanceDs);
		}
		List<DataSet> dataSetList = new ArrayList<>(periodBalances.values());
		DataSet periodBalance = mergeDataSets(dataSetList);
		return periodBalance;
	}

	/**
	 * Concatenates the sets row by row into a builder that uses the first set's row metadata. Rows
	 * are appended by position, so each set must share that column layout. An empty list yields an
	 * empty data set.
	 */
	private DataSet mergeDataSets(List<DataSet> dataSets) {
		if (!dataSets.isEmpty()) {
			DataSet firstDataSet = dataSets.get(0);
			RowMeta rowMeta = firstDataSet.getRowMeta();
			DataSetBuilder builder = Algo.create("mergeDataSets").createDataSetBuilder(rowMeta);
			for (DataSet ds : dataSets) {
				for (Row row : ds) {
					builder.append(row);
				}
			}
			DataSet mergeDataSets = builder.build();
			return mergeDataSets;
		} else {
			return DataSetHelper.createEmptyDataSet();
		}
	}
	
	/**
	 * The id passed in is the period being computed. Rows after that period are dropped, and
	 * groupSum receives the id as both begin and end period. The grouping includes period and
	 * endperiod, which are removed afterwards along with assgrp. Several rows can therefore still
	 * share the same remaining key; they are collapsed by later groupings.
	 */
	DataSet getGroupBalance(DataSet ds, Long startPeriodId) {
		ds = ds.filter("period <= " + startPeriodId);
		Map<String, List<String>> amountFieldMap = getAmountFieldBySet(ds);
		List<String> groups = amountFieldMap.get("groups");
		List<String> sums = amountFieldMap.get("sums");
		List<String> periods = amountFieldMap.get("periods");
		groups.addAll(periods);
		GroupbyDataSet groupSet = ds.groupBy(groups.toArray(new String[0]));
		groupSum(sums, groupSet, startPeriodId, startPeriodId);
		DataSet finish = groupSet.finish();
		logger.info("期间余额表----------" + startPeriodId
				+ "----------------------------");
		List<String> fieldsremove = new ArrayList<>(1);
		fieldsremove.add("assgrp");
		fieldsremove.addAll(periods);
		finish = finish.removeFields(fieldsremove.toArray(new String[0]));
		return finish;
	}

	/**
	 * Reads the account view entity with the given selector and filter, with no ordering.
	 */
	private DataSet getAccountSet(String selector, QFilter filter) {
		return QueryServiceHelper.queryDataSet("AssistBalanceQueryService.account",
				"bd_accountview",
				selector, filter.toArray(), null);
	}

	/**
	 * Builds an account tree model limited to the account ids found in the balance rows. Only-leaf
	 * balances are requested when an account filter has a value and ReportHelper.getLevelFilter()
	 * is true.
	 */
	private IAccountTreeModel getAccTreeModleInBalance(FilterInfo filterInfo, DataSet balance) {
		long orgId = filterInfo.getLong("org");
		long accountTableId = filterInfo.getLong("accounttable");
		long endPeriodId = filterInfo.getLong("endperiod");
		Set<Long> accountIds = new HashSet<>(1);
		for(Row row:balance) {
			accountIds.add(row.getLong("account"));
		}
		boolean isShowLeafAccount = false;
		QueryParam queryParam = new QueryParam();
		queryParam.setAccountFilter(new QFilter("id", "in", accountIds));
		queryParam.setSpecialAccount(false);
		FilterItemInfo itemInfo = filterInfo.getFilterItem("account");
		if (itemInfo != null && itemInfo.getValue() != null && ReportHelper.getLevelFilter()) {
			isShowLeafAccount = true;
		}
		queryParam.setOnlyLeafAcctBal(isShowLeafAccount);
		IAccountTreeModel accTreeModel = IAccountTreeModel.getInstance(new Long[]{orgId}, accountTableId, endPeriodId,
				queryParam);
		return accTreeModel;
	}

	DataSet sumAccountBalance(IAccountTreeModel accountModel, DataSet balance) {
		 return levelSumAccountBalance(accountModel,balance);
		}

	/**
	 * Rolls balance amounts up the account tree one level per pass. Each pass joins the current
	 * rows to the tree data on org and account = masterid, takes the tree's parent as the new
	 * account, drops account 0, and sums by the non-amount columns. Example: two leaves with
	 * debitlocal 10 and 20 under one parent give a parent row of 30 in the first pass, and that
	 * row moves up again in the next pass. The passes stop when a join returns no rows.
	 */
	private DataSet levelSumAccountBalance(IAccountTreeModel accountModel, DataSet balance) {
		//不汇总辅助项组合
		boolean notSumAssgrp = false;
		Field[] fields = balance.getRowMeta().getFields();
		Set<String> sumFieldSet = new HashSet<>(8);
		Set<String> groupFieldSet = new HashSet<>(8);
		List<String> selectSet = new ArrayList<>(8);
		Set<String> leftSelectSet = new HashSet<>(8);
		for (Field field : fields) {
			String name = field.getName().toLowerCase();
			selectSet.add(name);
			if (!"account".equalsIgnoreCase(name)) {
				leftSelectSet.add(name);
			}

			// Decimal columns and count are summed; all other columns, account included, form the
			// grouping key.
			if (field.getDataType() instanceof BigDecimalType || "count".equalsIgnoreCase(name)) {
				sumFieldSet.add(name);
			} else {
				groupFieldSet.add(name);
			}
		}
		String[] groupFields = groupFieldSet.toArray(new String[0]);
		String[] sumFields = sumFieldSet.toArray(new String[0]);
		String[] selector = selectSet.toArray(new String[0]);
		String[] leftSelector = leftSelectSet.toArray(new String[0]);
		DataSet pacctDataSet = balance;
		DataSet sumDataSet = null;
		boolean existParent = false;
		// The loop runs only if at least one tree row has a non-null third element, which is the
		// parent slot the join relies on.
		for(Object[] acc : accountModel.getAccountTreeData()) {
			if(acc[2] != null) {
				existParent = true;
				break;
			}
		}
		// 逐级向上关联父科目进行汇总，直到无父科目
		while (existParent) {
			// Each pass copies its input because balance itself is still needed after the loop,
			// when the leaf rows are tagged.
			DataSet ds = pacctDataSet.copy()
					.join(accountModel.getTreeDataSet(), JoinType.INNER).on("org", "org").on("account", "masterid")
					.select(leftSelector, new String[]{"parent account"}).finish()
					.filter("account !=0");
			if (!ds.hasNext()) {
				break;
			}
			GroupbyDataSet group = ds.groupBy(groupFields);
			for (String sumField : sumFields) {
				group.sum(sumField);
			}
			pacctDataSet = group.finish().select(selector);
			sumDataSet = (sumDataSet == null) ? pacctDataSet : sumDataSet.union(pacctDataSet);
		}
		DataSet levelSumBalacneDs;
		// Rows from all passes are grouped once more so that rows with the same key collapse.
		// Original rows are then tagged _tag_leaf true and sums false before the union.
		if (sumDataSet != null) {
			GroupbyDataSet group = sumDataSet.groupBy(groupFields);
			for (String sumField : sumFields) {
				group.sum(sumField);
			}
			sumDataSet = group.finish().select(selector);
			if (notSumAssgrp) {
				sumDataSet = sumDataSet.addField("0L", "assgrp");
				//字段顺序需要与源表一致
				List<String> cols = BDUtil.getDataSetCols(balance);
				sumDataSet = sumDataSet.select(cols.toArray(new String[0]));
			}
			levelSumBalacneDs = balance.addField("true", TAG_LEAF)
					.union(sumDataSet.addField("false", TAG_LEAF));
		}else {
			levelSumBalacneDs = balance.addField("true", TAG_LEAF);
		}
		return levelSumBalacneDs;
	}

	/**
	 * Turns each amount column into a conditional sum over the rows of one group. begin takes the
	 * row's own begin when period equals beginPeriod; otherwise it takes the end value of a row
	 * that started earlier and ends after beginPeriod. Period debit/credit count only rows from
	 * beginPeriod on. End counts rows with period <= endPeriod < endperiod. count covers the
	 * inclusive range. Tests use contains on joined lists, so order matters: debitlocal also
	 * appears inside yeardebitlocal, but the DCP check catches it first.
	 */
	private void groupSum(List<String> sums, GroupbyDataSet groupSet, Long beginPeriod, Long endPeriod) {
		for (String field : sums) {
			if (getBEGIN_PROP().contains(field)) {
				groupSet.sum("case when period =" + beginPeriod + THEN + field + " when period < " + beginPeriod 
						+ " and endperiod > " + beginPeriod + THEN + field.replace("begin", "end") + ELSE0_0END, field);
			} else if (getDCP_PROP().contains(field)) {
				groupSet.sum("case when period >=" + beginPeriod + THEN + field + ELSE0_0END, field);
			} else if (getYEAR_PROP().contains(field)) {
				// The year boundary is the end period id truncated to a multiple of
				// PeriodUtil.YEAR_PERIOD_L. Rows on or before that boundary are left out of the
				// year totals, and an end period of 0 sums the whole column.
				if(endPeriod == 0) {
					groupSet.sum(field);
				}else {
					groupSet.sum("case when endperiod >" + endPeriod + " and period <=" + endPeriod + " and (period >"
							+ ((endPeriod/PeriodUtil.YEAR_PERIOD_L)*PeriodUtil.YEAR_PERIOD_L) + ")"+ THEN + field + ELSE0_0END, field);
				}
			} else if (getEND_PROP().contains(field)) {
				groupSet.sum("case when period<=" + endPeriod + " and endperiod >" + endPeriod + THEN + field + ELSE0_0END,
						field);
			} else if ("count".equals(field)) {
				groupSet.sum("case when period >=" + beginPeriod + " and period <= " + endPeriod + THEN + field + ELSE0END, field);
			}
		}
	}

	/**
	 * Splits a data set's lower-cased column names into three new mutable lists. Decimal columns
	 * and count go to "sums", period and endperiod go to "periods", and everything else goes to
	 * "groups". Callers add to and remove from these lists freely.
	 */
	Map<String, List<String>> getAmountFieldBySet(DataSet ds) {
		Map<String, List<String>> amountFieldMaps = new HashMap<>(1);
		List<String> groups = new ArrayList<>(1);
		List<String> sums = new ArrayList<>(1);
		List<String> periods = new ArrayList<>(1);
		Field[] fields = ds.getRowMeta().getFields();
		for (Field field : fields) {
			String name = field.getName().toLowerCase();
			if (field.getDataType() instanceof BigDecimalType || "count".equals(name)) {
				sums.add(name);
			} else {
				if (name.equals("period") || name.equals("endperiod")) {
					periods.add(name);
				} else {
					groups.add(name);
				}
			}
		}
		amountFieldMaps.put("groups", groups);
		amountFieldMaps.put("periods", periods);
		amountFieldMaps.put("sums", sums);
		return amountFieldMaps;
	}

	/**
	 * 构建科目余额表查询字段
	 * 
	 * @return
	 */
	public List<String> buildBalanceSelectField() {
		// The field groups are added unsplit; String.join in the callers expands them into the
		// comma-separated select string.
		List<String> selectFields = new ArrayList<>(1);
		selectFields.add("org");
		selectFields.add("account");
		selectFields.add("assgrp");
		selectFields.add("period");
		selectFields.add("endperiod");
		selectFields.add(BEGIN_PROP);
		selectFields.add(END_PROP);
		selectFields.add(DCP_PROP);
		selectFields.add(YEAR_PROP);
		selectFields.add("currency");
		selectFields.add("measureunit");
		return selectFields;
	}
	
	/**
	 * 构建凭证查询字段
	 * 
	 * @return
	 */
	public List<String> buildVoucherSelectField() {
		// Aliases voucher entry fields to balance column names. The account becomes its master id,
		// and the original-currency amounts become debitfor/creditfor. Quantity stays a single
		// column that dealWtihPLVoucher later splits into debitqty and creditqty.
		List<String> selectFields = new ArrayList<>(1);
		selectFields.add("org");
		selectFields.add("booktype");
		selectFields.add("period");
		String voucherEntryFields = "entries.account.masterid account,"
				+ "entries.assgrp assgrp,"
				+ "entries.currency currency,"
				+ "entries.measureunit measureunit,"
				+"entries.quantity quantity, entries.debitlocal debitlocal,"
				+ "entries.debitori debitfor,"
				+ "entries.creditlocal creditlocal,"
				+ "entries.creditori creditfor";
		selectFields.add(voucherEntryFields);
		return selectFields;
	}
	
	/**
	 * Builds the balance filters and the account tree used to refine them. When the book type is
	 * 0, the org's default book is used. Selected accounts are expanded to their leaf ids; with no
	 * selection, every account from the report helper is used. The checkArgument call throws if no
	 * account id is found. The account filter uses the tree model's refined ids rather than the
	 * raw selection.
	 */
	Tuple<List<QFilter>, IAccountTreeModel> buildBalanceQFilters(QueryParamRpt qParam, int balanceType) {
		FilterInfo filterInfo = qParam.getFilterInfo();
		long orgId = filterInfo.getLong("org");
		Long[] orgIds = new Long[]{orgId};
		long accountTableId = filterInfo.getLong("accounttable");
		long beginPeriodId = filterInfo.getLong("startperiod");
		long endPeriodId = filterInfo.getLong("endperiod");
		long bookTypeId = filterInfo.getLong("booktype");
		if(bookTypeId == 0) {
			AccountBookInfo defaultBook = AccSysUtil.getDefaultBookFromAccSys((Long)filterInfo.getDynamicObject("org").getPkValue());
			if(defaultBook != null) {
				bookTypeId = defaultBook.getBookTypeId();
			}
		}
		Set<Long> acctIds = new HashSet<>(1);
		// 科目ID
		Set<Long> acctLeafIds = new HashSet<>(1);
		if (!CollectionUtils.isEmpty(filterInfo.getDynamicObjectCollection("account"))) {
			acctIds = filterInfo.getDynamicObjectCollection("account").stream()
					.map(DataEntityBase::getPkValue).map(Long.class::cast).collect(Collectors.toSet());
			Map<Long, Set<Long>> acctMaps = AccountUtils.getLeafAcctIdById(orgId, accountTableId, acctIds, null);
			for (Map.Entry<Long, Set<Long>> acct : acctMaps.entrySet()) {
				acctLeafIds.addAll(acct.getValue());
			}
		} else {
			DataSet accountDs =RptAccountServiceHelper.queryAccountByEOrgAndAssistItems(qParam, "id",null);
			for(Row account: accountDs) {
				acctLeafIds.add(account.getLong("id"));
			}
		}
		// 重新构造Account Filter
		boolean isShowLeafAccount = false;
		Preconditions.checkArgument(!CollectionUtils.isEmpty(acctLeafIds));
		QueryParam accQueryParam = new QueryParam();
		accQueryParam.setAccountFilter(new QFilter("id", "in", acctLeafIds));
		accQueryParam.setSpecialAccount(false);
		FilterItemInfo itemInfo = filterInfo.getFilterItem("account");
		if (itemInfo != null && itemInfo.getValue() != null && ReportHelper.getLevelFilter()) {
			isShowLeafAccount = true;
		}
		accQueryParam.setOnlyLeafAcctBal(isShowLeafAccount);
		IAccountTreeModel accTreeModel = IAccountTreeModel.getInstance(orgIds, accountTableId, endPeriodId,
				accQueryParam);
		Set<Long> refinedFilterAccIds = accTreeModel.getFilterAccountIds();
		// 币别ID
		String currencyVal = filterInfo.getString("currency");
		// Besides building the currency filter, this sets the isBaseCurrency field that later
		// grouping depends on. "basecurrency" and "allcurrency" add no currency filter, and any
		// other value is parsed as a currency id.
		isBaseCurrency = "basecurrency".equals(currencyVal);
		Set<Long> currencies = new HashSet<>(1);
		if (!"basecurrency".equals(currencyVal)
				&& !"allcurrency".equals(currencyVal)) {
			long currencyId = Long.parseLong(filterInfo.getString("currency"));
			currencies.add(currencyId);
		}
		// 计量单位
		Set<Long> measureUnitIds = new HashSet<>();
		if (filterInfo.getDynamicObjectCollection("measureunits") != null) {
			DynamicObjectCollection unitsDynColl = filterInfo.getDynamicObjectCollection("measureunits");
			for (DynamicObject dyn : unitsDynColl) {
				measureUnitIds.add(dyn.getLong("id"));
			}
		}
		List<QFilter> qFilters = buildCommonQFilters(orgIds, bookTypeId, accountTableId, currencies, measureUnitIds, refinedFilterAccIds);
		qFilters.add(new QFilter("period", "<=", endPeriodId));
		// The lower bound is the end period id truncated to a multiple of
		// PeriodUtil.TYPE_PERIOD_L. The upper bound is the end period itself.
		qFilters.add(new QFilter("period", ">=", endPeriodId / PeriodUtil.TYPE_PERIOD_L * PeriodUtil.TYPE_PERIOD_L));
		switch (balanceType) {
		case 1:
			// Only for the main balance table. Rows are kept only when their endperiod is one of
			// the ids PeriodUtil.getAvailableEndPeriodIds returns for ids greater than the start
			// period. A start period of 0 skips this filter.
			if (beginPeriodId > 0) {
				qFilters.add(new QFilter("endperiod", "in", 
						PeriodUtil.getAvailableEndPeriodIds(">", beginPeriodId, orgIds)));
			}
			break;
		case 2:
			qFilters.add(new QFilter("calculated", "=", "0"));
			break;
		default:
			break;
		}
		qFilters.addAll(buildComAssistQFilters("", qParam));
		return Tuple.create(qFilters, accTreeModel);
	}

	/**
	 * The "entries." prefix selects the voucher-entry form of the common assist filters, with the
	 * prefix added to each key. Any other prefix returns the balance-table form and ignores the
	 * prefix.
	 */
	private List<QFilter> buildComAssistQFilters(String prefix, QueryParamRpt qParam) {
		if ("entries.".equals(prefix)) {
			return qParam.getComAssistFiltersForBill(key -> prefix + key);
		}
		return qParam.getComAssistFiltersForBal();
	}

	/**
	 * 平衡表查询所需的公共过滤条件
	 * 
	 * @param orgIds
	 * @param bookTypeId
	 * @param accountTableId
	 * @param currencies
	 * @param measureUnitIds
	 * @param accountIds
	 * @return
	 */
	private List<QFilter> buildCommonQFilters(Long[] orgIds, long bookTypeId, long accountTableId,
			Set<Long> currencies, Set<Long> measureUnitIds, Set<Long> accountIds) {
		// Book type, org, account table and account are always filtered. Currency and measure unit
		// are filtered only when their sets are non-empty.
		List<QFilter> qFilters = new ArrayList<>(8);
		qFilters.add(new QFilter("booktype", "=", bookTypeId));
		qFilters.add(new QFilter("org", "in", orgIds));
		qFilters.add(new QFilter("accounttable", "=", accountTableId));
		if (!CollectionUtils.isEmpty(currencies)) {
			qFilters.add(new QFilter("currency", "in", currencies));
		}
		if (!CollectionUtils.isEmpty(measureUnitIds)) {
			qFilters.add(new QFilter("measureunit", "in", measureUnitIds));
		}
		qFilters.add(new QFilter("account", "in", accountIds));
		return qFilters;
	}

	/**
	 * 查询平衡表
	 * 
	 * @param ormBalanceEntity
	 * @param selectors
	 * @param filters
	 * @param queryOrder
	 * @param limit
	 * @param entity
	 * @return
	 */
	DataSet queryBalanceByAssist(MainEntityType ormBalanceEntity, String selectors, QFilter[] filters, String queryOrder, int limit, String entity) {
		// Binds the given entity type to the ORM under the entity name before querying. When
		// DebugTrace is enabled, each filter is logged truncated to 1000 characters. The query
		// time in milliseconds is always logged.
		Preconditions.checkArgument(ormBalanceEntity != null);
		ORM orm = ORM.create();
		orm.setDataEntityType(entity, ormBalanceEntity);
		if (DebugTrace.enable()) {
			LOG.info("balance_query filters :{}, order: {}, limit: {}",
					String.join(" | ",
							Arrays.stream(filters).map(x -> StringUtils.truncate(x.toString(), 1000))
									.collect(Collectors.toList())),
					queryOrder, limit);
		}
		long qTick = System.currentTimeMillis();
		DataSet balance = orm.queryDataSet(AssistTotalBalanceQueryService.class.getName(), entity,
				selectors, Arrays.asList(filters).toArray(new QFilter[0]), queryOrder, limit);
		LOG.info("query balance table cost: {}", System.currentTimeMillis() - qTick);
		return balance;
	}

	/**
	 * 查询期间余额表
	 * @param ormBalanceLogEntity
	 * @param selectors
	 * @param filters
	 * @param queryOrder
	 * @param limit
	 * @return
	 */
	public DataSet queryBalanceLog(MainEntityType ormBalanceLogEntity, String selectors, QFilter[] filters,
			String queryOrder, int limit) {
		// Works like queryBalanceByAssist but always uses gl_balance_log and does not log timing.
		Preconditions.checkArgument(ormBalanceLogEntity != null);
		ORM orm = ORM.create();
		orm.setDataEntityType(ENTITY_BALANCE_LOG, ormBalanceLogEntity);
		if (DebugTrace.enable()) {
			LOG.info("balance_log_query filters :{}, order: {}, limit: {}",
					String.join(" | ",
							Arrays.stream(filters).map(x -> StringUtils.truncate(x.toString(), 1000))
									.collect(Collectors.toList())),
					queryOrder, limit);
		}
		DataSet balance = orm.queryDataSet(AssistTotalBalanceQueryService.class.getName(), ENTITY_BALANCE_LOG,
				selectors, Arrays.asList(filters).toArray(new QFilter[0]), queryOrder, limit);
		return balance;
	}
	
	/**
	 * 查询凭证表
	 * @param ormVoucherEntity
	 * @param selectors
	 * @param filters
	 * @param queryOrder
	 * @param limit
	 * @return
	 */
	public DataSet queryVoucher(MainEntityType ormVoucherEntity, String selectors, QFilter[] filters,
			String queryOrder, int limit) {
		// The ORM binding and debug log match the other queries. The actual read goes through
		// VoucherQueryUtils.ormQueryDataSet with -1 as its limit.
		Preconditions.checkArgument(ormVoucherEntity != null);
		ORM orm = ORM.create();
		orm.setDataEntityType("gl_voucher", ormVoucherEntity);
		if (DebugTrace.enable()) {
			LOG.info("voucher_query filters :{}, order: {}, limit: {}",
					String.join(" | ",
							Arrays.stream(filters).map(x -> StringUtils.truncate(x.toString(), 1000))
									.collect(Collectors.toList())),
					queryOrder, limit);
		}
		return VoucherQueryUtils.ormQueryDataSet(ormVoucherEntity, selectors, filters, queryOrder, -1);
	}

	/**
	 * Strips the brackets from List.toString, so ["a", "b"] becomes "a, b".
	 */
	private String sqltList(List<String> list) {
		String sel = list.toString();
		return sel.substring(1, sel.length() - 1);
	}

	/**
	 * 获取dataset的字段集合
	 * @param dataSet
	 * @return
	 */
	public List<String> getDSFileds(DataSet dataSet) {
		// Returns field aliases rather than names, in row-meta order.
		RowMeta rowMeta = dataSet.getRowMeta();
		Field[] fields = rowMeta.getFields();
		List<String> result = new ArrayList<>(fields.length);
		for (final Field field : fields) {
			final String alias = field.getAlias();
			result.add(alias);
		}
		return result;
	}
	/**
	 * 将凭证分录dataset中的 科目id 转化为科目的主版本id 便于去关联平衡表并使用平衡表已有汇总数据
	 * @param voucherSet 待转化的凭证分录dataset
	 * @return 凭证分录dataset 其中科目字段存放的是科目的主版本id
	 */
	private DataSet actIdToMasterId(DataSet voucherSet) {
		List<String> voucherList = getDSFileds(voucherSet);
		// Does nothing when there is no account column. Otherwise the account ids are looked up in
		// the account view and replaced through an inner join, so rows whose id is not found are
		// dropped.
		if(voucherList.contains("account")) {
			Set<Long> acctIds = new HashSet<>(100);
			// 把凭证分录dataset中的科目id存在一个set集合内，用来与科目dataset进行关联筛选出对应的主版本id
			for(Row row : voucherSet.copy()) {
				long acctId = row.getLong("account");
				acctIds.add(acctId);
			}
			DataSet acctSet = getAccountSet("id, masterid account", new QFilter("id", "in", acctIds));
			List<String> fieldList = getDSFileds(voucherSet);
			fieldList.remove("account");
			voucherSet = voucherSet.join(acctSet, JoinType.INNER).on("account", "id")
								   .select(fieldList.toArray(new String[0]), new String[]{"account"}).finish();
		}
		return voucherSet;
	}

	/**
	 * Reads bd_period with the given selector and filters, with no ordering.
	 */
	private DataSet getPeriodSet(String selector, QFilter[] filters) {
		return QueryServiceHelper.queryDataSet(
				AssistTotalBalanceQueryService.class.getName() + ".period",
				"bd_period", selector, filters, null);
	}

	/**
	 * Collects the ids of the assist item types whose flexfield matches any flex filter property
	 * name.
	 */
	private Set<Long> getAsstactitems(FilterInfo filterInfo) {
		//辅助项控制
		Set<Long> asstactitems = new HashSet<>(1);
		List<String> flexList = new ArrayList<>(1);
		List<FilterItemInfo> items = filterInfo.getFlexFilterItems();
		for (FilterItemInfo filterItemInfo : items) {
			String propName = filterItemInfo.getPropName();
			flexList.add(propName);
		}
		QFilter qFilter = new QFilter("flexfield", "in", flexList);
		DynamicObjectCollection acctTypes = QueryServiceHelper.query(assistType,
				"id,name,valuesource,valuetype", new QFilter[]{qFilter});
		for (DynamicObject acctType : acctTypes) {
			asstactitems.add(acctType.getLong("id"));
		}
		return asstactitems;
	}

	/**
	 * Classifies each flex filter item, in filter order, together with its selected values. Text
	 * items are those with no entity id. Base-data and assistant-data items are split by whether
	 * the entity's primary key is a VarcharProp (string) or not (long). The filter value is cast
	 * to HashSet.
	 */
	private Map<String, Tuple2<String, Set<Object>>> initAssi(FilterInfo filterInfo){
		Map<String, Tuple2<String, Set<Object>>> assistMap = new LinkedHashMap<>();
		List<FilterItemInfo> items = filterInfo.getFlexFilterItems();
		for (FilterItemInfo filterItemInfo : items) {
			String propName = filterItemInfo.getPropName();
			String entityId = fillAssistTypeName(propName);
			Set<Object> value = (HashSet) filterItemInfo.getValue();
			if (entityId == null) {
				//文本
				assistMap.put(propName, new Tuple2(TYPE_TXT, value));
			} else {
				//基础资料 string or long
				IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
				if ((Object) dataEntityType.getPrimaryKey() instanceof VarcharProp) {
					assistMap.put(propName, new Tuple2(TYPE_BASE_STRING, value));
				} else {
					assistMap.put(propName, new Tuple2(TYPE_BASE_LONG, value));
				}
			}
		}
		return assistMap;
	}

	/**
	 * Maps an assist item's value type to the entity that holds its values. "1" uses the type's
	 * valuesource and "2" uses the assistant data detail entity. Any other value returns null,
	 * which means text. A matching assist type row must exist, since the result of queryOne is
	 * read directly.
	 */
	private String fillAssistTypeName(String propName) {
		QFilter qFilter = new QFilter("flexfield", "=", propName);//辅助项名字
		DynamicObject queryOne = QueryServiceHelper.queryOne(assistType, "name,valuesource,valuetype",
				new QFilter[] { qFilter });
		String valType = queryOne.getString("valuetype");
		String entityId = null;
		switch (valType) {
		case "1":// 基础资料
			entityId = queryOne.getString("valuesource");
			break;
		case "2":// 辅助资料
			entityId = "bos_assistantdata_detail";
			break;
		default:// 文本
			break;
		}
		return entityId;
	}
	
	/**
	 * Combines the multi-currency begin fields from MulCurrencyUtil with the base begin fields
	 * into one comma-joined string for the contains tests in groupSum. The three helpers below do
	 * the same for period, year and end fields.
	 */
	private static String getBEGIN_PROP() {
		Set<String> beginSet = MulCurrencyUtil.getBalanceAllMulCurBeginAmounts();
		beginSet.addAll(Arrays.asList(StringUtils.split(BEGIN_PROP, ",")));
		return String.join(",", beginSet);
	}
	
	private static String getDCP_PROP() {
		Set<String> periodSet = MulCurrencyUtil.getBalanceAllMulCurPeriodAmounts();
		periodSet.addAll(Arrays.asList(StringUtils.split(DCP_PROP, ",")));
		return String.join(",", periodSet);
	}
	
	private static String getYEAR_PROP() {
		Set<String> yearSet = MulCurrencyUtil.getBalanceAllMulCurYearAmounts();
		yearSet.addAll(Arrays.asList(StringUtils.split(YEAR_PROP, ",")));
		return String.join(",", yearSet);
	}
	
	private static String getEND_PROP() {
		Set<String> endSet = MulCurrencyUtil.getBalanceAllMulCurEndlocalAmounts();
		endSet.addAll(Arrays.asList(StringUtils.split(END_PROP, ",")));
		return String.join(",", endSet);
	}
	
	/**
	 * Returns true only for a Map whose every value prints as "0", "-1" or "". An empty map also
	 * returns true, and any non-map returns false.
	 */
	private static boolean isAllNull(Object value) {
		boolean isZero = true;
		if(value instanceof Map) {
			Map<String, Object> param = (Map<String, Object>) value;
			Set<Map.Entry<String, Object>> entrySet = param.entrySet();
			for(Map.Entry<String, Object> entry : entrySet) {
				if(!"0".equalsIgnoreCase(entry.getValue().toString()) && !"-1".equalsIgnoreCase(entry.getValue().toString()) && !"".equalsIgnoreCase(entry.getValue().toString())) {
					isZero=false;
					break;
				}
			}
		}else {
			return false;
		}
		if(isZero) {
			return true;
		}else {
			return false;
		}
	}
	
	@Deprecated
	private Boolean getSysParam(Long orgId) {
		ContextUtil.getUserId();
		String key="isDealWithLogConfig";
		Object sysParam = SystemParamServiceHelper.loadAppParameterFromCache(
				new AppParam("83bfebc8000017ac", orgId), key);
		Boolean isDealWithLogConfig = (sysParam != null) && ((Boolean)sysParam).booleanValue();
		return isDealWithLogConfig;
	}
	
	@Deprecated
	private Tuple<Map<String, Set<String>>, DataSet> balanceTransform(DataSet balanceDS) {
        DataSet dataSetAssgrp = balanceDS.copy().select("assgrp").distinct();
        Set<Long> assgrpSet = new HashSet<Long>(1);
        for (Row row : dataSetAssgrp) {
            assgrpSet.add(row.getLong("assgrp"));
        }
        Map<String, Set<String>> flexAll = new HashMap<>();
        Map<Long, Map<String, Object>> assgrpMap = new HashMap<>(1);
        List<String> assgrpCol = new ArrayList<>(1);
        assgrpCol.add("id");
        assgrpCol.add("assvals");
        String assgrpSel = String.join(",", assgrpCol);
        List<QFilter> qFilterLisAssgrp = new ArrayList<>(1);
        qFilterLisAssgrp.add(new QFilter("id", "in", assgrpSet));
        DataSet assgrp = QueryServiceHelper.queryDataSet(this.getClass().getName() + "assgrp", "gl_assist", assgrpSel,
                qFilterLisAssgrp.toArray(new QFilter[0]), "");
        Map<Object, DynamicObject> asstacttypes =  BusinessDataServiceHelper.loadFromCache(
                assistType,"flexfield,number,valuetype,valuesource,assistanttype", new QFilter[] {});
        for (Row row : assgrp) {
            Long id = row.getLong("id");
            String assval = row.getString("assvals");
            Map<String, Object> assgrpvalue = getAssgrpValue(assval,asstacttypes);
            assgrpMap.put(id, assgrpvalue);
            for (Map.Entry<String, Object> entry : assgrpvalue.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                Set<String> flexValues = flexAll.computeIfAbsent(key, k -> new HashSet<>());
                // Only string values are collected per flex key. Other types are logged here, but
                // they are still written into the rows from assgrpMap.
                if (value instanceof String) {
                    flexValues.add((String) value);
                } else {
                	logger.error("Non-string value encountered for key: "+key + ", value: " + value );
                }
            }
        }
        List<String> allKeys = flexAll.keySet().stream().sorted().collect(Collectors.toList());
        if (DebugTrace.enable()) {
            logger.info("---------------allKeys is:" + allKeys);
        }
        DataSet dataSet = balanceDS.copy().addNullField(allKeys.toArray(new String[0]));
        RowMeta rowMeta = dataSet.getRowMeta();
        DataSetBuilder builder = Algo.create("balanceDSWithFlex").createDataSetBuilder(rowMeta);
        Field[] fileds = rowMeta.getFields();
        for (Row row : dataSet) {
            List<Object> objects = new ArrayList<>(1);
            Long assgrpId = row.getLong("assgrp");
            if (assgrpId != 0) {
                Map<String, Object> maps = assgrpMap.get(assgrpId);
                for (Field field : fileds) {
                    String fieldName = field.getName();
                    // A field name that is not a flex key is not in the map, so the row's existing
                    // value is kept.
                    Object fieldValue = maps.get(fieldName);
                    if(null == fieldValue) {
                    	fieldValue = row.get(fieldName);
                    }
                    objects.add(fieldValue);
                }
                builder.append(objects.toArray(new Object[0]));
            } else {
                builder.append(row);
            }
        }
        dataSet = builder.build();
        return Tuple.create(flexAll, dataSet);
    }
	
	/**
	 * Parses an assist group JSON object of assist-type id to value into flexfield to display
	 * value. Value type "1" loads the base-data number from the type's valuesource entity, "2"
	 * loads the assistant data number, and "3" keeps the raw value. A null JSON string returns an
	 * empty map.
	 */
	public Map<String, Object> getAssgrpValue(String assgrpJson,Map<Object, DynamicObject> asstacttypesAll) {
        Map<String, Object> map = new HashMap<>();
        if (assgrpJson == null) {
            return map;
        }
        Map<String, Object>  valueMap = JSON.parseObject(assgrpJson, Map.class);
        Set<Map.Entry<String, Object>> entrySet = valueMap.entrySet();
        for(Map.Entry<String, Object> entry : entrySet) {
        	String key = entry.getKey();
        	Object assgrpValue = entry.getValue();
        	DynamicObject asstacttype = asstacttypesAll.get(key);//辅助项
            String flexfield = asstacttype.getString("flexfield");
            String valueType = asstacttype.getString("valuetype");
            String entityId;
            if ("1".equals(valueType)) {
                entityId = asstacttype.getString("valuesource.id");
                if (entityId != null) {
                    // 从缓存加载基础资料
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(assgrpValue, entityId);
                    map.put(flexfield, dynamicObject.getString("number"));
                }
            }
            if ("2".equals(valueType)) {
                entityId = "bos_assistantdata_detail";
                // 从缓存加载辅助资料
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(assgrpValue, entityId);
                map.put(flexfield, dynamicObject.getString("number"));
            }
            // 直接存储字符值
            if ("3".equals(valueType)) {
                map.put(flexfield, assgrpValue);
            }
        }
        return map;
    }

	/**
	 * Filters for carry-forward vouchers: sourcetype "1", period id within the range, an accepted
	 * bill status, the book and the orgs. Currency, measure unit and account are filtered on entry
	 * fields only when their sets are non-empty. The entry-prefixed common assist filters are
	 * added last.
	 */
	public List<QFilter> buildPLVoucherQfilters(Long[] orgIds, long bookTypeId, long beginPeriodId, long endPeriodId, Set<Long> currencies, Set<Long> measureUnitIds, Set<Long> accIds, QueryParamRpt qParam){
		List<QFilter> plQfilters = new ArrayList<>(8);
		plQfilters.add(new QFilter("sourcetype", "=", "1"));
		plQfilters.add(new QFilter("period.id", ">=", beginPeriodId));
		plQfilters.add(new QFilter("period.id", "<=", endPeriodId));
		plQfilters.add(new QFilter("billstatus", "in", VOUCHER_BALANCE_STATUS));
		plQfilters.add(new QFilter("booktype", "=", bookTypeId));
		plQfilters.add(new QFilter("org", "in", orgIds));
		if (!CollectionUtils.isEmpty(currencies)) {
			plQfilters.add(new QFilter("entries.currency", "in", currencies));
		}
		if (!CollectionUtils.isEmpty(measureUnitIds)) {
			plQfilters.add(new QFilter("entries.measureunit", "in", measureUnitIds));
		}
		if (!CollectionUtils.isEmpty(accIds)) {
			plQfilters.add(new QFilter("entries.account.id", "in", accIds));
		}
		plQfilters.addAll(buildComAssistQFilters("entries.", qParam));
		return plQfilters;
	}
	
	/**
	 * Reads the P&L vouchers for the report range with the same book, currency and measure unit
	 * rules as buildBalanceQFilters. Account ids come from the account tree's display accounts.
	 * Flex values other than "0", "-1" or "" filter entries.eassgrp_<key>.assval. It also sets
	 * isBaseCurrency again from the same currency filter.
	 */
	DataSet queryPLVoucher(ReportQueryParam reportQueryParam ,Map<String, Object> flexMap,IAccountTreeModel accTreeModel){
		FilterInfo filterInfo = reportQueryParam.getFilter();
		QueryParamRpt queryParamRpt = QueryParamRpt.create(filterInfo, "gl_rpt_assistbalance");
		long orgId = filterInfo.getLong("org");
		Long[] orgIds = new Long[]{orgId};
		long beginPeriodId = filterInfo.getLong("startperiod");
		long endPeriodId = filterInfo.getLong("endperiod");
		long bookTypeId = filterInfo.getLong("booktype");
		if(bookTypeId == 0) {
			AccountBookInfo defaultBook = AccSysUtil.getDefaultBookFromAccSys((Long)filterInfo.getDynamicObject("org").getPkValue());
			if(defaultBook != null) {
				bookTypeId = defaultBook.getBookTypeId();
			}
		}
		Set<Long> accIds = accTreeModel.getDisplayAccountIds().stream().collect(Collectors.toSet());
		// 币别ID
		String currencyVal = filterInfo.getString("currency");
		isBaseCurrency = "basecurrency".equals(currencyVal);
		Set<Long> currencies = new HashSet<>(1);
		if (!"basecurrency".equals(currencyVal)
				&& !"allcurrency".equals(currencyVal)) {
			long currencyId = Long.parseLong(filterInfo.getString("currency"));
			currencies.add(currencyId);
		}
		// 计量单位
		Set<Long> measureUnitIds = new HashSet<>();
		if (filterInfo.getDynamicObjectCollection("measureunits") != null) {
			DynamicObjectCollection unitsDynColl = filterInfo.getDynamicObjectCollection("measureunits");
			for (DynamicObject dyn : unitsDynColl) {
				measureUnitIds.add(dyn.getLong("id"));
			}
		}
		List<QFilter> plQfilters = buildPLVoucherQfilters(orgIds, bookTypeId, beginPeriodId, endPeriodId, currencies, measureUnitIds, accIds, queryParamRpt);
		if(null != flexMap) {
			flexMap.entrySet().stream().forEach(entry->{
				String key = entry.getKey();
				Object value = entry.getValue();
				if(!"0".equalsIgnoreCase(entry.getValue().toString()) && !"-1".equalsIgnoreCase(entry.getValue().toString()) && !"".equalsIgnoreCase(entry.getValue().toString())) {
					QFilter qFilterFlex = new QFilter("entries.eassgrp_"+key+".assval","in",value);
					plQfilters.add(qFilterFlex);
				}
			});
		}
		FlexDynamicOrmVO dynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_voucher",reportQueryParam, OrmJoinType.AUTO, true);
		MainEntityType mainEntityType = dynamicOrmVO.getMainEntityType();
		List<String> asssSelectFields = dynamicOrmVO.getSelectFields();
		List<QFilter> voucherORMQfilter = dynamicOrmVO.getFilters();
		List<String> buildSelectFieldStr = buildVoucherSelectField();
		buildSelectFieldStr.addAll(asssSelectFields);
		String selectFieldStr = String.join(",",buildSelectFieldStr);
		plQfilters.addAll(voucherORMQfilter);
		DataSet voucherSet = queryVoucher(mainEntityType, selectFieldStr, plQfilters.toArray(new QFilter[0]), null, -1);
		return voucherSet;
	}
	
	/**
	 * Removes one period's carry-forward vouchers from that period's balance. Voucher rows are
	 * shaped like balance rows with null begin, every amount column is negated, and the rows are
	 * unioned in and summed. Example: a group with debitlocal 800, of which 300 came from a P&L
	 * voucher in this period, ends with debitlocal 500. Quantity is split by side: quantity 4 with
	 * debitlocal 50 and creditlocal 0 gives debitqty 4, creditqty 0 and endqty 4.
	 */
	DataSet dealWtihPLVoucher(Long periodId, DataSet periodBalanceDs, DataSet voucherSet) {
		DataSet voucherDs = voucherSet.copy();
		DataSet periodBalance = periodBalanceDs.copy();
		//期初字段置空，本期发生取反后汇总，以抵消损益结转
		String[] beginArray = BEGIN_PROP.split(",");
		List<String> mergedList = new ArrayList<>();
		mergedList.addAll(Arrays.asList(beginArray));
		DataSet plVouchers = voucherDs.filter("period=" + periodId);
		plVouchers = plVouchers.addNullField(mergedList.toArray(new String[0]))
				.addField("(case when debitlocal !=0 then quantity else 0 end) ", "debitqty")
				.addField("case when creditlocal !=0 then quantity else 0 end ", "creditqty")
				.addField("debitfor", "yeardebitfor")
				.addField("creditfor", "yearcreditfor")
				.addField("debitlocal", "yeardebitlocal")
				.addField("creditlocal", "yearcreditlocal")
				.addField("debitqty", "yeardebitqty")
				.addField( "1*creditqty", "yearcreditqty")
				.addField("(debitfor-creditfor)", "endfor")
				.addField("(debitlocal-creditlocal)", "endlocal")
				.addField("(debitqty-creditqty)", "endqty")
				.removeFields(new String[]{"quantity"})
				.addField(String.valueOf(periodId), "periodid");

		List<String> selList = new ArrayList<>(1);
		Field[] fieldsBal = periodBalance.getRowMeta().getFields();
		Map<String, List<String>> amountFieldMap = getAmountFieldBySet(periodBalance);
		List<String> sums = amountFieldMap.get("sums");
		List<String> groups = amountFieldMap.get("groups");
		// The select follows the balance column order so the union lines up by position. Each
		// amount column becomes "-1*name name", which keeps the name and flips the sign.
		for (Field field : fieldsBal) {
			if(sums.contains(field.getName())) {
				selList.add("-1*"+field.getName() +" "+ field.getName());
			}else {
				selList.add(field.getName());
			}
		}
		plVouchers = plVouchers.select(selList.toArray(new String[0]));
		periodBalance = periodBalance.union(plVouchers);
		GroupbyDataSet gDataSet = periodBalance.groupBy(groups.toArray(new String[0]));
		for (String sumField : sums) {
			gDataSet = gDataSet.sum(sumField);
		}
		periodBalance = gDataSet.finish();
		return periodBalance;
	}
}
