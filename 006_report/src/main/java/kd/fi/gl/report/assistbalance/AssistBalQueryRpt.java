/*
 * Builds the assist balance report. The one-shot query and the streamed export share the state
 * that `prepare` sets up: the query plan, the assist filter entries, the flex field names and the
 * common-assist select lists. `query` loads all balance and unposted balance log rows and hands
 * them to `calculate` in one pass. For the export, `queryExportBalance` must run first: it
 * registers the flex field names, field indexes, pending log rows and handled-key set in the
 * context. It returns the balance rows sorted by assist values. `batchCalExportBalance` then takes
 * each batch, the log rows and profit-and-loss vouchers of that batch's assist values, and the
 * carried total, and ends with everything still left on the final batch.
 */
package kd.fi.gl.report.assistbalance;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.model.Context;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.service.balance.account.IAccountTreeModel;
import kd.fi.bd.util.FlexDynamicOrmBuildHelper;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.ReportConstant;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.report.assistbalance.batch.AssistBalBatchHelper;
import kd.fi.gl.report.assistbalance.export.AssistBalConverter;
import kd.fi.gl.report.assistbalance.model.AssistBalanceSubtotal;
import kd.fi.gl.report.assistbalance.model.RawBalanceRow;
import kd.fi.gl.report.assistbalance.model.RawPLVoucherRow;
import kd.fi.gl.report.assistbalance.model.SubtotalType;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.report.subsidiary.SubsidiaryPeriod;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.DateUtils;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.MulCurReportUtil;
import kd.fi.gl.vo.AssistTreeStyleVO;

/**
 * 辅助核算余额表（不分批）: the whole assist balance report in one query, and the streamed export
 * that feeds it batch by batch. Built on the same processor steps as the batch query
 * ({@link AssistBalBatchQueryRpt}), without narrowing to one batch of assist values.
 */
public class AssistBalQueryRpt extends AbstractReportListDataPlugin {
    private static final Log LOG = LogFactory.getLog(AssistBalQueryRpt.class);
    private static final String ENTITY_ID = "gl_rpt_assistbalance";
    /**
     * Row limit handed both to the processor and to the result data set builder.
     */
    private static final int MAX_ROW_LIMIT = 1000000;

    private MulOrgQPRpt qpRpt;
    private List<AssistFilterEntry> assistFilterEntries;
    /**
     * Pairs of flex field name and assist property, in the order of the assist filter entries.
     * Rebuilt on every `prepare`.
     */
    private final List<Tuple<String, String>> assistFieldAndProps = new LinkedList<>();
    /**
     * Select expressions `comassistN comassistNid` for the enabled common assist fields. The
     * voucher list holds the same fields prefixed with `entries.`.
     */
    private final List<String> comAssistBalList = new ArrayList<>(8);
    private final List<String> comAssistVoucherList = new ArrayList<>(8);

    public DataSet query(ReportQueryParam reportQueryParam, Object extraParam) throws Throwable {
        prepare(reportQueryParam);
        List<RawBalanceRow> balanceRows = toRawRows(queryBalance());
        List<RawBalanceRow> balanceLogRows = toRawRows(queryBalanceLog());
        return calculate(reportQueryParam, balanceRows, balanceLogRows, null, null, true);
    }

