/*
 * Builds an auxiliary-item subsidiary ledger report in two phases. queryBatchBy first calls init,
 * which stores shared query state in the report's custom parameters, and then returns a batch
 * plan. The plan is either GROUP rows, one per balance group when the document count exceeds the
 * voucher limit, or ORG rows, one per organization. query later receives the current batch rows
 * and hands them to per-group or per-org retrieval, which loads period-begin balances and voucher
 * lines, combines them and shapes them by the rowMeta that init registered. The shared "limit"
 * parameter is decremented by each voucher query, so GROUP batches return empty once it is used
 * up.
 */
package kd.fi.gl.report.auxi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.service.balance.account.IAccountTreeModel;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.business.service.helper.RptAccountServiceHelper;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.enums.AssistBalBatchQueryType;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.ReportBalanceUtil;
import kd.fi.gl.report.ReportDsExtProcessHelper;
import kd.fi.gl.report.ReportHelper;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.report.export.convert.AuxPeriodBeginConverter;
import kd.fi.gl.report.export.convert.AuxVoucherConverter;
import kd.fi.gl.report.export.convert.BalanceGroupConverter;
import kd.fi.gl.report.export.convert.VoucherGroupConverter;
import kd.fi.gl.report.subsidiary.BalanceGroupRow;
import kd.fi.gl.report.subsidiary.SubsidiaryAccount;
import kd.fi.gl.report.subsidiary.SubsidiaryColIndex;
import kd.fi.gl.report.subsidiary.SubsidiaryPeriod;
import kd.fi.gl.report.subsidiary.SubsidiaryReportDatasetBuilder;
import kd.fi.gl.report.subsidiary.SubsidiaryRow;
import kd.fi.gl.util.BusinessLimitService;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.ReportFieldSettingUtil;
import kd.fi.gl.util.SubsiDiaryHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Report data plugin: queryBatchBy must run before query, because query, queryByOrg, queryByGroup
 * and createDataSet all read state that init puts into the custom parameters.
 */
public class AuxSubLedgerQueryRpt  extends AbstractReportListDataPlugin {

	private final static Log logger = LogFactory.getLog(AuxSubLedgerQueryRpt.class);


	/**
	 * 可查单据的最大数量
	 * @return
	 */
	private int getVoucherLimit(){
		// Ceiling on voucher rows, read from the bill parameter store with 100000 as the fallback;
		// it seeds the shared "limit" and is the threshold above which the plan switches to GROUP
		// batches.
		return  BillParamUtil.getIntegerValue("83bfebc8000017ac","fi.gl.report.newauxsubledger.voucherlimit",100000);

	}

	/**
	 * 可返回总行联的最大数量
	 * @return
	 */
	private int getBatchLimit(){
		// Ceiling on collected groups and emitted GROUP rows, with 10000 as the fallback.
		return  BillParamUtil.getIntegerValue("83bfebc8000017ac","fi.gl.report.newauxsubledger.batchlimit",10000);
	}

	/**
	 * 默认每批次的条数
	 * @return
	 */
	private int getPerBatchLimit(){
		// Rows handed to query per batch in the general case, with 1 as the fallback.
		return  BillParamUtil.getIntegerValue("83bfebc8000017ac","fi.gl.report.newauxsubledger.perbatchlimit",1);

	}
	/**
	 * 起止期间相同时每批次的条数
	 * @return
	 */
	private int getCurPerBatchLimit(){
		// Rows per batch when the start and end period are the same, with 10 as the fallback.
		return  BillParamUtil.getIntegerValue("83bfebc8000017ac","fi.gl.report.newauxsubledger.curperbatchlimit",10);
	}


	/**
	 * 查询组、组织，供外部调用
	 */

