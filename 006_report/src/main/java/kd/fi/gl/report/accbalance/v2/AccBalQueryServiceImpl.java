/*
 * Builds the account balance report one batch at a time for the batch-query framework and returns
 * each batch as a DataSet. queryByBatch sends a batch down one of three paths: a parallel split by
 * first-level account, a plain summary collect, or a summary-then-detail merge across sub-batches.
 * The total batch is handled separately: it unions an empty, correctly shaped DataSet with the
 * sums gathered by earlier batches. The row limit, row-id generator and total collector are built
 * from the query's cache id on every call and store their results at the end of it.
 * getResultFields defines the column layout that every path uses, which is what lets the results
 * be unioned.
 */
package kd.fi.gl.report.accbalance.v2;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.LogFactory;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.report.CurType;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.QueryParamFactory;
import kd.fi.gl.report.accbalance.v2.collect.AccBalCollectService;
import kd.fi.gl.report.accbalance.v2.collect.CollectUtils;
import kd.fi.gl.report.accbalance.v2.collect.OrgTreeInfo;
import kd.fi.gl.report.accbalance.v2.collect.TotalCollectService;
import kd.fi.gl.report.accbalance.v2.model.AccBalBatchRow;
import kd.fi.gl.report.accbalance.v2.model.BalanceRow;
import kd.fi.gl.report.accbalance.v2.model.LocalAmtResultField;
import kd.fi.gl.report.accbalance.v2.model.StateChart;
import kd.fi.gl.report.batchquery.IQueryService;
import kd.fi.gl.report.subsidiary.v2.core.ResultField;

/**
 * 账户余额表 batchQuery 服务实现
 */
public class AccBalQueryServiceImpl implements IQueryService<AccBalBatchRow> {
    /**
     * One Algo instance builds every DataSet in this class, both through toDataSet and the
     * merger's empty builders.
     */
    private final Algo algo = Algo.create("AccBal#BatchQuery");

    public Algo getAlgo() {
        return algo;
    }

    /**
     * Names of three columns defined in getResultFields: the detail-sum-row flag, the account mid,
     * and a flag that is true only for detail-sum rows with no amount under the context's check
     * getters.
     */
    public static final String DETAIL_SUM_ROW = "detailSumRow";
    public static final String ACCT_MID = "acctmid";
    public static final String IS_ALL_ZERO = "isallzero";

    /**
     * Entry point for one batch. Each non-total batch returns its own rows and stores its partial
     * totals. The total batch returns only the total rows and records whether the row limit was
     * exceeded.
     */
    @Override
    public DataSet queryByBatch(AccBalBatchRow batchRow, ReportQueryParam queryParam, Object selectObj) {
        ReportBatchQueryInfo batchInfo = queryParam.byBatchInfo();
        String queryId = batchInfo.getBatchByDataSetCacheId();
        // Parsed parameters come from a thread cache keyed by this report form, so repeated calls
        // on a thread reuse one MulOrgQPRpt.
        MulOrgQPRpt param = QueryParamFactory.createOrGetWithThreadCache(queryParam, "gl_rpt_accountbalance", false);
        try (AccBalActionTracer tracer = AccBalActionTracer.get()) {
            // All three helpers are constructed from the batch cache id shared by the batches of
            // this query. Their cacheResult or cache calls at the end store what this batch
            // produced.
            RowLimitManager rowLimit = new RowLimitManager(queryId);
            RowIdGenerator rowIdGenerator = new RowIdGenerator(queryId);
            TotalCollectService totalCollector = TotalCollectService.create(queryId, new StateChart(param));

            DataSet res;
            if (!batchRow.isTotalBatch()) { // 本期合计行在末尾单独计算

                if (batchRow.isSingleBatchRow()) {
                    // 按一级科目拆分批次并发查询
                    res = doSingleBatchQuery(queryId, param, rowLimit, rowIdGenerator, totalCollector);
                } else {
                    res = doBatchQuery(batchRow, queryId, param, rowLimit, rowIdGenerator, totalCollector,
                            null);
                }
                // doSingleBatchQuery yields null only when the split produces no batches.
                // Returning here also skips the caching of totals, row ids and row limit below.
                if (res == null) {     //当是无数据批次时，直接不返回任何行
                    return null;
                }
                // Stores the sums added during this batch; the total batch reads totals back
                // through getData.
                totalCollector.cache();
            } else {
                // Stays 0 unless the state chart reports a single local currency, in which case
                // the parameter's local currency is passed to the total rows.
                long totalLocalCurr = 0;
                try (AccBalQueryContext context =
                             AccBalQueryContext.open(param, batchRow, rowLimit, rowIdGenerator, totalCollector)) {
                    // The context is opened only to build the column list and an empty DataSet.
                    // The empty DataSet supplies the row meta that the total rows must match.
                    List<ResultField<BalanceRow>> resultFields = getResultFields(param, context);
                    res = toDataSet(resultFields, Collections.emptyIterator(), context);
                    if (context.getStateChart().isSingleLocalCrr()) {
                        totalLocalCurr = param.getCurLocal();
                    }
                }

                // Building the totals with the same row meta is what makes the following union
                // valid.
                DataSet total = totalCollector.getData(param, res.getRowMeta(), totalLocalCurr);
                res = res.union(total);
                // The out-of-limit flag is written only here, in the total batch, after all data
                // batches have run.
                if (rowLimit.isOutOfRowLimit()) {
                    setOutOfLimit(queryId);
                }
            }
            // 结束前，缓存数据
            rowIdGenerator.cacheResult();
            rowLimit.cacheResult();
            return res;
        } catch (Throwable e) {
            LogFactory.getLog(AccBalQueryServiceImpl.class).error(e);
            throw new KDBizException(e, GLErrorCode.SYS_ERR);
        }
    }