    /**
     * The full balance rows ordered by their assist values, so that the exporter can cut batches
     * between assist combinations. Puts the flex field names (assval, assval1 …) into the context,
     * and the balance log rows, which later batches take their share of.
     */
    public DataSet queryExportBalance(ReportQueryParam reportQueryParam, Context context) {
        prepare(reportQueryParam);
        // the running total of the batches starts anew
        reportQueryParam.getCustomParam().remove("totalAmount");
        // The flex field names are the grouping key for the whole export. Each batch reads them
        // back to build the assist keys of its balance rows, log rows and vouchers.
        List<String> flexFieldNames = assistFieldAndProps.stream().map(x -> x.item1).collect(Collectors.toList());
        context.registerContext("flexFieldNames", flexFieldNames);
        // Starts empty; non-final batches add their assist keys to it, so the final batch can pick
        // up only the profit-and-loss vouchers no earlier batch counted.
        context.registerContext("plHandledKeys", new HashSet<List<Object>>());
        DataSet balanceDataSet = queryBalance();
        context.registerContext("balanceFieldIndexes", DataSetHelper.getIndexFieldName(balanceDataSet.getRowMeta()));
        DataSet balanceLogDataSet = queryBalanceLog();
        RowMeta logRowMeta = balanceLogDataSet.getRowMeta();
        AssistBalConverter converter = new AssistBalConverter();
        // All log rows are held in memory in a linked list. Each batch removes the rows it takes
        // through the iterator, which is cheap for a linked list.
        List<Row> logRows = new LinkedList<>();
        while (balanceLogDataSet.hasNext()) {
            logRows.add(converter.convertTo(logRowMeta, balanceLogDataSet.next()));
        }
        context.registerContext("balanceLogFieldIndexes", DataSetHelper.getIndexFieldName(logRowMeta));
        context.registerContext("balanceLogRows", logRows);
        // With no assist filter entries there is nothing to order by, so the data set is returned
        // unsorted.
        if (flexFieldNames.isEmpty()) {
            return balanceDataSet;
        }
        return balanceDataSet.orderBy(flexFieldNames.toArray(new String[0]));
    }

    /**
     * Calculates one batch of the export: the given balance rows, the balance log rows of the same
     * assist values (on the final batch all that are left), the carried total on the final batch.
     */
    public DataSet batchCalExportBalance(ReportQueryParam reportQueryParam, Context context, List<Row> batchRows) {
        // A fresh plugin instance may handle a batch, so the query plan and assist settings are
        // rebuilt when they are missing.
        if (qpRpt == null) {
            prepare(reportQueryParam);
        }
        boolean finalBatch = Boolean.TRUE.equals(context.query("finalDataSetBatch"));
        List<String> flexFieldNames = context.query("flexFieldNames");
        List<String> balanceFieldIndexes = context.query("balanceFieldIndexes");
        List<Tuple<String, Integer>> assistFields = AssistBalBatchHelper.getAssistFieldIndex(balanceFieldIndexes);
        List<Tuple<String, Integer>> comAssistFields = AssistBalBatchHelper.getComAssistFieldIndex(balanceFieldIndexes);
        // Assist keys of this batch. Because the input is sorted by assist values, each key's
        // balance rows are expected to fall in one batch.
        Set<List<Object>> batchKeys = new HashSet<>();
        List<RawBalanceRow> balanceRows = new ArrayList<>(batchRows.size());
        for (Row row : batchRows) {
            batchKeys.add(assistKey(row, flexFieldNames));
            balanceRows.add(new RawBalanceRow(row, balanceFieldIndexes, assistFields, comAssistFields));
        }
        List<String> logFieldIndexes = context.query("balanceLogFieldIndexes");
        List<Tuple<String, Integer>> logAssistFields = AssistBalBatchHelper.getAssistFieldIndex(logFieldIndexes);
        List<Tuple<String, Integer>> logComAssistFields = AssistBalBatchHelper.getComAssistFieldIndex(logFieldIndexes);
        List<Row> logRows = context.query("balanceLogRows");
        List<RawBalanceRow> balanceLogRows = new ArrayList<>();
        // Each log row is consumed by exactly one batch. It is taken by the batch whose assist key
        // matches, or by the final batch if no batch matched. For example, with batch keys {[1,
        // 10]} and pending rows [1, 10] and [2, 20], only the first is taken now, and the second
        // waits for its own batch or the final one.
        for (Iterator<Row> it = logRows.iterator(); it.hasNext(); ) {
            Row logRow = it.next();
            if (finalBatch || batchKeys.contains(assistKey(logRow, flexFieldNames))) {
                balanceLogRows.add(new RawBalanceRow(logRow, logFieldIndexes, logAssistFields, logComAssistFields));
                it.remove();
            }
        }
        // Non-final batches count only the vouchers of their own keys. The final batch passes
        // null, so `calculate` falls back to excluding the keys recorded as handled.
        Set<List<Object>> plKeys = finalBatch ? null : batchKeys;
        Set<List<Object>> plHandledKeys = context.query("plHandledKeys");
        // Recorded before `calculate`, but for this batch the non-null `plKeys` takes precedence
        // over the handled set, so the batch's own vouchers are still counted.
        if (!finalBatch && plHandledKeys != null) {
            plHandledKeys.addAll(batchKeys);
        }
        return calculate(reportQueryParam, balanceRows, balanceLogRows, context, plKeys, finalBatch);
    }