	public DataSet queryBatchBy(ReportQueryParam reportQueryParam){
		long tick  = System.currentTimeMillis();
		// init must come first: qpRpt, the account and period maps and rowMeta are all fetched
		// from the custom parameters afterwards.
		init(reportQueryParam);
		//可查询的单据的数量的范围的默认值
		int voucherLimit = getVoucherLimit();
		int batchLimit = getBatchLimit();
		// Remaining voucher allowance shared across batches; queryVoucher subtracts each fetched
		// list size, and query returns an empty GROUP batch once this reaches zero or below.
		reportQueryParam.getCustomParam().put("limit",voucherLimit);
		MulOrgQPRpt qpRpt = (MulOrgQPRpt)reportQueryParam.getCustomParam().get("queryParamRpt");
		//是否按凭证分组查询：不显示零金额或有凭证过滤条件时为true
		QFilter commonFilter = reportQueryParam.getFilter().getCommFilter("gl_voucher");
		// Groups are taken from voucher lines when zero amounts are hidden or a voucher filter
		// exists; otherwise they come from balance records, which also cover groups without
		// vouchers.
		boolean queryByVoucher = qpRpt.isNoZeroAmount() || (commonFilter!=null);

		//默认每批组织或者分组的数量
		int perBatch = getPerBatchLimit();
		// A single-period balance query uses the larger per-batch size; createBatchByDataSet sets
		// the batch size again later.
		if(qpRpt.getStartPeriod() == qpRpt.getEndPeriod() && !queryByVoucher){
			//起止期间相同且按余额分组查询时的每批组织或者分组的数量
			perBatch = getCurPerBatchLimit();
		}
		reportQueryParam.byBatchInfo().setCountPerBatch(perBatch);

		//分组的列表
		List<BalanceGroupRow> bgRows = new ArrayList<>(1024);
		int sumCount = 0;
		logger.info("queryByVoucher: {}", queryByVoucher);
		// Reset first so a reused parameter object does not keep an earlier overflow flag.
		reportQueryParam.getCustomParam().put("overlimit", false);
		if(queryByVoucher){
			//按凭证分组查询
			DataSet balanceGroupDataSet = BusinessLimitService.voucherQueryWithTimeOut(
					() ->SubsidiaryReportDatasetBuilder.queryVoucherGroupDataSet(reportQueryParam, getVoucherLimit() + 1));

			// The count is taken on a copy because the original is still needed for distinct and
			// iteration; the copy is closed by try-with-resources.
			try (DataSet copyDataSet = balanceGroupDataSet.copy()) {
				sumCount = copyDataSet.count("org",false);
			}

			// Several voucher lines can share one group, so distinct leaves one row per group
			// after the lines were counted.
			balanceGroupDataSet = balanceGroupDataSet.distinct();
			balanceGroupDataSet = orderByAssistId(reportQueryParam,balanceGroupDataSet,queryByVoucher);

			VoucherGroupConverter converter = new VoucherGroupConverter();
			while (balanceGroupDataSet.hasNext()) {
				//组数量以及超额可查限制
				if(bgRows.size()>= batchLimit){
					//超限 返回值和行档 直接设置为最大值+1
					sumCount = voucherLimit+1;
					reportQueryParam.getCustomParam().put("overlimit", true);
					break;
				}
				Row row = balanceGroupDataSet.next();
				BalanceGroupRow bgRow = converter.convertTo(reportQueryParam,row);
				bgRows.add(bgRow);

			}
			balanceGroupDataSet.close();
		}else {
			//按余额分组查询
			DataSet balanceGroupDataSet = SubsidiaryReportDatasetBuilder.queryBalanceGroupDataSet(reportQueryParam,-1);
			// Every column except count is a grouping key, so identical group rows collapse and
			// their counts are summed.
			List<String> groupFields = Arrays.stream(balanceGroupDataSet.getRowMeta().getFields()).map(Field::getName).filter(x->!Objects.equals(x,"count")).collect(Collectors.toList());
			balanceGroupDataSet = balanceGroupDataSet.groupBy(groupFields.toArray(new String[0])).sum("count").finish();
			// Sorting puts all periods of one group next to each other, which the duplicate-key
			// check below relies on.
			balanceGroupDataSet = orderByAssistId(reportQueryParam,balanceGroupDataSet,false);
			//记录已经添加的组的分组字段
			Set<String> groupKeySet = new HashSet<>(1024);

			BalanceGroupConverter converter = new BalanceGroupConverter();
			while (balanceGroupDataSet.hasNext()) {
				Row row = balanceGroupDataSet.next();
				// Number of document rows this balance group contributes in its period.
				int count = row.getInteger("count");
				BalanceGroupRow bgRow = converter.convertTo(reportQueryParam,row);
				//计数总数
				if(qpRpt.getStartPeriod()<=bgRow.getPeriodId() && bgRow.getPeriodId()<=qpRpt.getEndPeriod()){
					sumCount +=count;
				}
				//判断返回的行数量
				if(groupKeySet.size()>= batchLimit){
					//超限 返回值和行档 直接设置为最大值+1
					sumCount= voucherLimit+1;
					reportQueryParam.getCustomParam().put("overlimit", true);
					logger.info("groupKeySet.size() >= {}: break", batchLimit);
					break;
				}
				// One group key appears once per period, so only its first row goes into bgRows.
				if(!groupKeySet.contains(bgRow.getGroupKey())){
					bgRows.add(bgRow);
				}
				groupKeySet.add(bgRow.getGroupKey());
				// 计算出超过单据条数的限制，直接break跳出循环，节省内存和时间
				if (sumCount > voucherLimit) {
					logger.info("sumCount > {}, break.", voucherLimit);
					break;
				}
			}
			logger.info("balanceGroupDataSet compute result, sumCount: {}, groupKeySet.size: {}",sumCount, groupKeySet.size());
			balanceGroupDataSet.close();
		}
		DataSet dataSet = createBatchByDataSet(qpRpt, reportQueryParam, bgRows, sumCount);
		// 通过日志记录流程里各阶段时间，方便查问题
		logger.info("queryBatchBy_cost:{}ms",System.currentTimeMillis()-tick);
		return dataSet;
	}


	/**
	 * Turns the collected groups into the batch plan: a two-column data set of batch type and the
	 * JSON form of a BalanceGroupRow, which queryByOrgBatch and queryByGroupBatch read back from
	 * column 1.
	 */
	private DataSet createBatchByDataSet(MulOrgQPRpt qpRpt, ReportQueryParam reportQueryParam, List<BalanceGroupRow> bgRows, int sumCount) {
		RowMeta rowMeta = new RowMeta(new String[]{"batchtype", "filterrow"},
				new DataType[]{DataType.StringType, DataType.StringType});
		DataSetBuilder batchByDSBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);

		logger.info("createBatchByDataSet sumCount: {}, voucherLimit: {}",sumCount, getVoucherLimit());
		// Over the document limit, each group becomes its own GROUP batch row, capped at
		// getBatchLimit entries.
		if(sumCount> getVoucherLimit()){
			//超过单据条数
			List<BalanceGroupRow> topLimitRows = bgRows.stream().limit(getBatchLimit()).collect(Collectors.toList());
			int size = topLimitRows.size();
			for (int i = 0; i < size; i++) {
				batchByDSBuilder.append(new Object[] {AssistBalBatchQueryType.GROUP.name(),SerializationUtils.toJsonString(topLimitRows.get(i))});
				if (DebugTrace.enable()) {
					logger.info("queryBatchByGroup:" + topLimitRows.get(i).getGroupKey());
				}
			}
		}else{
			// bgRows is sorted by org first, so emitting a row whenever the org id changes yields
			// one ORG row per organization, carrying that org's first group.
			Long preOrgId = 0L;
			int size = bgRows.size();
			for (int i = 0; i < size; i++) {
				BalanceGroupRow bgRow = bgRows.get(i);
				//组织变换时添加批次项
				if (!Objects.equals(preOrgId, bgRow.getOrgId())) {
					batchByDSBuilder.append(new Object[] {AssistBalBatchQueryType.ORG.name(),SerializationUtils.toJsonString(bgRow)});
					preOrgId = bgRow.getOrgId();
					if (DebugTrace.enable()) {
						logger.info("queryBatchByOrg:" + bgRow.getOrgId());
					}
				}
			}
		}