    private void setOutOfLimit(String queryId) {
        // Writes the value "true" under the query id plus "#outoflimit" in the distributed
        // sessionless cache.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().put(queryId + "#outoflimit", "true");
    }

    // 按一级科目拆分批次，并发查询后合并结果
    private DataSet doSingleBatchQuery(String queryId, MulOrgQPRpt param,
                                       RowLimitManager rowLimit, RowIdGenerator rowIdGenerator,
                                       TotalCollectService totalCollector) {
        // Splits the accounts into one batch per first-level account, queries the batches in
        // parallel, and unions the results in split order.
        List<AccBalBatchRow> batchRows = getSplitBatchs(param);
        List<Future<DataSet>> batchResults = new ArrayList<>(batchRows.size());
        // The selected orgs and all entity orgs are merged into one set. A single OrgTreeInfo
        // built from it is shared by every worker, and it stays null when the org tree is not
        // shown.
        Set<Long> allOrgs = new HashSet<>(param.getAllEntityOrgs());
        allOrgs.addAll(param.getOrgs());
        OrgTreeInfo orgTreeInfo = param.isShowOrgTree() ? new OrgTreeInfo(param.getOrgViewId(), allOrgs) : null;
        // The request context is captured on the calling thread and handed to each submitted task.
        RequestContext context = RequestContext.getOrCreate();
        // All workers share the same rowLimit, rowIdGenerator and totalCollector instances.
        batchRows.forEach(batchRow -> {
            Future<DataSet> oneBatchDs = ThreadService.submit(() ->
                            doBatchQuery(batchRow, queryId, param, rowLimit, rowIdGenerator, totalCollector, orgTreeInfo),
                    TaskType.GL_ACCOUNT_BALANCE_QUERY_DATA, context);
            batchResults.add(oneBatchDs);
        });

        DataSet res = null;
        try {
            // Futures are awaited in submission order, so rows keep the sorted first-level order.
            // The first failure ends the loop and the remaining futures are not awaited.
            for (Future<DataSet> batchResult : batchResults) {
                DataSet ds = batchResult.get();
                // For example, batches A, B and C give A, then A∪B, then (A∪B)∪C.
                res = res == null ? ds : res.union(ds);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return res;
    }

    // 每个一级科目及其下级科目拆成一个批次
    private List<AccBalBatchRow> getSplitBatchs(MulOrgQPRpt param) {
        // Each entry pairs a first-level account number string with a set of account mids taken
        // from AcctLevelTree.
        List<Map.Entry<String, Set<Long>>> firstLevelNum2ChildrenMid =
                new ArrayList<>(AcctLevelTree.create(param).getFirstLevelNum2ChildrenMid().entrySet());
        // Keys are compared as strings, so "1002" sorts before "2001" and "10" sorts before "9".
        firstLevelNum2ChildrenMid.sort(Map.Entry.comparingByKey());
        List<AccBalBatchRow> batchRows = new ArrayList<>();

        // 按一组科目一行 分批
        Lists.partition(firstLevelNum2ChildrenMid, 1)
                .forEach(x -> {
                    AccBalBatchRow batchRow = new AccBalBatchRow();
                    List<String> nums = new ArrayList<>(5);
                    List<Long> mids = new ArrayList<>(5);
                    x.forEach(num2Mids -> {
                        nums.add(num2Mids.getKey());
                        mids.addAll(num2Mids.getValue());
                    });
                    batchRow.setAcctNums(nums);
                    // When the mid set is empty, acctMids is left unset and the batch is flagged
                    // noDataBatch. doBatchQuery then fills placeholder rows for that batch instead
                    // of querying.
                    if (mids.size() != 0) {      // 正常的批次
                        batchRow.setAcctMids(mids);
                    } else {              //无数据的批次
                        batchRow.setNoDataBatch(true);
                    }
                    batchRows.add(batchRow);

                });
        AccBalActionTracer.get().logSplitSingleBatch(batchRows);
        return batchRows;
    }

    /**
     * Opens a context for one batch and returns its rows. Batches with sub-batching enabled go to
     * doMultiOrgAndAssistQuery; the others are collected directly and summed into the totals.
     */
    DataSet doBatchQuery(AccBalBatchRow batchRow, String queryId,
                         MulOrgQPRpt qpRpt,
                         RowLimitManager rowLimit, RowIdGenerator rowIdGenerator,
                         TotalCollectService totalCollector,
                         OrgTreeInfo orgTreeInfo) {
        try (AccBalQueryContext context =
                     AccBalQueryContext.open(qpRpt, batchRow, rowLimit, rowIdGenerator, totalCollector)) {
            // orgTreeInfo is null when queryByBatch calls this method directly, and also when the
            // org tree is off.
            context.setOrgTreeInfo(orgTreeInfo);
            context.setQueryId(queryId);

            List<ResultField<BalanceRow>> resultFields = getResultFields(qpRpt, context);
            StateChart stateChart = context.getStateChart();

            DataSet res;
            if (batchRow.isEnableSubBatch()) { // 动态属性和组织分批
                // 首先查询汇总数据，然后查询明细数据，最后合并
                res = doMultiOrgAndAssistQuery(batchRow, resultFields, queryId, context);
            } else {
                // Once the shared limit has been exceeded, this batch returns an empty DataSet
                // with the same columns. It queries nothing and adds nothing to the totals.
                if (context.getRowLimit().isOutOfRowLimit()) {     //行数限制
                    res = toDataSet(resultFields, new ArrayList<>(), context);
                } else {
                    AccBalCollectService collectService = AccBalCollectService.getInstance();
                    List<BalanceRow> balanceRows;
                    if (batchRow.isNoDataBatch()) {  //无数据批次
                        // No-data batches start from an empty list and get rows only for accounts
                        // without balances.
                        balanceRows = collectService.fillNotExistedAcctRow(new ArrayList<>(), context);
                    } else {
                        // The AlgoContext covers only the collection step and is closed before the
                        // rows are summed and converted.
                        try (AlgoContext algoContext = Algo.newContext()) {
                            balanceRows = collectService.collectSummaryData(context, stateChart.isShowAssist());
                        }
                    }
                    // The rows are summed into the total collector before conversion, so the total
                    // batch sees every row this batch returned.
                    context.getTotalCollectService().sumAll(balanceRows);
                    res = toDataSet(resultFields, balanceRows, context);
                }
            }
            return res;
        }
    }

    /**
     * Each row passes through a step that sets its debit/credit direction from the account mid.
     * The balance columns in getResultFields read that direction through getAccountDc.
     */
    DataSet toDataSet(List<ResultField<BalanceRow>> resultFields,
                      Iterator<BalanceRow> resultRows, AccBalQueryContext context) {
        return ResultField.toDataSet(resultFields, resultRows,
                row -> row.setAccountDc(context.getAcctDcByMid(row.getAccountMid())),
                getAlgo()
        );
    }

    DataSet toDataSet(List<ResultField<BalanceRow>> resultFields,
                      List<BalanceRow> resultRows, AccBalQueryContext context) {

        // The list overload delegates to the iterator overload.
        return toDataSet(resultFields, resultRows.iterator(), context);
    }

    // 动态属性拆分组织的分批
    DataSet doMultiOrgAndAssistQuery(AccBalBatchRow batchRow, List<ResultField<BalanceRow>> resultFields,
                                     String queryId, AccBalQueryContext context) {
        // Works in steps keyed by queryId. The summary batch collects summary rows and builds a
        // DetailBalanceMerger; each later sub-batch restores that merger and emits summary rows
        // together with their detail rows. When the limit has already been exceeded, an empty
        // DataSet is returned and no merger is touched.
        if (context.getRowLimit().isOutOfRowLimit()) { // 肯定之前有超限了
            return toDataSet(resultFields, new LinkedList<>(), context);
        }
        TotalCollectService totalCollectService = context.getTotalCollectService();
        DetailBalanceMerger merger = null;
        DataSet res = null;
        // 第一步，查询汇总数据

        if (batchRow.isSummaryBatch()) { // 汇总行批次

            // The summary batch is the first step, so any merger and PL balance cache left under
            // this query id are cleared before starting.
            DetailBalanceMerger.close(queryId);      // 关闭合并器，清除cache
            PLBalanceCacheHelper.clear(queryId);
            AccBalCollectService collectService = AccBalCollectService.getInstance();
            if (batchRow.isNoDataBatch()) {  // 无数据的批次，根据科目补充无数据时的汇总行
                List<BalanceRow> balRows = collectService.fillNotExistedAcctRow(new ArrayList<>(), context);
                res = toDataSet(resultFields, balRows, context);
            } else {
                // Assist data is not collected at this step.
                List<BalanceRow> balRows = collectService.collectSummaryData(context, false);
                // Only detail-sum rows whose account does not need assist display are summed into
                // totals here; rows for accounts that need assist display are not summed at this
                // step.
                balRows.stream()
                        .filter(r -> r.isDetailSumRow() &&
                                !context.needShowAssist(context.getLongNumByMid(r.getAccountMid())))
                        .forEach(totalCollectService::sum);
                DataSet summaryBal = toDataSet(resultFields, balRows, context);
                // If this step exceeded the limit, the summary rows are returned directly and no
                // merger is created or cached.
                if (context.getRowLimit().isOutOfRowLimit()) {
                    return summaryBal;
                }
                // The summary rows are held by the merger instead of being returned. This batch
                // returns an empty DataSet with the merger's row meta, and the held rows come out
                // in later sub-batches.
                merger = DetailBalanceMerger.create(summaryBal, getAlgo());
                res = getAlgo().createDataSetBuilder(merger.getRowMeta()).build();
            }

        } else {    // 第二步及以后，查询明细行，进行合并
            // Restores the merger cached by earlier steps. A null merger leaves res null, and an
            // empty DataSet is returned further down.
            merger = DetailBalanceMerger.create(queryId, getAlgo());
            if (merger != null) {
                Tuple<DataSet, Iterator<BalanceRow>> sumAndDetailRows = merger.nextSumAndDetailRows(context);
                if (sumAndDetailRows != null) {
                    Iterator<BalanceRow> detailRows = sumAndDetailRows.item2;
                    DataSet detailBal = toDataSet(resultFields, detailRows, context);
                    // The summary rows from the merger come first, followed by the detail rows
                    // converted for this sub-batch.
                    res = sumAndDetailRows.item1.union(detailBal);
                    // 查到最后一批次了
                    if (batchRow.isLastSubBatch() && merger.hasNext()) {
                        res = res.union(merger.getAllRemainingRows());
                    }
                } else {
                    // When the merger has nothing left for this context, the batch returns an
                    // empty DataSet with the merger's layout.
                    res = getAlgo().createDataSetBuilder(merger.getRowMeta()).build();
                }
                // When this sub-batch exceeds the limit, the remaining merger rows are flushed
                // now, because later sub-batches return empty.
                if (context.getRowLimit().isOutOfRowLimit()) {
                    res = res.union(merger.getAllRemainingRows());
                }
            }
        }
        // The merger is cached after every step that has one, so the next sub-batch continues from
        // its current position.
        if (merger != null) {
            merger.cache(queryId);
        }
        if (res == null) {
            res = toDataSet(resultFields, new LinkedList<>(), context);
        }
        return res;
    }


    /**
     * Builds the ordered column list. Which columns appear depends on the state chart and
     * parameters, so every batch of one query gets the same layout, which the unions require.
     */
    private static List<ResultField<BalanceRow>> getResultFields(MulOrgQPRpt qpRpt, AccBalQueryContext context) {
        boolean isForeignCur = qpRpt.getCurType() == CurType.FOREIGN;
        boolean singleLocalCrr = context.getStateChart().isSingleLocalCrr();
        long curLocal = qpRpt.getCurLocal();
        long currency = qpRpt.getCurrency();

        boolean showByDc = qpRpt.isShowDataByDC();
        long pOrg = qpRpt.getPorg();
        StateChart stateChart = new StateChart(qpRpt);

        List<ResultField<BalanceRow>> res = new LinkedList<>();
        res.add(new ResultField<>("rowtype", DataType.StringType,
                r -> r.getRowType().name()));
        // With a single local currency, every row reports the parameter's local currency instead
        // of its own.
        res.add(new ResultField<>("currencylocalid", DataType.LongType,
                row -> singleLocalCrr ? curLocal : row.getLocalCurr()));
        // The tree columns are rowid, pid, a group-node flag, org level and a link flag.
        if (stateChart.isShowOrgTree()) {
            res.add(new ResultField<>("rowid", DataType.IntegerType,
                    BalanceRow::getRowId));
            res.add(new ResultField<>("pid", DataType.IntegerType,
                    BalanceRow::getPid));
            res.add(new ResultField<>("isgroupnode", DataType.BooleanType,
                    BalanceRow::isSumRow));
            res.add(new ResultField<>("orglevel", DataType.IntegerType,
                    BalanceRow::getOrgLevel));
            res.add(new ResultField<>("islink", DataType.BooleanType,
                    BalanceRow::isLink));
        }

        res.add(new ResultField<>(DETAIL_SUM_ROW, DataType.BooleanType,
                BalanceRow::isDetailSumRow));

        if (stateChart.isShowOrg()) {
            res.add(new ResultField<>("org", DataType.LongType,
                    BalanceRow::getOrgId));
        }

        // If orgs are shown, a row with org 0 maps to pOrg and any other row keeps its own org (88
        // stays 88); if orgs are not shown, every row maps to pOrg.
        res.add(new ResultField<>("flexorgid", DataType.LongType,
                r -> stateChart.isShowOrg() ? r.getOrgId() == 0 ? pOrg : r.getOrgId() : pOrg));
        res.add(new ResultField<>("account", DataType.LongType,
                r -> context.getAcctIdByMid(r.getAccountMid())));
        res.add(new ResultField<>(ACCT_MID, DataType.LongType,
                BalanceRow::getAccountMid));
        // Any assgrp id of 0 or below is written as 0.
        res.add(new ResultField<>("assgrp", DataType.LongType,
                r -> r.getAssgrpId() <= 0 ? 0L : r.getAssgrpId()));

        res.add(new ResultField<>(IS_ALL_ZERO, DataType.BooleanType,
                r -> r.isDetailSumRow() && !CollectUtils.hasAmt(r, context.getCheckAmtGetters())));

        // Each common assist key k adds a column named k+"id" holding the row's value at the same
        // index, or 0 when the row's array is shorter. For example, keys [a,b] with row ids [7]
        // give aid=7 and bid=0.
        List<String> comAssist = qpRpt.getCommonAssistKeys();
        for (int i = 0; i < comAssist.size(); i++) {
            int finalI = i;
            res.add(new ResultField<>(comAssist.get(i) + "id", DataType.LongType,
                    r -> {
                        long[] comAssistValues = r.getComAssistIds();
                        return finalI < comAssistValues.length ? comAssistValues[finalI] : 0L;
                    }));
        }

        // Balance amounts are split into debit and credit columns by balAdjust, using the account
        // direction and showByDc (true for debit, false for credit); period and year flow amounts
        // are copied as they are.
        res.add(new LocalAmtResultField(singleLocalCrr, "yearbdebitlocal", DataType.BigDecimalType,
                row -> CollectUtils.balAdjust(row.getYearBeginLocal(), row.getAccountDc(), showByDc, true)));
        res.add(new LocalAmtResultField(singleLocalCrr, "yearbcreditlocal", DataType.BigDecimalType,
                row -> CollectUtils.balAdjust(row.getYearBeginLocal(), row.getAccountDc(), showByDc, false)));
        res.add(new LocalAmtResultField(singleLocalCrr, "begindebitlocal", DataType.BigDecimalType,
                row -> CollectUtils.balAdjust(row.getBeginLocal(), row.getAccountDc(), showByDc, true)));
        res.add(new LocalAmtResultField(singleLocalCrr, "begincreditlocal", DataType.BigDecimalType,
                row -> CollectUtils.balAdjust(row.getBeginLocal(), row.getAccountDc(), showByDc, false)));
        res.add(new LocalAmtResultField(singleLocalCrr, "debitlocal", DataType.BigDecimalType,
                BalanceRow::getDebitLocal));
        res.add(new LocalAmtResultField(singleLocalCrr, "creditlocal", DataType.BigDecimalType,
                BalanceRow::getCreditLocal));
        res.add(new LocalAmtResultField(singleLocalCrr, "enddebitlocal", DataType.BigDecimalType,
                row -> CollectUtils.balAdjust(row.getEndLocal(), row.getAccountDc(), showByDc, true)));
        res.add(new LocalAmtResultField(singleLocalCrr, "endcreditlocal", DataType.BigDecimalType,
                row -> CollectUtils.balAdjust(row.getEndLocal(), row.getAccountDc(), showByDc, false)));
        res.add(new LocalAmtResultField(singleLocalCrr, "yeardebitlocal", DataType.BigDecimalType,
                BalanceRow::getYearDebitLocal));
        res.add(new LocalAmtResultField(singleLocalCrr, "yearcreditlocal", DataType.BigDecimalType,
                BalanceRow::getYearCreditLocal));
        // For a foreign-currency query, every row carries the selected currency; otherwise each
        // row keeps its own currency id.
        res.add(new ResultField<>("currency", DataType.LongType,
                r -> isForeignCur ? currency : r.getCurrencyId()));
        // The foreign-currency columns repeat the local pattern: balances go through balAdjust,
        // flows are copied.
        if (stateChart.isQueryCurrency()) {
            res.add(new ResultField<>("yearbdebitfor", DataType.BigDecimalType,
                    row -> CollectUtils.balAdjust(row.getYearBeginFor(), row.getAccountDc(), showByDc, true)));
            res.add(new ResultField<>("yearbcreditfor", DataType.BigDecimalType,
                    row -> CollectUtils.balAdjust(row.getYearBeginFor(), row.getAccountDc(), showByDc, false)));

            res.add(new ResultField<>("begindebitfor", DataType.BigDecimalType,
                    row -> CollectUtils.balAdjust(row.getBeginFor(), row.getAccountDc(), showByDc, true)));
            res.add(new ResultField<>("begincreditfor", DataType.BigDecimalType,
                    row -> CollectUtils.balAdjust(row.getBeginFor(), row.getAccountDc(), showByDc, false)));
            res.add(new ResultField<>("debitfor", DataType.BigDecimalType,
                    BalanceRow::getDebitFor));
            res.add(new ResultField<>("creditfor", DataType.BigDecimalType,
                    BalanceRow::getCreditFor));
            res.add(new ResultField<>("enddebitfor", DataType.BigDecimalType,
                    row -> CollectUtils.balAdjust(row.getEndFor(), row.getAccountDc(), showByDc, true)));
            res.add(new ResultField<>("endcreditfor", DataType.BigDecimalType,
                    row -> CollectUtils.balAdjust(row.getEndFor(), row.getAccountDc(), showByDc, false)));
            res.add(new ResultField<>("yeardebitfor", DataType.BigDecimalType,
                    BalanceRow::getYearDebitFor));
            res.add(new ResultField<>("yearcreditfor", DataType.BigDecimalType,
                    BalanceRow::getYearCreditFor));
        }
        // Quantity columns start with the measure unit and then follow the same debit/credit
        // pattern.
        if (stateChart.isShowQty()) {
            res.add(new ResultField<>("measureunit", DataType.LongType,
                    BalanceRow::getMeasureUnit));
            res.add(new ResultField<>("yearbdebitqty", DataType.BigDecimalType,
                    row -> CollectUtils.balAdjust(row.getYearBeginQty(), row.getAccountDc(), showByDc, true)));
            res.add(new ResultField<>("yearbcreditqty", DataType.BigDecimalType,
                    row -> CollectUtils.balAdjust(row.getYearBeginQty(), row.getAccountDc(), showByDc, false)));
            res.add(new ResultField<>("begindebitqty", DataType.BigDecimalType,
                    row -> CollectUtils.balAdjust(row.getBeginQty(), row.getAccountDc(), showByDc, true)));
            res.add(new ResultField<>("begincreditqty", DataType.BigDecimalType,
                    row -> CollectUtils.balAdjust(row.getBeginQty(), row.getAccountDc(), showByDc, false)));
            res.add(new ResultField<>("debitqty", DataType.BigDecimalType,
                    BalanceRow::getDebitQty));
            res.add(new ResultField<>("creditqty", DataType.BigDecimalType,
                    BalanceRow::getCreditQty));
            res.add(new ResultField<>("enddebitqty", DataType.BigDecimalType,
                    row -> CollectUtils.balAdjust(row.getEndQty(), row.getAccountDc(), showByDc, true)));
            res.add(new ResultField<>("endcreditqty", DataType.BigDecimalType,
                    row -> CollectUtils.balAdjust(row.getEndQty(), row.getAccountDc(), showByDc, false)));
            res.add(new ResultField<>("yeardebitqty", DataType.BigDecimalType,
                    BalanceRow::getYearDebitQty));
            res.add(new ResultField<>("yearcreditqty", DataType.BigDecimalType,
                    BalanceRow::getYearCreditQty));
        }
        // Every row gets the report currency from the parameters, followed by report-currency
        // amounts split the same way.
        if (qpRpt.isShowRpt()) {
            res.add(new ResultField<>("currencyrptid", DataType.LongType,
                    r -> qpRpt.getCurRpt()));
            res.add(new ResultField<>("yearbdebitrpt", DataType.BigDecimalType,
                    row -> CollectUtils.balAdjust(row.getYearBeginRpt(), row.getAccountDc(), showByDc, true)));
            res.add(new ResultField<>("yearbcreditrpt", DataType.BigDecimalType,
                    row -> CollectUtils.balAdjust(row.getYearBeginRpt(), row.getAccountDc(), showByDc, false)));
            res.add(new ResultField<>("begindebitrpt", DataType.BigDecimalType,
                    row -> CollectUtils.balAdjust(row.getBeginRpt(), row.getAccountDc(), showByDc, true)));
            res.add(new ResultField<>("begincreditrpt", DataType.BigDecimalType,
                    row -> CollectUtils.balAdjust(row.getBeginRpt(), row.getAccountDc(), showByDc, false)));
            res.add(new ResultField<>("debitrpt", DataType.BigDecimalType,
                    BalanceRow::getDebitRpt));
            res.add(new ResultField<>("creditrpt", DataType.BigDecimalType,
                    BalanceRow::getCreditRpt));
            res.add(new ResultField<>("enddebitrpt", DataType.BigDecimalType,
                    row -> CollectUtils.balAdjust(row.getEndRpt(), row.getAccountDc(), showByDc, true)));
            res.add(new ResultField<>("endcreditrpt", DataType.BigDecimalType,
                    row -> CollectUtils.balAdjust(row.getEndRpt(), row.getAccountDc(), showByDc, false)));
            res.add(new ResultField<>("yeardebitrpt", DataType.BigDecimalType,
                    BalanceRow::getYearDebitRpt));
            res.add(new ResultField<>("yearcreditrpt", DataType.BigDecimalType,
                    BalanceRow::getYearCreditRpt));
        }
        return res;
    }

}