    private void prepare(ReportQueryParam reportQueryParam) {
        FlexUtils.preInitFlexItem(reportQueryParam.getFilter(), false);
        qpRpt = new AssistBalBatchQueryRpt().initMulOrgQPRpt(reportQueryParam, ENTITY_ID, true);
        // The account id sets are computed only when the plan does not already carry them.
        if (qpRpt.getCustomParam("accIdSet") == null) {
            kd.fi.gl.common.Tuple<Set<Long>, Set<Long>> accTuple = RptUtil.getAccTuple(reportQueryParam, qpRpt);
            qpRpt.setCustomParam("accMasterIdSet", accTuple.item1);
            qpRpt.setCustomParam("accIdSet", accTuple.item2);
        }
        assistFilterEntries = qpRpt.getCustomParam("assistFilterEntries");
        assistFieldAndProps.clear();
        for (int i = 0; i < assistFilterEntries.size(); i++) {
            // The first assist entry maps to `assval`, and each later one appends its index. Three
            // entries give `assval`, `assval1` and `assval2`.
            String flexFieldName = "assval" + (i == 0 ? "" : i);
            assistFieldAndProps.add(Tuple.create(flexFieldName, assistFilterEntries.get(i).getProperty()));
        }
        initCommonAssist();
    }

    private void initCommonAssist() {
        // Cleared first so that a repeated `prepare` on the same instance does not duplicate the
        // select expressions.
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
        // Field keys run from `comassist1` up to the size of the account table's common-assist
        // entry. Only keys the filter defines are kept: with three entries and a filter holding
        // `comassist1` and `comassist3`, `comassist2` is skipped.
        for (int i = 1; i <= accTableColl.size(); i++) {
            String fieldKey = "comassist" + i;
            if (filterInfo.containProp(fieldKey)) {
                comAssistBalList.add(fieldKey + " " + fieldKey + "id");
                comAssistVoucherList.add("entries." + fieldKey + " " + fieldKey + "id");
            }
        }
    }

    private DataSet queryBalance() {
        // A set, so fields that `MulCurReportUtil` adds twice are selected once. Column order does
        // not matter because rows are read by field name.
        Set<String> amountFields = new HashSet<>(8);
        if (qpRpt.isQueryCurrency()) {
            amountFields.add("beginfor");
            amountFields.add("debitfor");
            amountFields.add("creditfor");
            amountFields.add("yeardebitfor");
            amountFields.add("yearcreditfor");
            amountFields.add("endfor");
        }
        MulCurReportUtil.addBalanceAmountFields(amountFields, qpRpt.getFilterInfo().getString("mulcur"));
        if (qpRpt.isShowQty()) {
            amountFields.add("beginqty");
            amountFields.add("debitqty");
            amountFields.add("creditqty");
            amountFields.add("yeardebitqty");
            amountFields.add("yearcreditqty");
            amountFields.add("endqty");
        }
        List<String> selectFields = new ArrayList<>(amountFields);
        selectFields.addAll(comAssistBalList);
        // A single element holding several comma-separated fields. It works because all fields are
        // later joined with commas.
        selectFields.add("account,org orgid,period,endperiod");
        if (qpRpt.isNoZeroAmount()) {
            selectFields.add("count");
        }
        if (qpRpt.isShowQty()) {
            selectFields.add("measureunit");
        }
        if (!qpRpt.isSynCurrency()) {
            selectFields.add("currency currencyid");
        }
        Set<Long> accIdSet = qpRpt.getCustomParam("accIdSet");
        FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.buildWithAccountSet("gl_balance", assistFilterEntries, accIdSet, false);
        MainEntityType mainEntityType = flexDynamicOrmVO.getMainEntityType();
        List<QFilter> filters = new ArrayList<>(AssistBalBatchHelper.buildQueryCommonFilters(qpRpt));
        // Limits the balance records to the end-period ids that `PeriodUtil` returns for `>` the
        // start period across all entity orgs of the query.
        filters.add(new QFilter("endperiod", "in",
                PeriodUtil.getAvailableEndPeriodIds(">", qpRpt.getStartPeriod(), qpRpt.getAllEntityOrgs().toArray(new Long[0]))));
        filters.addAll(flexDynamicOrmVO.getFilters());
        selectFields.addAll(flexDynamicOrmVO.getSelectFields());
        return BalancePureQueryService.queryBalanceByAssist(mainEntityType, String.join(",", selectFields),
                filters.toArray(new QFilter[0]), "", -1, "gl_balance");
    }

