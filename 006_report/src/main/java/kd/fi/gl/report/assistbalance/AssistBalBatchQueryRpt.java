/*
 * Builds the assist-balance report one batch at a time. queryBatchBy lets the batch helper split
 * the query into batches, and query turns each batch's row into a result data set, either through
 * AssistBalQueryRpt or through queryByBatch. initMulOrgQPRpt builds the query parameter object
 * used on every path: filter entries, end-period map, page and batch ids and, for non-OLD
 * strategies, account id sets cached per page. State that spans batches (the remaining row budget
 * "maxRowLimit" and the running "totalAmount") lives in the query param's custom params, which are
 * saved back to the report cache so the next batch can read them.
 */
package kd.fi.gl.report.assistbalance;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.service.balance.account.IAccountTreeModel;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.ReportHelper;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.report.assistbalance.batch.AssistBalBatchHelper;
import kd.fi.gl.report.assistbalance.batch.AssistBalBatchRow;
import kd.fi.gl.report.assistbalance.batch.AssistBalBatchStrategy;
import kd.fi.gl.report.assistbalance.model.AssistBalanceSubtotal;
import kd.fi.gl.report.assistbalance.model.RawBalanceRow;
import kd.fi.gl.report.assistbalance.model.RawPLVoucherRow;
import kd.fi.gl.report.assistbalance.model.SubtotalType;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.report.subsidiary.SubsidiaryPeriod;
import kd.fi.gl.report.subsidiary.SubsidiaryReportDatasetBuilder;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.DateUtils;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GzipBase64Serializer;

public class AssistBalBatchQueryRpt extends AbstractReportListDataPlugin {
    private static final Log LOG = LogFactory.getLog(AssistBalBatchQueryRpt.class);
    /**
     * Select expressions of the form "comassistN comassistNid" for balance queries.
     * initCommonAssist rebuilds them for each batch, and their count also sets the number of
     * common-assist columns in the output metadata.
     */
    private List<String> comAssistBalList = new ArrayList<>(8);
    /**
     * The same fields prefixed with "entries.", passed to the profit-and-loss voucher query.
     */
    private List<String> comAssistVoucherList = new ArrayList<>(8);
    /**
     * Fixed cap handed to the processor, the empty-total builder and the data set builder. It is
     * separate from the per-page budget that queryByBatch reads as "maxRowLimit".
     */
    private static final int MAX_ROW_LIMIT = 1000000;

    /**
     * Passes freshCache as true, so the page's account tuple is recomputed and overwritten before
     * the batches run. Later calls pass false and reuse it.
     */
    public DataSet queryBatchBy(ReportQueryParam reportQueryParam) {
        FlexUtils.preInitFlexItem(reportQueryParam.getFilter(), false);
        MulOrgQPRpt qpRpt = initMulOrgQPRpt(reportQueryParam,  "gl_rpt_assistbalance", true);
        return AssistBalBatchHelper.queryBatchBy(reportQueryParam, qpRpt);
    }