		// The batch size is recomputed without regard to queryByVoucher, so any single-period
		// query ends with getCurPerBatchLimit rows per batch.
		int perBatch = getPerBatchLimit();
		if(qpRpt.getStartPeriod() == qpRpt.getEndPeriod()){
			perBatch = getCurPerBatchLimit();
		}
		reportQueryParam.byBatchInfo().setCountPerBatch(perBatch);

		return batchByDSBuilder.build();
	}

	/**
	 * Sorts group rows by org, each assist column, account and currency, plus period for balance
	 * groups; with two flex filters the order is org, assval, assval1, account, currency, period.
	 */
	private static DataSet orderByAssistId(ReportQueryParam reportQueryParam, DataSet balanceGroupDataSet,boolean queryByVoucher) {
		//需要按照核算维度排序，保证一个账户下的所有核算维度是分布在一起的
		List<String> orderFields = new ArrayList<>(16);
		orderFields.add("org");
		List<FilterItemInfo> flexFilterItems = reportQueryParam.getFilter().getFlexFilterItems();
		for (int i = 0; i < flexFilterItems.size(); i++) {
			// Assist column names follow the scheme assval, assval1, assval2, which init and
			// filterEmpty also use.
			String assFieldName = i == 0 ? "assval" : "assval" + i;
			orderFields.add(assFieldName);
		}
		orderFields.add("account");
		orderFields.add("currency");

		if(!queryByVoucher){
			orderFields.add("period");
		}

		balanceGroupDataSet = balanceGroupDataSet.orderBy(orderFields.toArray(new String[0]));
		return balanceGroupDataSet;
	}




	/**
	 * 核算项目明细账数据集取数逻辑
	 * @param reportQueryParam 查询参数
	 * @return DataSet
	 * @throws Throwable
	 */
	@SdkDeprecated
	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object selectedObj) throws Throwable {
		// Rows of the batch plan that the framework hands over for this call.
		List<Row> batchRows = reportQueryParam.byBatchInfo().getCurrentBatchRows();
		// Column layout registered by init; it is also used for empty results so that every batch
		// has the same shape.
		RowMeta rowMeta = (RowMeta) reportQueryParam.getCustomParam().get("rowMeta");
		if(batchRows.isEmpty()){
			return GLUtil.getEmptyDS(this.getClass(), rowMeta);
		}
		try {
			DataSet dataSet;
			// Only the first row's type is read; createBatchByDataSet emits a single type per
			// plan, so every row of a batch shares it.
			String batchType = batchRows.get(0).getString(0);
			if(Objects.equals(AssistBalBatchQueryType.GROUP.name(), batchType)){
				//剩余可查单据数量已用完时返回空
				int limit = (int) reportQueryParam.getCustomParam().get("limit");
				if(limit<=0){
					return GLUtil.getEmptyDS(this.getClass(), rowMeta);
				}
				dataSet = queryByGroupBatch(reportQueryParam, rowMeta);
			} else {
				dataSet = queryByOrgBatch(reportQueryParam, rowMeta);
			}
			if (DebugTrace.enable()){
		    	DataSetHelper.logDataSet(AuxSubLedgerQueryRpt.class.getSimpleName()+"/AuxSubLedgerQueryRpt_beforeExt",dataSet);
			}
			// Extension processing for the report is applied to the combined result before it is
			// returned.
			ReportDsExtProcessHelper.doExtProcess(reportQueryParam, dataSet, "t_rpt_aux_subledger");
			if (DebugTrace.enable()){
		    	DataSetHelper.logDataSet(AuxSubLedgerQueryRpt.class.getSimpleName()+"/AuxSubLedgerQueryRpt_afterExt",dataSet);
			}
			return dataSet;
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			// Every failure is logged and rethrown as a business exception with a system error
			// code.
			throw new KDBizException(e,BosErrorCode.systemError);
		}
	}

	/**
	 * 按组织取数查询辅助明细账
	 * @param reportQueryParam
	 * @return
	 */
	private DataSet queryByOrgBatch(ReportQueryParam reportQueryParam, RowMeta rowMeta) {
		// Each plan row is deserialized back into a BalanceGroupRow and queried for its whole
		// organization; empty results are dropped before the union.
		List<Row> batchRows = reportQueryParam.byBatchInfo().getCurrentBatchRows();
		List<DataSet> subDatasets = new ArrayList<>(2);
		batchRows.stream().forEach(batch->{
			// 拿到组织
			BalanceGroupRow balanceGroupRow = SerializationUtils.fromJsonString(batch.getString(1), BalanceGroupRow.class);
			DataSet dataSet = queryByOrg(reportQueryParam, balanceGroupRow, rowMeta);
			if(!dataSet.isEmpty()){
				subDatasets.add(dataSet);
			}
		});

		// Union needs at least two sets, so zero results give an empty set in rowMeta shape and
		// one result is returned as is.
		if(subDatasets.size() == 0){
			return GLUtil.getEmptyDS(this.getClass(), rowMeta);
		} else if(subDatasets.size() == 1){
			return subDatasets.get(0);
		} else {
			return subDatasets.get(0).union(subDatasets.subList(1,subDatasets.size()).toArray(new DataSet[0]));
		}
	}


	/**
	 * Produces the ledger rows for one organization: opening balances, then vouchers under the
	 * voucher time limit, then running totals, then sorting by assist number.
	 */
	protected DataSet queryByOrg(ReportQueryParam reportQueryParam, BalanceGroupRow balanceGroupRow,RowMeta rowMeta) {
		long tick  = System.currentTimeMillis();
		// Uses the filter's own assist values for every dimension, without narrowing them to a
		// single group.
		Map<String, Set<Object>> initFlexValueMap = getInitFlexValueMap(reportQueryParam);
		//查询期初
		DataSet beginDataSet = SubsidiaryReportDatasetBuilder.queryPeriodBeginByBatch(reportQueryParam, balanceGroupRow, AssistBalBatchQueryType.ORG, initFlexValueMap);
		List<SubsidiaryRow> beginList = ReportBalanceUtil.convertDataSetToList(reportQueryParam, beginDataSet, new AuxPeriodBeginConverter());
		// Opening balance rows are merged in place before they are used as the base for running
		// totals.
		ReportBalanceUtil.groupBalance(beginList);
		MulOrgQPRpt qpRpt = (MulOrgQPRpt)reportQueryParam.getCustomParam().get("queryParamRpt");
		// With zero amounts hidden, only opening rows that have documents remain.
		if(qpRpt.isNoZeroAmount()){
			beginList = beginList.stream().filter(x->x.getCount()>0).collect(Collectors.toList());
		}
		// Without any opening rows, no voucher query is run.
		if(CollectionUtils.isEmpty(beginList)){
			return GLUtil.getEmptyDS(this.getClass(), rowMeta);
		}
		logger.info("queryVoucherByOnce_cost queryPeriodBeginByBatch:{}ms",System.currentTimeMillis()-tick);
		tick = System.currentTimeMillis();

		List<SubsidiaryRow> voucherDataSet = BusinessLimitService.voucherQueryWithTimeOut(
				() ->queryVoucher(reportQueryParam, balanceGroupRow, null, AssistBalBatchQueryType.ORG, initFlexValueMap));

		logger.info("queryVoucherByOnce_cost queryVoucher:{}ms",System.currentTimeMillis()-tick);
		tick = System.currentTimeMillis();
		// Merges the opening balances with the voucher lines into the final row list.
		List<SubsidiaryRow> resultDataList = ReportBalanceUtil.calculateWithPeriodBegin(reportQueryParam, beginList , voucherDataSet);

		if(CollectionUtils.isEmpty(resultDataList)){
			return GLUtil.getEmptyDS(this.getClass(), rowMeta);
		}
		logger.info("queryVoucherByOnce_cost calculateWithPeriodBeginByOnce:{}ms",System.currentTimeMillis()-tick);
		tick = System.currentTimeMillis();
		DataSet dataSet = createDataSet(reportQueryParam, resultDataList, rowMeta);
		//取数后排序
		dataSet = orderByAssistNumber(reportQueryParam, dataSet, beginList);
		logger.info("queryVoucherByOnce_cost orderByAssistNumber:{}ms",System.currentTimeMillis()-tick);
		return dataSet;
	}

	/**
	 * Sorts rows by each assist dimension's code number, or by the raw value when the dimension
	 * has no entity, followed by account number, currency when shown, period, date, row type and
	 * voucher fields.
	 */
	private DataSet orderByAssistNumber(ReportQueryParam reportQueryParam, DataSet dataSet, List<SubsidiaryRow> beginList) {
		List<Tuple<String, String>> assTypenameList = (List<Tuple<String, String>>) reportQueryParam.getCustomParam().get("assTypenameList");
		MulOrgQPRpt qpRpt = (MulOrgQPRpt)reportQueryParam.getCustomParam().get("queryParamRpt");
		List<Set<Object>> assistValues = new LinkedList<>();
		// One id set per assist dimension, filled from the opening rows so that each number lookup
		// is limited to the ids that occur.
		for (int i = 0; i < assTypenameList.size(); i++) {
			assistValues.add(new HashSet<>(32));
		}
		beginList.stream().forEach(x->{
			Tuple<String, Object>[] flexTuples = x.getFlexTuple();
			for (int j = 0; j < flexTuples.length; j++) {
				// Tuple position j matches position j of assTypenameList and of the assval
				// columns.
				assistValues.get(j).add(flexTuples[j].item2);
			}
		});
		List<String> dsFields = GLUtil.getDataSetCols(dataSet);
		List<String> orderField = new ArrayList<>(16);
		for (int i = 0; i < assTypenameList.size(); i++) {
			String entityId = assTypenameList.get(i).item2;
			String assprefix = i==0?"assval":"assval"+i;
			// The part of item2 before the first comma is taken as the value-source entity; when
			// it is empty, the dimension is sorted by its raw value.
			String[] splitArray = entityId.split(",");
			if(StringUtils.isNotEmpty(splitArray[0])) {
				String valueSource = splitArray[0];
				String numberProp = "number";
				// The assistant-data detail entity uses the property "number"; other entities
				// report their own code property through metadata.
				if (!Objects.equals("bos_assistantdata_detail", valueSource)) {

					BasedataEntityType entity = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(valueSource);
					// 获取编码属性名
					numberProp = entity.getNumberProperty();
				}

				DataSet assistNumberDataSet = QueryServiceHelper.queryDataSet(AuxSubLedgerQueryRpt.class.getName() + "#orderByAssistNumber",
						valueSource, String.format("id,%s number", numberProp),
						new QFilter("id", "in", assistValues.get(i)).toArray(), null);

				// A left join keeps rows without a match and adds a column such as assvalnum or
				// assval1num.
				dataSet = dataSet.join(assistNumberDataSet, JoinType.LEFT).on(assprefix, "id")
						.select(dsFields.toArray(new String[0]), new String[]{"number " + assprefix + "num"}).finish();
				// The new column is added to dsFields so that later joins keep it in their select
				// lists.
				dsFields.add(assprefix + "num");
				orderField.add(assprefix + "num");
			}
			else {
				orderField.add(assprefix);
			}
		}
		orderField.add("accountnumber");
		// 是否按原币查询
		if(qpRpt.isQueryCurrency()){
			orderField.add("currency");
		}
		orderField.add("period");
		orderField.add("bookeddatestr");
		orderField.add("rowtype");
		orderField.add("vtnumber");
		orderField.add("billno");
		orderField.add("accountseq");

		return dataSet.orderBy(orderField.toArray(new String[0]));
	}

	/**
	 * Maps each SubsidiaryRow to an Object array placed by the column indexes taken from rowMeta,
	 * then wraps the arrays in a data set.
	 */
	private DataSet createDataSet(ReportQueryParam reportQueryParam, List<SubsidiaryRow> subsidiaryRowList,
								  RowMeta rowMeta) {
		if (CollectionUtils.isEmpty(subsidiaryRowList)) {
			return GLUtil.getEmptyDS(this.getClass(), rowMeta);
		}
		// These custom parameters come from init, so init must have run before this point.
		boolean bindDescAssgrp = (boolean) reportQueryParam.getCustomParam().get("bindDescAssgrp");
		List<String> flexFieldNames = (List<String>) reportQueryParam.getCustomParam().get("flexFieldNames");
		Map<Long, SubsidiaryPeriod> periodMap = (Map<Long, SubsidiaryPeriod>) reportQueryParam.getCustomParam().get("periodMap");

		QueryParamRpt qpRpt = (QueryParamRpt)reportQueryParam.getCustomParam().get("queryParamRpt");


		SubsidiaryColIndex subsidiaryColIndex = SubsidiaryColIndex.ofAux(rowMeta, flexFieldNames);

		List<Object[]> detailDataList = new ArrayList<>(8);
		subsidiaryRowList.forEach(x -> {
			Object[] data = new Object[rowMeta.getFieldCount()];
			data[subsidiaryColIndex.getAccountId()] = x.getAccountId();
			data[subsidiaryColIndex.getAccountName()] = x.getAccountName();
			data[subsidiaryColIndex.getAccountDc()] = x.getAccountDc();
			data[subsidiaryColIndex.getAccountNumber()] = x.getAccountNumber();
			data[subsidiaryColIndex.getOrgId()] = x.getOrgId();
			//业务日期、凭证日期
			data[subsidiaryColIndex.getBizDate()] = x.getBizDate();
			data[subsidiaryColIndex.getDateField()] = x.getBookedDate();
			//凭证日期的字符串类型
			data[subsidiaryColIndex.getBookedDateStr()] = x.getBookedDateStr();
			//摘要
			data[subsidiaryColIndex.getVoucherDesc()] = x.getVoucherDesc();
			data[subsidiaryColIndex.getVoucherId()] = x.getVoucherId();
			data[subsidiaryColIndex.getFentryId()] = x.getVoucherEntryId();
			data[subsidiaryColIndex.getVoucherNumber()] = x.getVoucherNum();
			data[subsidiaryColIndex.getVtNumber()] = x.getVtNum();
			data[subsidiaryColIndex.getBillNo()] = x.getVoucherNo();
			data[subsidiaryColIndex.getPeriod()] = x.getPeriodId();
			//计量单位、币别
			if(subsidiaryColIndex.getMeasureUnit()!=-1) data[subsidiaryColIndex.getMeasureUnit()] = x.getMeasureUnitId();
			if(subsidiaryColIndex.getCurrencyColumn()!=-1) data[subsidiaryColIndex.getCurrencyColumn()] = x.getCurrencyId();
			data[subsidiaryColIndex.getBaseCurrency()] = x.getBaseCurrency();
			data[subsidiaryColIndex.getDc()] = x.getEndDC();
			data[subsidiaryColIndex.getEndFor()] = x.getEndFor();
			data[subsidiaryColIndex.getEndLocal()] = x.getEndLocal();
			data[subsidiaryColIndex.getEndQty()] = x.getEndQty();
			if(subsidiaryColIndex.getCreditFor()!=-1) data[subsidiaryColIndex.getCreditFor()] = x.getCreditFor();
			if(subsidiaryColIndex.getCreditQty()!=-1) data[subsidiaryColIndex.getCreditQty()] = x.getCreditQty();
			if(subsidiaryColIndex.getDebitFor()!=-1) data[subsidiaryColIndex.getDebitFor()] = x.getDebitFor();
			if(subsidiaryColIndex.getDebitQty()!=-1) data[subsidiaryColIndex.getDebitQty()] = x.getDebitQty();
			data[subsidiaryColIndex.getCreditLocal()] = x.getCreditLocal();
			data[subsidiaryColIndex.getDebitLocal()] = x.getDebitLocal();
			String rowType = x.getRowtype();
			data[subsidiaryColIndex.getRowType()] = rowType;
			// Name control date depends on row type: "1" takes the end of the start period, "2"
			// the booked date, "4" and "5" the end of the row's own period, and any other type
			// leaves it null.
			if ("1".equals(rowType)) {
				data[subsidiaryColIndex.getNameCtrlDate()] = periodMap.get(qpRpt.getStartPeriod()).getEnddate();
			} else if ("2".equals(rowType)) {
				data[subsidiaryColIndex.getNameCtrlDate()] = x.getBookedDate();
			} else if ("4".equals(rowType) || "5".equals(rowType)){
				data[subsidiaryColIndex.getNameCtrlDate()] = periodMap.get(x.getPeriodId()).getEnddate();
			}
			//核算项目
			List<Integer> flexIndexes = subsidiaryColIndex.getFlexIndexes();
			// Assist values are copied by position, so flex tuple order must match the column
			// order in flexFieldNames.
			for (int i = 0; i < flexIndexes.size(); i++) {
				data[flexIndexes.get(i)] = x.getFlexTuple()[i].item2;
			}
			// These two columns are filled only when bindDescAssgrp is set.
			if(bindDescAssgrp){
				data[subsidiaryColIndex.getDescFlexes()] = x.getDescFlexes();
				data[subsidiaryColIndex.getDescAssgrp()] = x.getDescAssgrp();
			}
			detailDataList.add(data);
		});

		DataSet detailDataSet = Algo.create(AuxSubLedgerQueryRpt.class.getName() + "#createDataSet").createDataSet(detailDataList.iterator(), rowMeta);
		return detailDataSet;
	}

	/**
	 * Builds the query parameter object and stores everything later phases read from the custom
	 * parameters: maps for orgs, voucher types, accounts and periods, assist names, the
	 * description flag and the result rowMeta.
	 */
	private void init(ReportQueryParam reportQueryParam) {

		FilterInfo filterInfo = reportQueryParam.getFilter();
		MulOrgQPRpt qpRpt = new MulOrgQPRpt(filterInfo,"t_rpt_aux_subledger");
		qpRpt.setShowAssist(true);
		qpRpt.setShowOrg(true);

		// The currency type of the query is written to the report cache in JSON form under a fixed
		// key.
		CacheHelper.getDistributeCache(CacheModule.report).put("AuxSubLedgerQueryRpt-qpRpt",SerializationUtils.toJsonString(qpRpt.getCurType()));
		List<Tuple<String ,String>> assTypenameList = ReportHelper.buildAssTypenameList(reportQueryParam);
		Map<String, Map> orgAccountbookMap = SubsidiaryReportDatasetBuilder.initOrgAccountbookMap(new HashSet<>(qpRpt.getAllEntityOrgs()),filterInfo);
		Map<Long, Long> orgCurLocalMap = orgAccountbookMap.get("orgCurLocal");

		// 初始化凭证类型的map
		Tuple<Map<Long, String>, Map<Long, String>> vouchertypeMap = SubsidiaryReportDatasetBuilder.initVoucherTypeMap();
		//多组织合并科目
		QueryParam queryParam = new QueryParam();
		// Accounts are limited to those matching the assist-dimension filters.
		queryParam.setAccountFilter(new QFilter("id", "in", ReportUtils.getAccIdSetByFlexFields(qpRpt , reportQueryParam)));
		queryParam.setSpecialAccount(false);
		queryParam.setOnlyLeafAcctBal(qpRpt.isShowLeafAccount());

		// The account tree is built at the end period for all child orgs, and its filtered ids
		// become the account set of the query.
		IAccountTreeModel accTreeModel = IAccountTreeModel.getInstance(qpRpt.getChildOrg().toArray(new Long[0]), qpRpt.getAccountTable(), qpRpt.getEndPeriod(), queryParam);
		qpRpt.setMasterIdSet(accTreeModel.getFilterAccountIds());

		//、科目id与科目对应映射
		Map<Long, SubsidiaryAccount> acctMID2IDMap = SubsidiaryReportDatasetBuilder.initAcctMID2IDMap(qpRpt);
		Map<Long, SubsidiaryAccount> acctID2MIDMap = SubsidiaryReportDatasetBuilder.initAcctID2MIDMap(qpRpt);
		//、会计期间
		Map<Long, SubsidiaryPeriod> periodMap = SubsidiaryReportDatasetBuilder.initPeriodMap(filterInfo);
		List<FilterItemInfo> flexFilterItems = filterInfo.getFlexFilterItems();
		List<String> flexFieldNames = new ArrayList<>(flexFilterItems.size());
		// Produces assval, assval1 and onward, one for each assist filter item.
		for (int i = 0; i < flexFilterItems.size(); i++) {
			String aliasVal = "assval" +(i==0?"":(i));
			flexFieldNames.add(aliasVal);
		}
		reportQueryParam.getCustomParam().put("queryParamRpt",qpRpt);
		reportQueryParam.getCustomParam().put("orgCurLocalMap",orgCurLocalMap);
		reportQueryParam.getCustomParam().put("vouchertypeMap",vouchertypeMap);
		reportQueryParam.getCustomParam().put("acctMID2IDMap",acctMID2IDMap);
		reportQueryParam.getCustomParam().put("acctID2MIDMap",acctID2MIDMap);
		reportQueryParam.getCustomParam().put("periodMap",periodMap);
		reportQueryParam.getCustomParam().put("flexFieldNames",flexFieldNames);
		reportQueryParam.getCustomParam().put("assTypenameList" ,assTypenameList);
		boolean bindDescAssgrp = ReportUtils.isBindDescAssgrp(qpRpt.getAllEntityOrgs(),qpRpt.getAccountTable());
		reportQueryParam.getCustomParam().put("bindDescAssgrp" ,bindDescAssgrp);

		Map<String, Set<Object>> initFlexValueMap = getInitFlexValueMap(reportQueryParam);
		//注册返回的列字段到rowMeta中，供取数填充使用
		QFilter emptyQFilter = QFilter.of("1!=1");
		DataSet dataSet = SubsidiaryReportDatasetBuilder.queryOrmVoucher(reportQueryParam, Collections.singletonList(emptyQFilter), 0, initFlexValueMap);
		RowMeta rowMeta = dataSet.getRowMeta();
		List<Field> fieldList = new ArrayList<>(rowMeta.getFieldCount()+1 );
		Arrays.stream(rowMeta.getFields()).forEach(x ->fieldList.add(x));
		// The extra date column is filled by createDataSet according to row type.
		fieldList.add(new Field("namectrldate", DataType.DateType));
		RowMeta newRowMeta = new RowMeta(fieldList.toArray(new Field[0]));
		reportQueryParam.getCustomParam().put("rowMeta", newRowMeta);




	}
	/**
	 * Maps each assist filter property to its chosen value set in filter order; a repeated
	 * property name keeps its last value set.
	 */
	private Map<String, Set<Object>> getInitFlexValueMap(ReportQueryParam reportQueryParam) {
		List<FilterItemInfo> filterItemInfos = reportQueryParam.getFilter().getFlexFilterItems();
		Map<String, Set<Object>> initFlexValueMap = new LinkedHashMap<>(filterItemInfos.size());
		filterItemInfos.stream().forEach( x ->{ Set set = initFlexValueMap.put(x.getPropName(),(Set)x.getValue());  });
		return initFlexValueMap;
	}


	/**
	 * Same flow as queryByOrgBatch, except each plan row stands for one balance group instead of
	 * one organization.
	 */
	private DataSet queryByGroupBatch(ReportQueryParam reportQueryParam, RowMeta rowMeta) {
		List<Row> batchRows = reportQueryParam.byBatchInfo().getCurrentBatchRows();
		List<DataSet> subDatasets = new ArrayList<>(2);
		batchRows.stream().forEach(batch->{
			//拿到分组字段信息
			BalanceGroupRow balanceGroupRow = SerializationUtils.fromJsonString(batch.getString(1), BalanceGroupRow.class);

			DataSet dataSet = queryByGroup(reportQueryParam,balanceGroupRow, rowMeta);
			if(!dataSet.isEmpty()){
				subDatasets.add(dataSet);
			}
		});
		if(subDatasets.size() == 0){
			return GLUtil.getEmptyDS(this.getClass(), rowMeta);
		} else if(subDatasets.size() == 1){
			return subDatasets.get(0);
		} else {
			return subDatasets.get(0).union(subDatasets.subList(1,subDatasets.size()).toArray(new DataSet[0]));
		}
	}


	/**
	 * Produces the ledger rows for one balance group by narrowing each assist dimension to the
	 * group's own value. The rows are not reordered afterwards, unlike queryByOrg.
	 */
	protected DataSet queryByGroup(ReportQueryParam reportQueryParam, BalanceGroupRow balanceGroupRow, RowMeta rowMeta) {
		long tick = System.currentTimeMillis();
		FilterInfo filterInfo = reportQueryParam.getFilter();

		List<FilterItemInfo> flexFilterItems = filterInfo.getFlexFilterItems();
		// Records which dimensions must be empty: true means the stored value must be 0, and false
		// means it must be null.
		Map<Integer, Boolean> assEmptyMap = new HashMap<>(8);
		//核算项目的组装
		List<Tuple<String ,String>> assTypenameList = (List<Tuple<String, String>>) reportQueryParam.getCustomParam().get("assTypenameList");
		Map<String, Set<Object>> flexValueMap = new LinkedHashMap<>(flexFilterItems.size());
		for (int i = 0; i < flexFilterItems.size(); i++) {
			FilterItemInfo flexFilter = flexFilterItems.get(i);
			String entityId = assTypenameList.get(i).item2;
			//增加空核算项的提取逻辑
			if(entityId!=null && Objects.equals(balanceGroupRow.getFlexTuple()[i].item2, 0)){
				//空核算查询
				flexValueMap.put(flexFilter.getPropName(), Collections.emptySet());
				assEmptyMap.put(i, entityId != null);
			} else{
				// A null value is queried as empty as well; the filter expects 0 when the
				// dimension has an entity and null when it has none.
				if(Objects.isNull(balanceGroupRow.getFlexTuple()[i].item2)){
					//核算项值为空时按空核算查询
					flexValueMap.put(flexFilter.getPropName(), Collections.emptySet());
					assEmptyMap.put(i, entityId != null);
				}else{
					// Any other value narrows the query to that value alone.
					flexValueMap.put(flexFilter.getPropName(), Collections.singleton(balanceGroupRow.getFlexTuple()[i].item2));
				}
			}
		}

		//查询期初
		DataSet beginDataSet = SubsidiaryReportDatasetBuilder.queryPeriodBeginByBatch(reportQueryParam, balanceGroupRow, AssistBalBatchQueryType.GROUP, flexValueMap);
		// The opening balances are narrowed so that empty dimensions match exactly, not merely any
		// value.
		beginDataSet = filterEmpty(assEmptyMap, beginDataSet);
		List<SubsidiaryRow> beginList = ReportBalanceUtil.convertDataSetToList(reportQueryParam, beginDataSet, new AuxPeriodBeginConverter());
		ReportBalanceUtil.groupBalance(beginList);
		logger.info("queryVoucherByBatch_cost queryPeriodBeginByBatch:{}ms",System.currentTimeMillis()-tick);
		tick = System.currentTimeMillis();
		List<SubsidiaryRow> voucherDataSet = BusinessLimitService.voucherQueryWithTimeOut(
				() ->queryVoucher(reportQueryParam, balanceGroupRow,assEmptyMap,AssistBalBatchQueryType.GROUP, flexValueMap));
		logger.info("queryVoucherByBatch_cost queryVoucher:{}ms",System.currentTimeMillis()-tick);

		tick = System.currentTimeMillis();
		List<SubsidiaryRow> resultDataList = ReportBalanceUtil.calculateWithPeriodBegin(reportQueryParam, beginList , voucherDataSet);
		if(CollectionUtils.isEmpty(resultDataList)){
			return GLUtil.getEmptyDS(this.getClass(), rowMeta);
		}
		logger.info("queryVoucherByBatch_cost calculateWithPeriodBegin:{}ms",System.currentTimeMillis()-tick);

		return createDataSet(reportQueryParam, resultDataList, rowMeta);
	}


	/**
	 * Keeps only rows whose empty dimensions hold the expected marker; for example, the map {1:
	 * true} keeps rows whose assval1 equals 0L. A null or empty map leaves the data set unchanged.
	 */
	private DataSet filterEmpty(Map<Integer, Boolean> assEmptyMap, DataSet dataSet) {
		if(null != assEmptyMap && !assEmptyMap.isEmpty()){
			//过滤出空核算项对应的数据：核算的取值为0，不核算的取值为空
			dataSet = dataSet.filter(new FilterFunction() {
				@Override
				public boolean test(Row row) {
					for (Map.Entry<Integer, Boolean> assEmptyObj : assEmptyMap.entrySet()) {
						Integer index = assEmptyObj.getKey();
						String assFieldName = index ==0 ?"assval":"assval"+index;
						if(assEmptyObj.getValue() && !Objects.equals(row.get(assFieldName),0L)){
							return false;
						} else if(!assEmptyObj.getValue() && !Objects.isNull(row.get(assFieldName))){
							return false;
						}
					}
					return true;
				}
			});
		}
		return dataSet;
	}

	/**
	 * Fetches voucher lines for one group or one org up to the remaining allowance and converts
	 * them to rows, which reduces that allowance.
	 */
	private List<SubsidiaryRow> queryVoucher(ReportQueryParam reportQueryParam, BalanceGroupRow balanceGroupRow , Map<Integer, Boolean> assEmptyMap,
	AssistBalBatchQueryType batchType, Map<String, Set<Object>> flexValueMap) {

		int limit = (int) reportQueryParam.getCustomParam().get("limit");
		QueryParamRpt qpRpt = (QueryParamRpt)reportQueryParam.getCustomParam().get("queryParamRpt");


		QFilter accountQF;
		if(batchType == AssistBalBatchQueryType.GROUP){
			//分组查询时
			String idCacheKey = String.format("accountCache_%s", balanceGroupRow.getAccountMasterId());
			Object[] accountIds = (Object[]) reportQueryParam.getCustomParam().get(idCacheKey);
			if (Objects.isNull(accountIds)) {
				accountIds = SubsiDiaryHelper.getAcctIdByMasterId(Collections.singleton(balanceGroupRow.getAccountMasterId()));
				reportQueryParam.getCustomParam().put(idCacheKey, accountIds);
			}
			accountQF = new QFilter("entries.account","in", accountIds);
		}else{
			//按组织查询时
			accountQF = new QFilter("entries.account","in",
					RptAccountServiceHelper.queryHistoryAcctIdsByEOrgAndAssistItemsForVoucher(qpRpt.getFilterInfo(),
							Collections.singletonList(balanceGroupRow.getOrgId()), Long.valueOf(qpRpt.getAccountTable()), Long.valueOf(qpRpt.getEndPeriod()),null));
		}
		// The remaining allowance is passed on as the row cap of this query.
		DataSet voucherDataSet = SubsidiaryReportDatasetBuilder.queryVoucherByBatch(reportQueryParam, balanceGroupRow, limit,  batchType, flexValueMap, accountQF );
		voucherDataSet = filterEmpty(assEmptyMap, voucherDataSet);


		List<SubsidiaryRow> voucherList = ReportBalanceUtil.convertDataSetToList(reportQueryParam, voucherDataSet, new AuxVoucherConverter());
		//更新查询条数
		reportQueryParam.getCustomParam().put("limit",limit - voucherList.size());
		return voucherList;
	}


	@SdkDeprecated
	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
		// The query parameter object is built again from the filter here; only bindDescAssgrp is
		// read from the custom parameters.
		ReportQueryParam reportQueryParam = getQueryParam();
		FilterInfo filterInfo = reportQueryParam.getFilter();
		MulOrgQPRpt qpRpt = new MulOrgQPRpt(filterInfo,"t_rpt_aux_subledger");
		qpRpt.setShowAssist(true);
		qpRpt.setShowOrg(true);

		List<Tuple<String ,String>> assTypenameList = ReportHelper.buildAssTypenameList(reportQueryParam);
		List<AbstractReportColumn> reportColumn = new AuxSubLedgerHelper(qpRpt,assTypenameList).getReportColumn(columns);

		// Nested column groups are flattened so the visibility switches also reach columns inside
		// groups.
		List<ReportColumn> list = getAllReportColumns(reportColumn);
		for (ReportColumn column : list) {

			String fieldKey = column.getFieldKey();
			switch (fieldKey){
				case "debitrpt":
				case "creditrpt":
				case "endrpt":
					column.setHide(!qpRpt.isShowRpt());
					break;
				case "measureunit":
					column.setHide(!qpRpt.isShowQty());
					break;
				default:
					break;

			}
		}
		//ReportColumn填充凭证分录id
		ReportColumn ventryColumn = new ReportColumn();
		ventryColumn.setHide(true);
		ventryColumn.setFieldKey("fentryid");
		ventryColumn.setFieldType("text");
		reportColumn.add(ventryColumn);
		// 获取自定义列
		reportColumn.addAll(ReportFieldSettingUtil.createCustomColumns("t_rpt_aux_subledger"));

		// Unboxing requires init to have stored this flag; a missing value would throw.
		boolean bindDescAssgrp = (boolean) reportQueryParam.getCustomParam().get("bindDescAssgrp");
		if(bindDescAssgrp){
			// In the incoming column list, any descassgrp column is made visible.
			columns.stream().filter(x->x instanceof ReportColumn)
					.filter(x->Objects.equals(((ReportColumn)x).getFieldKey(),"descassgrp"))
					.forEach(col->((ReportColumn)col).setHide(false));
		}
		return reportColumn;
	}

	/**
	 * Depth-first walk that returns the leaf report columns in order; any other column kind is
	 * skipped.
	 */
	private List<ReportColumn> getAllReportColumns(List<AbstractReportColumn> columns) {
		List<ReportColumn> list = new ArrayList<>();
		for (AbstractReportColumn column : columns) {
			if (column instanceof ReportColumn) {
				list.add((ReportColumn) column);
			} else if (column instanceof ReportColumnGroup) {
				ReportColumnGroup group = (ReportColumnGroup) column;
				list.addAll(getAllReportColumns(group.getChildren()));
			}
		}
		return list;
	}

}