    private DataSet queryBalanceLog() {
        List<QFilter> filters = new ArrayList<>(AssistBalBatchHelper.buildQueryCommonFilters(qpRpt));
        // only log rows not yet calculated into gl_balance
        filters.add(new QFilter("calculated", "=", "0"));
        Set<Long> accIdSet = qpRpt.getCustomParam("accIdSet");
        FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.buildWithAccountSet("gl_balance_log", assistFilterEntries, accIdSet, false);
        return AssistBalBatchHelper.getBalanceLogDataset(filters, qpRpt, flexDynamicOrmVO, comAssistBalList);
    }

    private static List<RawBalanceRow> toRawRows(DataSet dataSet) {
        // Field positions are resolved once per data set and shared by all rows read from it. The
        // whole data set is read into memory.
        List<String> fieldIndexes = DataSetHelper.getIndexFieldName(dataSet.getRowMeta());
        List<Tuple<String, Integer>> assistFields = AssistBalBatchHelper.getAssistFieldIndex(fieldIndexes);
        List<Tuple<String, Integer>> comAssistFields = AssistBalBatchHelper.getComAssistFieldIndex(fieldIndexes);
        List<RawBalanceRow> rows = new ArrayList<>();
        while (dataSet.hasNext()) {
            rows.add(new RawBalanceRow(dataSet.next(), fieldIndexes, assistFields, comAssistFields));
        }
        return rows;
    }

    private static List<Object> assistKey(Row row, List<String> flexFieldNames) {
        // One value per flex field, in flex-field order. Lists compare by content, so equal assist
        // values give equal set keys. With no flex fields every row gets the same empty key.
        List<Object> key = new ArrayList<>(flexFieldNames.size());
        for (String name : flexFieldNames) {
            key.add(row.get(name));
        }
        return key;
    }