    /**
     * With freshCache false, a cached "pageId:accTuple" entry is reused; with true, or when the
     * entry is missing, it is recomputed. The call also sets the currency-group flag on
     * AssistBalanceContext as a side effect.
     */
    public MulOrgQPRpt initMulOrgQPRpt(ReportQueryParam reportQueryParam, String entityId, boolean freshCache){
        FilterInfo filterInfo = reportQueryParam.getFilter();
        MulOrgQPRpt qpRpt = new MulOrgQPRpt(filterInfo, entityId);
        AssistBalanceContext.get().setIsEnableCurrencyGroup(qpRpt.getCurType());
        qpRpt.setCustomParam("AssistRptTxtFilterPlugin_param",
                reportQueryParam.getCustomParam().get("AssistRptTxtFilterPlugin_param"));
        List<AssistFilterEntry> assistFilterEntries = kd.fi.bd.util.FlexUtils.buildAssistFilterInfo(reportQueryParam);
        qpRpt.setCustomParam("assistFilterEntries", assistFilterEntries);
        // Both keys hold the same list reference here. queryByBatch reads the "src" key as the
        // unnarrowed entries and writes the batch's values through the other key.
        qpRpt.setCustomParam("srcAssistFilterEntries", assistFilterEntries);

        // Both bounds are the end period. The map is read back at the end of queryByBatch to find
        // the end period's last day.
        Map<Long, SubsidiaryPeriod> periodMap = SubsidiaryReportDatasetBuilder.initPeriodMap(qpRpt.getEndPeriod(), qpRpt.getEndPeriod());
        qpRpt.setCustomParam("periodMap", periodMap);
        //缓存
        String pageId = (String)reportQueryParam.getCustomParam().get("pageId");
        qpRpt.setCustomParam("pageId", pageId);
        qpRpt.setCustomParam("batchId", reportQueryParam.getCustomParam().get("batchId"));
        AssistBalBatchStrategy assistBalBatchStrategy = AssistBalBatchStrategy.getStrategy(qpRpt);
        // The OLD strategy skips the account lookup, so "accMasterIdSet" and "accIdSet" are not
        // set on that path.
        if (assistBalBatchStrategy != AssistBalBatchStrategy.OLD) {
            DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.report);
            String accSetCache = distributeCache.get(String.format("%s:%s", pageId, "accTuple"));
            Tuple<Set<Long>, Set<Long>> accTuple;
            if (Objects.isNull(accSetCache) || freshCache) {
                accTuple = RptUtil.getAccTuple(reportQueryParam, qpRpt);
                // The tuple is stored gzip-compressed and Base64-encoded under the page key, and
                // the else branch reverses that encoding.
                distributeCache.put(String.format("%s:%s", pageId, "accTuple"), GzipBase64Serializer.serializeCompressAndEncode(accTuple));

            } else {
                accTuple = (Tuple<Set<Long>, Set<Long>>) GzipBase64Serializer.decodeDecompressAndDeserialize(accSetCache);
            }
            // item1 is stored as the master id set and item2 as the account id set.
            qpRpt.setCustomParam("accMasterIdSet", accTuple.item1);
            qpRpt.setCustomParam("accIdSet", accTuple.item2);
        }
        return qpRpt;
    }

    /**
     * Only the first column of the first row in the current batch is read. It holds the batch
     * description as JSON. An empty batch yields an empty data set without touching the caches.
     */
    public DataSet query(ReportQueryParam reportQueryParam, Object extraParam) throws Throwable {
        List<Row> batchRows = reportQueryParam.byBatchInfo().getCurrentBatchRows();
        if (batchRows.isEmpty()) {
            return GLUtil.getEmptyDS(this.getClass());
        }
        MulOrgQPRpt qpRpt = initMulOrgQPRpt(reportQueryParam,  "gl_rpt_assistbalance", false);
        DataSet dataSet;
        AssistBalBatchRow assistBalBatchRow = SerializationUtils.fromJsonString((String) batchRows.get(0).get(0), AssistBalBatchRow.class);
        // The parameter object is built before this check, so the fallback path also runs
        // initMulOrgQPRpt, but its result goes unused there.
        if(assistBalBatchRow.isOldQuery()){//fallback to old version query
            LOG.info("assistbalbatch query by old");
            dataSet = new AssistBalQueryRpt().query(reportQueryParam, extraParam);
        }else{
            dataSet = queryByBatch(reportQueryParam, qpRpt, assistBalBatchRow);
        }
        return dataSet;
    }

    /**
     * The lists are instance fields and persist between calls, so they are cleared first. They
     * stay empty when "showcomassist" is off or no account table is chosen. Example: an account
     * table with 3 comassistentry rows and a filter holding only comassist1 and comassist3 yields
     * "comassist1 comassist1id" and "comassist3 comassist3id".
     */
    private void initCommonAssist(MulOrgQPRpt qpRpt) {
        comAssistBalList.clear();
        comAssistVoucherList.clear();
        FilterInfo filterInfo = qpRpt.getFilterInfo();
        if (!filterInfo.getBoolean("showcomassist")) {
            return;
        }
        DynamicObject acctTableDyn = filterInfo.getDynamicObject("accounttable");
        if (acctTableDyn == null) {
            return;
        }
        DynamicObjectCollection accTableColl = acctTableDyn.getDynamicObjectCollection("comassistentry");
        // The counter is 1-based so the keys run comassist1..comassistN, one per entry row.
        for (int i = 1; i <= accTableColl.size(); i++) {
            String fieldKey = "comassist" + i;
            if (filterInfo.containProp(fieldKey)) {
                String fieldKeyId = fieldKey + "id";
                comAssistBalList.add(fieldKey + " " + fieldKeyId);
                comAssistVoucherList.add("entries." + fieldKey + " " + fieldKeyId);
            }
        }
    }

    /**
     * Steps run in this order: narrow the filters, read balances and balance logs, subtract P&L
     * vouchers, then compute, sort and emit subtotals. Each step feeds the shared processor.
     */
    private DataSet queryByBatch(ReportQueryParam reportQueryParam, MulOrgQPRpt qpRpt, AssistBalBatchRow assistBalBatchRow) {
        long sTick = System.currentTimeMillis();
        initCommonAssist(qpRpt);
        // This is the row budget left for the page. The cast unboxes it, so the param must already
        // be set before any batch runs.
        int maxRowLimit = (Integer)reportQueryParam.getCustomParam().get("maxRowLimit");
        Boolean isShowByDC = ReportUtils.getShowByActDCSysParam(qpRpt.getPorg());
        // Once the budget is used up, only the last batch still emits the total rows; earlier
        // batches return nothing.
        if(maxRowLimit<=0){
            if(assistBalBatchRow.isLastBatch()) {
                return AssistBalBatchHelper.buildEmptyBatchTotal(reportQueryParam, qpRpt, isShowByDC, MAX_ROW_LIMIT, comAssistBalList.size());
            }else{
                return GLUtil.getEmptyDS(this.getClass());
            }
        }

        //按本批的辅助值重设过滤值
        List<AssistFilterEntry> assistFilterEntries = (List<AssistFilterEntry>) qpRpt.getCustomParam("srcAssistFilterEntries");
        // For each filter position i, this collects the set of i-th values across the batch's
        // assist value lists. Example: values [[1,10],[2,10],[1,11]] with two entries give
        // [{1,2},{10,11}]. When the condition is false, the source entries are used unchanged.
        if(assistBalBatchRow.isSingleEmpty() || !assistBalBatchRow.isMultiEmpty()){
            List<Set<Long>> flexValues = IntStream.range(0, assistFilterEntries.size()).mapToObj(
                    valueIndex -> assistBalBatchRow.getAssistValues().stream().map(list -> list.get(valueIndex)
                    ).collect(Collectors.toSet())).collect(Collectors.toList());

            // The narrowed values go onto the list under "assistFilterEntries", which the later
            // dataset, voucher and metadata calls read.
            assistFilterEntries = (List<AssistFilterEntry>) qpRpt.getCustomParam("assistFilterEntries");
            for (int i = 0; i < assistFilterEntries.size(); i++) {
                assistFilterEntries.get(i).setFilterVals(new HashSet<>(flexValues.get(i)));
            }
            qpRpt.setCustomParam("assistFilterEntries", assistFilterEntries);
        }

        List<String> orderAssistProps = assistFilterEntries.stream().map(AssistFilterEntry::getProperty).collect(Collectors.toList());

        List<kd.bos.dataentity.Tuple<String, String>> assistFieldAndProps = new LinkedList<>();
        for (int i = 0; i < orderAssistProps.size(); i++) {
            String assistProp = orderAssistProps.get(i);
            // Field names are assval, assval1, assval2 and so on, paired in filter order with each
            // entry's property. Example: three entries give assval, assval1 and assval2.
            String flexFieldName = "assval" + (i == 0 ? "" : i);
            assistFieldAndProps.add(kd.bos.dataentity.Tuple.create(flexFieldName, assistProp));
        }

        DataSet balanceDataSet = AssistBalBatchHelper.getBatchBalanceDataset(qpRpt, assistBalBatchRow, assistFieldAndProps, comAssistBalList);
        DataSet balanceLogDataSet = AssistBalBatchHelper.getBatchBalanceLogDataset(qpRpt, assistBalBatchRow, assistFieldAndProps, comAssistBalList);
        // When the last batch finds no rows and the budget still equals the configured show size
        // (default 100000), it returns an empty set. Otherwise it returns the total rows built by
        // the helper.
        if(assistBalBatchRow.isLastBatch() && balanceDataSet.isEmpty() && balanceLogDataSet.isEmpty()){
            int srcMaxRowLimit = BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.report.assistbalance.showsize", 100000);
            if(maxRowLimit==srcMaxRowLimit) {
                return GLUtil.getEmptyDS(this.getClass());
            }//最后一批为空数据直接跳过
            return AssistBalBatchHelper.buildEmptyBatchTotal(reportQueryParam, qpRpt, isShowByDC, MAX_ROW_LIMIT, comAssistBalList.size());
        }
        // With the switch on, accounts and orgs come from this batch's own balance rows. copy() is
        // used so the data sets can still be iterated below. With it off, the page-level master
        // ids and the child orgs are used.
        boolean acctFromBalance = BillParamService.getAssistBalBatchAcctFromBalance();
        Set<Long> accMasterIdSet;
        Set<Long> orgSet ;
        if(acctFromBalance){
            String batchId = (String) qpRpt.getCustomParam("batchId");
            Tuple<Set<Long>, Set<Long>> balanceTuple = AssistBalBatchHelper.getAccountFromBalance(batchId, balanceDataSet.copy(), balanceLogDataSet.copy());
            accMasterIdSet = balanceTuple.item1;
            orgSet = balanceTuple.item2;
        }else{
            accMasterIdSet = (Set<Long>) qpRpt.getCustomParam("accMasterIdSet");
            orgSet = qpRpt.getChildOrg();
        }

        // The account tree is limited to these master ids, excludes special accounts and, when
        // only leaf accounts are shown, keeps only leaf-account balances.
        QueryParam queryParam = new QueryParam();
        queryParam.setAccountFilter(new QFilter("masterid", "in", accMasterIdSet));
        queryParam.setSpecialAccount(false);
        queryParam.setOnlyLeafAcctBal(qpRpt.isShowLeafAccount());
        IAccountTreeModel accTreeModel = IAccountTreeModel.getInstance(orgSet.toArray(new Long[0]), qpRpt.getAccountTable(), qpRpt.getEndPeriod(), queryParam);
        List<Object[]> accountTreeData = accTreeModel.getAccountTreeData();

        //解析行数据
        AssistBalanceProcessor processor = new AssistBalanceProcessor(MAX_ROW_LIMIT, qpRpt, isShowByDC,qpRpt.isQueryCurrency(), assistFieldAndProps, accTreeModel, accountTreeData);
        LOG.info("assistbal_statisticinfo:batchId: {},batch: {}, accTreeModel cost: {}ms", reportQueryParam.getCustomParam().get("batchId"), (reportQueryParam.byBatchInfo().getCurrentBatchIndex()+1), (System.currentTimeMillis()-sTick));
        sTick = System.currentTimeMillis();
        // Maps each org id (tree column 3) to its account master ids (column 1). Balance rows
        // whose org and account pair is absent are skipped below.
        Map<Long, Set<Long>> availableOrgAccMidsMap = new HashMap<>(8);
        for(Object[] orgAccMid : accountTreeData){
            long orgId = (Long)orgAccMid[3];
            long accMid = (Long)orgAccMid[1];
            availableOrgAccMidsMap.putIfAbsent(orgId, new HashSet<>(8));
            availableOrgAccMidsMap.get(orgId).add(accMid);
        }

        int count = 0;
        int skippedSize = 0;
        boolean isShowOrigin = qpRpt.isQueryCurrency();
        List<String> balanceFieldIndexes = DataSetHelper.getIndexFieldName(balanceDataSet.getRowMeta());
        List<kd.bos.dataentity.Tuple<String, Integer>> assistFields = AssistBalBatchHelper.getAssistFieldIndex(balanceFieldIndexes);
        List<kd.bos.dataentity.Tuple<String, Integer>> comAssistFields = AssistBalBatchHelper.getComAssistFieldIndex(balanceFieldIndexes);
        // count counts every row read, and skippedSize counts the rows rejected by the tree check.
        // Both feed the log line.
        while(balanceDataSet.hasNext()){
            count++;
            Row row = balanceDataSet.next();
            RawBalanceRow rawBalanceRow = new RawBalanceRow(row, balanceFieldIndexes, assistFields, comAssistFields);
            //只保留有效账表进行后续处理
            Set<Long> availableMids = availableOrgAccMidsMap.get(rawBalanceRow.orgId);
            if(null==availableMids || !availableMids.contains(rawBalanceRow.accMid)){
                skippedSize++;
                continue;
            }
            rawBalanceRow.preprocess(qpRpt.getStartPeriod(), qpRpt.getEndPeriod(), isShowOrigin, qpRpt.isShowQty());
            processor.processBalance(rawBalanceRow);
        }
        LOG.info("assistbal_statisticinfo:batchId: {},batch: {}, balance count: {}, skipped rows: {}, cost: {}ms", reportQueryParam.getCustomParam().get("batchId"), (reportQueryParam.byBatchInfo().getCurrentBatchIndex()+1), count, skippedSize, (System.currentTimeMillis()-sTick));
        sTick = System.currentTimeMillis();
        // Runs once all balance rows are processed and before any log rows or P&L vouchers are
        // applied.
        processor.computeAggregateCache();


        List<String> balanceLogFieldIndexes = DataSetHelper.getIndexFieldName(balanceLogDataSet.getRowMeta());
        List<kd.bos.dataentity.Tuple<String, Integer>> logAssistFields = AssistBalBatchHelper.getAssistFieldIndex(balanceLogFieldIndexes);
        List<kd.bos.dataentity.Tuple<String, Integer>> logComAssistFields = AssistBalBatchHelper.getComAssistFieldIndex(balanceLogFieldIndexes);
        while (balanceLogDataSet.hasNext()) {
            RawBalanceRow rawBalanceLogRow = new RawBalanceRow(balanceLogDataSet.next(), balanceLogFieldIndexes, logAssistFields, logComAssistFields);
            processor.processBalanceLog(rawBalanceLogRow, qpRpt.isQueryCurrency());
        }

        // P&L voucher rows use the narrowed filter entries and the tree's filter account ids, and
        // each row is subtracted from the processor's amounts.
        if (qpRpt.isSubstractPL()) {//损益结转
            DataSet plVoucherSet = AssistBalBatchHelper.getBatchPLVoucherDataset(qpRpt, assistFilterEntries,
                    accTreeModel.getFilterAccountIds(), comAssistBalList, comAssistVoucherList, assistBalBatchRow, assistFieldAndProps);
            List<String> plVoucherFieldIndexes = DataSetHelper.getIndexFieldName(plVoucherSet.getRowMeta());
            List<kd.bos.dataentity.Tuple<String, Integer>> plVoucherAssistFields = AssistBalBatchHelper.getAssistFieldIndex(plVoucherFieldIndexes);
            List<kd.bos.dataentity.Tuple<String, Integer>> plVoucherComAssistFields = AssistBalBatchHelper.getComAssistFieldIndex(plVoucherFieldIndexes);
            while (plVoucherSet.hasNext()) {
                RawPLVoucherRow rawPLVoucherRow = new RawPLVoucherRow(plVoucherSet.next(),
                        plVoucherFieldIndexes, plVoucherAssistFields, plVoucherComAssistFields);
                processor.subtractPLVoucher(rawPLVoucherRow);
            }
        }

        // item1 holds the subtotals to show, and item2 holds the totals. isNoZeroAmount is passed
        // through to that computation.
        kd.bos.dataentity.Tuple<List<AssistBalanceSubtotal>, List<AssistBalanceSubtotal>> subtotalPair = processor.computeSubTotalAndTotal(qpRpt.isNoZeroAmount());
        List<AssistBalanceSubtotal> showSubtotals = subtotalPair.item1;
        List<AssistBalanceSubtotal> totals = subtotalPair.item2;

        // Keeps only the subtotals whose sample account is a leaf in the context's account index.
        if(qpRpt.isShowLeafAccount()){
            AccountIndex accountIndex = AssistBalanceContext.get().getAccountIndex();
            showSubtotals = showSubtotals.stream().filter(x -> accountIndex.getAccountVO(x.getSampleBalanceKey().getAccountId()).isLeaf()).collect(Collectors.toList());
        }

        if(showSubtotals.isEmpty()){//没有数据，不需要累加合计
            totals.clear();
        }

        //根据辅助汇总次数累加估算行数
        int estimateRows = 0;
        for (AssistBalanceSubtotal subtotal : showSubtotals) {
            estimateRows += subtotal.estimateTargetRowCount();
        }
        if (estimateRows > maxRowLimit) {
            String cacheKey = String.format("%s:%s", reportQueryParam.getCustomParam().get("pageId"), "overlimitshowsize");
            CacheHelper.getDistributeCache(CacheModule.report).put(cacheKey, "true");
        }

        //累加之前需要主子排序
        LOG.info("showSubtotals size: {} / total: {}, estimate rows:{}, maxRowLimit: {}", showSubtotals.size(), showSubtotals.size(), estimateRows, maxRowLimit);
        //处理汇总级别
        List<Map<Long, String>> entityNumbers = AssistBalBatchHelper.getAssistNumbersWithSubtotals(assistFilterEntries, showSubtotals);
        // The sorter is ordered by the assist numbers of the shown subtotals. Its second argument
        // is true when currencies are not synchronized.
        BalanceSubtotalSorter sorter = new BalanceSubtotalSorter(entityNumbers);
        List<AssistBalanceSubtotal> sortedSubtotals = sorter.executeForFlat(showSubtotals, !qpRpt.isSynCurrency());

        // Carries the grand total across batches. The first batch with data converts its total
        // into a plain amount table, and later batches merge the stored table into theirs. Only
        // the last batch appends the total row; earlier ones store the table and save the param to
        // the report cache. totals is cleared so calculateByAssist does not receive it again.
        if(CollectionUtils.isNotEmpty(totals)){
            Table<String, String, Object> totalAmount = (Table<String, String, Object>) reportQueryParam.getCustomParam().get("totalAmount");
            AssistBalanceSubtotal totalSubtotal = totals.get(0);
            if(Objects.nonNull(totalAmount)) {
                totalSubtotal.getAmount().mergeTotal(totalAmount, true);
            }else{
                totalAmount = totalSubtotal.getAmount().toPlainAmount(true);
            }
            if(assistBalBatchRow.isLastBatch()) {
                sortedSubtotals.add(totalSubtotal);
            }else{
                reportQueryParam.getCustomParam().put("totalAmount", totalAmount);
                ReportCacheManager.getInstance().getCache().setReportQueryParam((String)reportQueryParam.getCustomParam().get("pageId"), reportQueryParam);
            }
            totals.clear();
        }
        //计算页面小计和总计及辅助维度小计和总计
        List<AssistBalanceSubtotal> finalSubtotals = processor.calculateByAssist(sortedSubtotals, totals, Optional.empty(), sorter);
        LOG.info("finalSubtotals.size:{}",finalSubtotals.size());
        Map<String, Object> cusParamMap = reportQueryParam.getCustomParam();
        // Reduces the page budget by the rows this batch emits. Example: a budget of 100000 and
        // 250 final rows leave 99750 for the next batch. The param is then saved under the page id
        // so that batch reads the new value.
        cusParamMap.put("maxRowLimit", maxRowLimit - finalSubtotals.size());
        String pageId = (String)cusParamMap.get("pageId");
        IReportCache reportCache = ReportCacheManager.getInstance().getCache();
        reportCache.setReportQueryParam(pageId, reportQueryParam);
        // The predicate handed to the builder is true for every row whose type is not Total.
        DataSet result = DataSetHelper.buildDataSet(finalSubtotals, new AssistBalanceDSMeta(assistFilterEntries, qpRpt, comAssistBalList.size()).build(), MAX_ROW_LIMIT, x -> SubtotalType.Total != x.getType());
        //增加namectrldate;结束期间的最后一天
        Map<Long, SubsidiaryPeriod> periodMap = (Map<Long,SubsidiaryPeriod>)qpRpt.getCustomParam("periodMap");
        Date nameCtrlDate = periodMap.get(qpRpt.getEndPeriod()).getEnddate();
        // Adds the end period's last day as a constant "namectrldate" field on every result row.
        result = result.addField(DateUtils.getYearMonthDayFuncStr(nameCtrlDate), "namectrldate");
        if(DebugTrace.enable()) {
            DataSetHelper.logDataSet(AssistBalBatchQueryRpt.class.getSimpleName() + "/assistbalance_result_dataset", result);
        }
        LOG.info("assistbal_statisticinfo:batchId: {},batch: {},other cost: {}ms", reportQueryParam.getCustomParam().get("batchId"), (reportQueryParam.byBatchInfo().getCurrentBatchIndex()+1), (System.currentTimeMillis()-sTick));
        return result;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        ReportQueryParam reportQueryParam = getQueryParam();
        List<Tuple<String, String>> assTypenameList = ReportHelper.buildAssTypenameList(reportQueryParam);
        String treeAssistAlias = (String) ThreadCache.get("_tree_assist_field");
        MulOrgQPRpt qpRpt = initMulOrgQPRpt(reportQueryParam, "gl_rpt_assistbalance", false);
        List<AbstractReportColumn> allColumns = new AssistBalHelper(qpRpt).getReportColumn(columns, assTypenameList, treeAssistAlias);
        return allColumns;
    }

}