    /**
     * @param exportContext null for the one-shot query; for the export the running total is carried
     *                      in the "totalAmount" custom param, as in the batch query
     * @param plKeys        assist values whose profit-and-loss vouchers count; null for all (on the export's
     *                      final batch, all not counted in an earlier batch)
     * @param lastPart      the last part: the total row is appended (by the export's row transformer from the context)
     */
    private DataSet calculate(ReportQueryParam reportQueryParam, List<RawBalanceRow> balanceRows,
            List<RawBalanceRow> balanceLogRows, Context exportContext, Set<List<Object>> plKeys, boolean lastPart) {
        long sTick = System.currentTimeMillis();
        boolean isShowByDC = ReportUtils.getShowByActDCSysParam(qpRpt.getPorg());
        boolean isShowOrigin = qpRpt.isQueryCurrency();
        Set<Long> accMasterIdSet = qpRpt.getCustomParam("accMasterIdSet");
        Set<Long> orgSet = qpRpt.getChildOrg();

        QueryParam queryParam = new QueryParam();
        // The account tree is limited to the selected account master ids. With the leaf-only
        // option, it returns leaf balances only.
        queryParam.setAccountFilter(new QFilter("masterid", "in", accMasterIdSet));
        queryParam.setSpecialAccount(false);
        queryParam.setOnlyLeafAcctBal(qpRpt.isShowLeafAccount());
        IAccountTreeModel accTreeModel = IAccountTreeModel.getInstance(orgSet.toArray(new Long[0]), qpRpt.getAccountTable(), qpRpt.getEndPeriod(), queryParam);
        List<Object[]> accountTreeData = accTreeModel.getAccountTreeData();

        AssistBalanceProcessor processor = new AssistBalanceProcessor(MAX_ROW_LIMIT, qpRpt, isShowByDC, isShowOrigin, assistFieldAndProps, accTreeModel, accountTreeData);
        // Only the export switches the processor into export mode. It also tells the processor
        // whether this is the last batch.
        if (exportContext != null) {
            processor.setExportAll(true);
            processor.setFinalDataSetBatch(lastPart);
        }
        // org -> account master ids of the account tree (columns 3 and 1)
        Map<Long, Set<Long>> availableOrgAccMidsMap = new HashMap<>(8);
        // Each tree row carries the org id in column 3 and the account master id in column 1. The
        // map lists the accounts each org may show.
        for (Object[] orgAccMid : accountTreeData) {
            availableOrgAccMidsMap.computeIfAbsent((Long) orgAccMid[3], k -> new HashSet<>(8)).add((Long) orgAccMid[1]);
        }
        int skippedSize = 0;
        for (RawBalanceRow rawBalanceRow : balanceRows) {
            Set<Long> availableMids = availableOrgAccMidsMap.get(rawBalanceRow.orgId);
            // Balance rows whose org is absent from the tree, or whose account master is not in
            // that org's tree, are dropped and counted in the log.
            if (availableMids == null || !availableMids.contains(rawBalanceRow.accMid)) {
                skippedSize++;
                continue;
            }
            rawBalanceRow.preprocess(qpRpt.getStartPeriod(), qpRpt.getEndPeriod(), isShowOrigin, qpRpt.isShowQty());
            processor.processBalance(rawBalanceRow);
        }
        LOG.info("assistbal query: balance rows: {}, skipped: {}", balanceRows.size(), skippedSize);
        // Called once, after all balance rows are processed and before any log row is applied.
        processor.computeAggregateCache();
        for (RawBalanceRow rawBalanceLogRow : balanceLogRows) {
            processor.processBalanceLog(rawBalanceLogRow, isShowOrigin);
        }

        if (qpRpt.isSubstractPL()) {
            DataSet plVoucherSet = AssistBalBatchHelper.getPLVoucherDataset(qpRpt, assistFilterEntries,
                    accTreeModel.getFilterAccountIds(), comAssistBalList, comAssistVoucherList, false);
            final Set<List<Object>> handledKeys = exportContext == null ? null : exportContext.query("plHandledKeys");
            // One-shot query: both sets are null and all vouchers count. Non-final batch: only the
            // batch's keys count. Final batch: only keys never handled count. For example, if
            // earlier batches handled [1, 10], the final batch keeps the vouchers of [2, 20] and
            // drops those of [1, 10].
            if (plKeys != null || handledKeys != null) {
                List<String> flexFieldNames = assistFieldAndProps.stream().map(x -> x.item1).collect(Collectors.toList());
                plVoucherSet = plVoucherSet.filter(new FilterFunction() {
                    @Override
                    public boolean test(Row row) {
                        List<Object> key = assistKey(row, flexFieldNames);
                        return plKeys != null ? plKeys.contains(key) : !handledKeys.contains(key);
                    }
                });
            }
            List<String> plFieldIndexes = DataSetHelper.getIndexFieldName(plVoucherSet.getRowMeta());
            List<Tuple<String, Integer>> plAssistFields = AssistBalBatchHelper.getAssistFieldIndex(plFieldIndexes);
            List<Tuple<String, Integer>> plComAssistFields = AssistBalBatchHelper.getComAssistFieldIndex(plFieldIndexes);
            while (plVoucherSet.hasNext()) {
                processor.subtractPLVoucher(new RawPLVoucherRow(plVoucherSet.next(), plFieldIndexes, plAssistFields, plComAssistFields));
            }
        }

        Tuple<List<AssistBalanceSubtotal>, List<AssistBalanceSubtotal>> subtotalPair = processor.computeSubTotalAndTotal(qpRpt.isNoZeroAmount());
        List<AssistBalanceSubtotal> showSubtotals = subtotalPair.item1;
        List<AssistBalanceSubtotal> totals = subtotalPair.item2;
        // With leaf-only display, subtotals are kept only when the account of their sample key is
        // a leaf.
        if (qpRpt.isShowLeafAccount()) {
            AccountIndex accountIndex = AssistBalanceContext.get().getAccountIndex();
            showSubtotals = showSubtotals.stream().filter(x -> accountIndex.getAccountVO(x.getSampleBalanceKey().getAccountId()).isLeaf()).collect(Collectors.toList());
        }
        // An export batch that shows no rows also drops its total. The carried total then stays as
        // it was.
        if (showSubtotals.isEmpty() && exportContext != null) {
            totals.clear();
        }
        List<Map<Long, String>> entityNumbers = AssistBalBatchHelper.getAssistNumbersWithSubtotals(assistFilterEntries, showSubtotals);
        BalanceSubtotalSorter sorter = new BalanceSubtotalSorter(entityNumbers);
        List<AssistBalanceSubtotal> sortedSubtotals = sorter.executeForFlat(showSubtotals, !qpRpt.isSynCurrency());

        // the tree style the filter plug-in (AssistLevelFilterPlugin) put into the query, "" for none
        String treeStyle = (String) reportQueryParam.getCustomParam().get(ReportConstant.ASSIST_LEVEL_CACHE_KEY);
        if (exportContext == null) {
            // Without a tree style the grand total becomes the last flat row. With a tree style it
            // stays in `totals` for `calculateByAssist`.
            if (CollectionUtils.isNotEmpty(totals) && StringUtils.isEmpty(treeStyle)) { // a tree's total is appended by calculateByAssist
                sortedSubtotals.add(totals.get(0));
                totals.clear();
            }
        } else {
            // the total is carried across the export batches and shown after the last one
            Table<String, String, Object> totalAmount = (Table<String, String, Object>) reportQueryParam.getCustomParam().get("totalAmount");
            if (CollectionUtils.isNotEmpty(totals)) {
                AssistBalanceSubtotal totalSubtotal = totals.get(0);
                // The carried total of earlier batches is merged into this batch's total, so the
                // amount is cumulative at every step.
                if (Objects.nonNull(totalAmount)) {
                    totalSubtotal.getAmount().mergeTotal(totalAmount, true);
                }
                if (lastPart) { // the export's row transformer appends the total row after the last batch
                    exportContext.registerContext("totalSubtotal", totalSubtotal);
                    exportContext.registerContext("assistFilterEntries", assistFilterEntries);
                    exportContext.registerContext("comAssistCount", comAssistBalList.size());
                    exportContext.registerContext("qParam", qpRpt);
                    exportContext.registerContext("nameCtrlDate", nameCtrlDate());
                } else {
                    // Non-final batches store the cumulative total as plain amounts, and the next
                    // batch merges it in again.
                    reportQueryParam.getCustomParam().put("totalAmount", totalSubtotal.getAmount().toPlainAmount(true));
                }
                totals.clear();
            } else if (lastPart && Objects.nonNull(totalAmount)) {
                return AssistBalBatchHelper.buildEmptyBatchTotal(reportQueryParam, qpRpt, isShowByDC, MAX_ROW_LIMIT, comAssistBalList.size());
            }
        }
        // A non-empty tree style is deserialized into the tree layout, and an empty one means the
        // flat layout.
        List<AssistBalanceSubtotal> finalSubtotals = processor.calculateByAssist(sortedSubtotals, totals, StringUtils.isEmpty(treeStyle)
                ? Optional.empty() : Optional.of(SerializationUtils.fromJsonString(treeStyle, AssistTreeStyleVO.class)), sorter);
        DataSet result = DataSetHelper.buildDataSet(finalSubtotals, new AssistBalanceDSMeta(assistFilterEntries, qpRpt, comAssistBalList.size()).build(),
                MAX_ROW_LIMIT, x -> SubtotalType.Total != x.getType());
        LOG.info("assistbal query: {} rows, cost: {}ms", finalSubtotals.size(), System.currentTimeMillis() - sTick);
        return appendNameCtrlDate(result);
    }

    private DataSet appendNameCtrlDate(DataSet result) {
        // Adds a `namectrldate` column to every row, computed from the last day of the end period.
        return result.addField(DateUtils.getYearMonthDayFuncStr(nameCtrlDate()), "namectrldate");
    }

    /** 结束期间的最后一天 */
    private Date nameCtrlDate() {
        // Uses the period map the query plan holds in its custom params. It is looked up by the
        // plan's end period.
        Map<Long, SubsidiaryPeriod> periodMap = qpRpt.getCustomParam("periodMap");
        return periodMap.get(qpRpt.getEndPeriod()).getEnddate();
    }
}
