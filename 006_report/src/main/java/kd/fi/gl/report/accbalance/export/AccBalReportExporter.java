/*
 * Exports account balance report rows batch by batch into an Excel processor chain, optionally at
 * assist-dimension level. exportAccountBal walks the selected accounts, groups them into batches,
 * and for each batch sets the master ids on the shared MulOrgQPRpt, then calls
 * getBatchBalanceDataSet and feeds the result to the chain. getBatchBalanceDataSet queries leaf
 * balances through BalanceQueryExecutor, optionally adds year-profit initial balances, then groups
 * them and appends subtotal rows, empty rows, account info and debit/credit columns, and closes
 * with a grand total row. The preAccountLeafMap and accountModel fields hold state for the current
 * batch only and are rebuilt for every batch. The last feed is marked final on the chain.
 */
package kd.fi.gl.report.accbalance.export;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.model.Context;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.service.balance.account.IAccountTreeModel;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.AccBalanceHelper;
import kd.fi.gl.report.CurType;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.OrgType;
import kd.fi.gl.report.ReportDsExtProcessHelper;
import kd.fi.gl.report.ReportHelper;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.report.assistbalance.export.AssistBalConverter;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.report.export.ExportOption;
import kd.fi.gl.report.export.processor.BatchProcessorChain;
import kd.fi.gl.report.export.processor.IBatchTransformer;
import kd.fi.gl.report.export.processor.ReportExcelTransformer;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.MulCurReportUtil;

/**
 * Not thread-safe: a single export run mutates qpRpt, preAccountLeafMap and accountModel across
 * batches, so each instance serves one export at a time.
 */
public class AccBalReportExporter {
    private final static Log logger = LogFactory.getLog(AccBalReportExporter.class);

    /**
     * Shared query parameters; exportAccountBal rewrites its master id set before each batch, and
     * every query in this class reads from it.
     */
    private MulOrgQPRpt qpRpt;

    private AccBalAccountQuery accBalQuery;

    /**
     * Processor chain: AccBalRowTransformer followed by ReportExcelTransformer, both with a batch
     * size of 2000, built in the constructor or injected through setChain.
     */
    private BatchProcessorChain<Row, Void> chain;

    /**
     * Account tree for the current query, rebuilt by initAccountModel for each balance query and
     * passed to BalanceQueryExecutor and BalanceSumService.
     */
    private IAccountTreeModel accountModel;

    private AccBalanceHelper accBalanceHelper;

    /**
     * True when assist-dimension rows are exported; this switches batching to one leaf account per
     * batch and adds assgrp to grouping, ordering and selection.
     */
    private boolean exportAssist;

    /**
     * Maps account id to its isleaf flag for the accounts in the current batch only; it is cleared
     * after each feed and read by getBatchBalanceDataSet, processUnusedAccount and
     * appendAccountInfo.
     */
    private Map<Long, Boolean> preAccountLeafMap = new HashMap<>(64);

    /**
     * 组织与其年结利润科目主键的映射
     */
    private Map<Long, Long> orgProfitAccMap;

    /**
     * Amount prefixes for which calculateBalance derives a unit price column, e.g. "debit" yields
     * debitprice from debitlocal or debitfor divided by debitqty.
     */
    private static String BALANCE_AMOUNT_FIELD =
        "yearbdebit,yearbcredit,begindebit,begincredit,debit,credit,enddebit,endcredit,yeardebit,yearcredit";

    /**
     * Initial-balance columns whose '#' is replaced with "for" or "qty" in getInitBalanceDataSet,
     * e.g. "yeardebit#" becomes "yeardebitqty".
     */
    private static String INITBALANCE_AMOUNT_FIELD = "yearprofitdebit#,yearprofitcredit#,yeardebit#,yearcredit#";

    /**
     * Leaves every collaborator null; the setters must supply qpRpt, accBalQuery, chain,
     * orgProfitAccMap and accBalanceHelper before an export is run.
     */
    public AccBalReportExporter() {

    }

    /**
     * Adjusts the incoming filter before building the query parameters, so the report query itself
     * sees the forced flags.
     */
    public AccBalReportExporter(ReportQueryParam reportQueryParam, ReportList reportList, ExportOption exportOption,
        boolean exportAssist) {
        this.exportAssist = exportAssist;
        FilterInfo filterInfo = reportQueryParam.getFilter();
        // An assist export forces leaf accounts on, so balances are never rolled up to a chosen
        // level; an account export forces assist display off instead.
        if (exportAssist) {
            FilterItemInfo showLeafAccountFilter = filterInfo.getFilterItem("showleafaccount");
            showLeafAccountFilter.setValue(true);
        } else {
            FilterItemInfo showAssistFilter = filterInfo.getFilterItem("showassist");
            showAssistFilter.setValue(false);
        }
        // Built only after the filter items are changed, so the isShowLeafAccount and isShowAssist
        // values it reports reflect the forced settings.
        this.qpRpt = new MulOrgQPRpt(reportQueryParam.getFilter(), "gl_rpt_accountbalance");
        // The end period's end date is set on qpRpt before AccBalAccountQuery and AccBalanceHelper
        // are created from it.
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(qpRpt.getEndPeriod(), "bd_period");
        Date endDate = period.getDate("enddate");
        qpRpt.setEndDate(endDate);
        this.accBalQuery = new AccBalAccountQuery(qpRpt);
        this.accBalanceHelper = new AccBalanceHelper(qpRpt);
        this.chain =
            new BatchProcessorChain.Builder(exportOption, null, new AccBalRowTransformer(2000))
                .appendLast((IBatchTransformer) new ReportExcelTransformer(reportList, 2000)).build();
        // Downstream processors look up the query parameters under the context key "qParam".
        chain.registerContext("qParam", qpRpt);
        AssistBalConverter balRowConverter = new AssistBalConverter();
        chain.setDatasetRowTypeConverter(balRowConverter);
        // Must run last: getOrgProfitAccMap reads both qpRpt and accBalQuery, which are assigned
        // above.
        this.orgProfitAccMap = getOrgProfitAccMap();
    }

    /**
     * Builds the account tree for the child orgs after filtering, limited to the given account
     * ids, at the end period. Callers pass either a single leaf id or the whole batch.
     */
    private void initAccountModel(Set<Long> masterIdSet) {
        Long[] orgIds = qpRpt.getFilteredChildOrg().toArray(new Long[0]);
        QueryParam param = new QueryParam();
        param.setAccountFilter(new QFilter("id", "in", masterIdSet));
        this.accountModel = IAccountTreeModel.getInstance(orgIds, qpRpt.getAccountTable(), qpRpt.getEndPeriod(), param);
    }

    /**
     * Returns the chain context after every batch has been fed. Any failure is logged and rethrown
     * as a KDBizException carrying only the message.
     */
    public Context exportAccountBal() {
        long tick = System.currentTimeMillis();
        try {
            // Batch counter, used only in the log lines.
            int batch = 0;
            Set<Long> batchAcctMasterIdSet = new LinkedHashSet<>(8);
            // 查找整个科目树
            Set<Object> selectedAccIdSet = new HashSet<>(accBalQuery.getIdMap().keySet());
            // Top-level number of the previous account in the non-assist loop; the empty start
            // value means no batch has been flushed yet.
            String preAccountNumber = "";
            if (exportAssist) {
                // 导出辅助余额时只需要明细科目
                QFilter idQFilter = new QFilter("id", "in", selectedAccIdSet);
                QFilter leafQfilter = new QFilter("isleaf", "=", true);
                idQFilter.and(leafQfilter);
                DataSet accountDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "bd_accountview", "id,isleaf,number", idQFilter.toArray(), "number");
                if (DebugTrace.enable()) {
                    DataSetHelper.logDataSet("accountbal_exportall accountDataSet", accountDataSet);
                }
                // Each leaf account is processed as its own batch; the set and the leaf map are
                // cleared after the feed, so the final flush below runs with an empty set.
                while (accountDataSet.hasNext()) {
                    Row row = accountDataSet.next();
                    String accountNumber = row.getString("number");
                    long sinleTick = System.currentTimeMillis();
                    batchAcctMasterIdSet.add(row.getLong("id"));
                    preAccountLeafMap.put(row.getLong("id"), row.getBoolean("isleaf"));
                    // Mutates the shared qpRpt, which getBatchBalanceDataSet and the query helpers
                    // read next.
                    qpRpt.setMasterIdSet(batchAcctMasterIdSet);
                    DataSet batchDataSet = getBatchBalanceDataSet();
                    // Processors are reset before each batch so that no state from the previous
                    // batch carries over.
                    chain.getProcessors().forEach(processor -> processor.reset());
                    // 重新注册rowMeta
                    RowMeta cachedRowMeta = (RowMeta)chain.getContextProp("rowMeta");
                    if (Objects.isNull(cachedRowMeta)) {
                        // 第一个数据集的rowMeta
                        chain.registerRowMeta(batchDataSet.getRowMeta());
                    }
                    // Handing the batch dataset to the chain starts the transform and Excel write
                    // for that batch.
                    chain.feed(batchDataSet);
                    logger.info("accountbal_exportall batch{},batchSize:{},account top number:{},cost:{}ms", ++batch,
                        batchAcctMasterIdSet.size(), accountNumber, System.currentTimeMillis() - sinleTick);
                    batchAcctMasterIdSet.clear();
                    preAccountLeafMap.clear();
                }
            } else {
                QFilter idQFilter = new QFilter("id", "in", selectedAccIdSet);
                // Sorting by longnumber puts each top-level account right before its descendants,
                // which the prefix check below relies on.
                DataSet accountDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "bd_accountview", "id,isleaf,longnumber", idQFilter.toArray(), "longnumber");
                if (DebugTrace.enable()) {
                    DataSetHelper.logDataSet("accountbal_exportall accountDataSet", accountDataSet);
                }
                while (accountDataSet.hasNext()) {
                    Row row = accountDataSet.next();
                    // Keeps the top-level segment of the long number, e.g. "1001_01_02" gives
                    // "1001".
                    String accountNumber = row.getString("longnumber").split("_")[0];
                    // When a row's top-level number no longer starts with the previous one, the
                    // collected group is flushed as one batch before the current row starts a new
                    // group.
                    if (StringUtils.isNotEmpty(preAccountNumber) && !accountNumber.startsWith(preAccountNumber)) {
                        long sinleTick = System.currentTimeMillis();
                        qpRpt.setMasterIdSet(batchAcctMasterIdSet);
                        DataSet batchDataSet = getBatchBalanceDataSet();
                        chain.getProcessors().forEach(processor -> processor.reset());
                        // 重新注册rowMeta
                        RowMeta cachedRowMeta = (RowMeta)chain.getContextProp("rowMeta");
                        if (Objects.isNull(cachedRowMeta)) {
                            // 第一个数据集的rowMeta
                            chain.registerRowMeta(batchDataSet.getRowMeta());
                        }
                        chain.feed(batchDataSet);
                        logger.info("accountbal_exportall batch{},batchSize:{},account top number:{},cost:{}ms", ++batch,
                            batchAcctMasterIdSet.size(), preAccountNumber, System.currentTimeMillis() - sinleTick);
                        batchAcctMasterIdSet.clear();
                        preAccountLeafMap.clear();
                    }
                    // The current row is added only after a possible flush, so it opens the next
                    // group instead of closing the old one.
                    batchAcctMasterIdSet.add(row.getLong("id"));
                    preAccountNumber = accountNumber;
                    preAccountLeafMap.put(row.getLong("id"), row.getBoolean("isleaf"));
                }
            }
            // Flushes whatever is left: in the non-assist path that is the last top-level group;
            // in the assist path the set is already empty, so an empty dataset is fed with the
            // final flag.
            long sinleTick = System.currentTimeMillis();
            qpRpt.setMasterIdSet(batchAcctMasterIdSet);
            DataSet batchDataSet = getBatchBalanceDataSet();
            // The final flag is set before this last feed so the chain can tell that no more
            // batches will follow.
            chain.setFinalDataSetFlag(true);
            chain.getProcessors().forEach(processor -> processor.reset());
            // 重新注册rowMeta
            RowMeta cachedRowMeta = (RowMeta)chain.getContextProp("rowMeta");
            if (Objects.isNull(cachedRowMeta)) {
                // 第一个数据集的rowMeta
                chain.registerRowMeta(batchDataSet.getRowMeta());
            }
            chain.feed(batchDataSet);
            logger.info("accountbal_exportall batch{},batchSize:{},account top number:{},cost:{}ms", ++batch,
                batchAcctMasterIdSet.size(), preAccountNumber, System.currentTimeMillis() - sinleTick);
            logger.info("accountbal_exportall total cost:{}ms", System.currentTimeMillis() - tick);
            // The context holds whatever the processors registered during the run, including
            // "qParam" and "rowMeta".
            return chain.getContext();
        } catch (Throwable e) {
            logger.error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Builds the full output for the batch in qpRpt's master id set: detail, subtotal and total
     * rows, already sorted and with extension fields added. An empty set returns an empty dataset
     * without running any query.
     */
    private DataSet getBatchBalanceDataSet() {
        if (CollectionUtils.isEmpty(qpRpt.getMasterIdSet())) {
            return GLUtil.getEmptyDS(this.getClass());
        }
        DataSet detailBalance = null;
        Set<Long> masterIdSet = qpRpt.getMasterIdSet();
        boolean singleQueryFlag = getSingleQueryFlag();
        // In single-query mode every leaf account in the batch gets its own account tree and
        // balance query, and the results are unioned; accounts that are not leaves are skipped
        // here.
        if (singleQueryFlag) {
            Set<Long> tmpMasterIdSet = new HashSet<>(1);
            for (Long masterId : masterIdSet) {
                // Entries whose flag in the batch leaf map is false are skipped, so only leaf
                // accounts are queried one by one.
                if (!preAccountLeafMap.isEmpty() && preAccountLeafMap.get(masterId)) {
                    tmpMasterIdSet.add(masterId);
                    initAccountModel(tmpMasterIdSet);
                    if (Objects.isNull(detailBalance)) {
                        detailBalance = getBalanceDataSet(tmpMasterIdSet);
                    } else {
                        detailBalance = detailBalance.union(getBalanceDataSet(tmpMasterIdSet));
                    }
                    tmpMasterIdSet.clear();
                }
            }
        } else {
            // In batch mode the tree is built from every account in the batch, but balances are
            // queried only for its leaf accounts.
            initAccountModel(preAccountLeafMap.keySet());
            // 拿所有叶子科目
            masterIdSet =
                qpRpt.getMasterIdSet().stream().filter(x -> preAccountLeafMap.get(x)).collect(Collectors.toSet());
            detailBalance = getBalanceDataSet(masterIdSet);
        }
        // 先汇总明细,方便查找leaf=true的合计行
        detailBalance = groupBalance(detailBalance, exportAssist);
        // 添加合计分录
        detailBalance = appendSumDetailBalance(detailBalance);
        // 补充没有发生额的科目
        detailBalance = processUnusedAccount(detailBalance);
        // 处理期初,期中及期末
        detailBalance = calculateBalance(detailBalance);
        // 排序
        List<String> orderFields = new ArrayList<>(8);
        orderFields.add("number");
        orderFields.add("account");
        if (qpRpt.isShowCurrency()) {
            orderFields.add("currency");
        }
        if (qpRpt.isShowOrg()) {
            orderFields.add("org");
        }
        if (qpRpt.isShowAssist() && exportAssist) {
            orderFields.add("assgrp");
        }
        if (qpRpt.isShowQty()) {
            orderFields.add("measureunit");
        }
        if (qpRpt.isShowComassist() && !qpRpt.getComAssistValsList().isEmpty()) {
            qpRpt.getComAssistValsList().stream().forEach(x -> {
                orderFields.add(x.t1);
            });
        }
        orderFields.add("rowtype");
        detailBalance = detailBalance.orderBy(orderFields.toArray(new String[0]));
        List<String> fields = GLUtil.getDataSetCols(detailBalance);
        // 计算合计行
        DataSet totalBalance = calculateTotalDataSet(detailBalance);
        // 合计行按明细的列选取
        totalBalance = totalBalance.select(fields.toArray(fields.toArray(new String[0])));
        // With quantities shown but no assist or common assist, detail rows (rowtype 4) are kept
        // only for quantity accounts; subtotal rows all remain.
        if (qpRpt.isShowQty() && !qpRpt.isShowAssist() && !qpRpt.isShowComassist()) {
            detailBalance = detailBalance.filter("isqty = true or rowtype <> 4");
        }
        if (exportAssist) {
            detailBalance = detailBalance.filter(buildAssistDetailFilterStr());
        }
        detailBalance = detailBalance.union(totalBalance);
        // 平铺后的公共辅助列名转成id
        if (qpRpt.isShowComassist() && !qpRpt.getComAssistValsList().isEmpty()) {
            for (Tuple2<String, Set<Long>> tuple : qpRpt.getComAssistValsList()) {
                fields.remove(tuple.t1);
                // Replaces each flattened common-assist column with an id column of the same name
                // plus "id"; only leaf rows keep the value, and other rows get 0.
                fields.add("case when isleaf=true then " + tuple.t1 + " else 0 end as " + tuple.t1 + "id");
            }
        }
        detailBalance = detailBalance.select(fields.toArray(fields.toArray(new String[0])));
        // 后续拓展字段
        detailBalance = this.accBalanceHelper.addOtherFields(detailBalance);
        // 处理后续拓展字段后，检查是否需要重新排序
        boolean doExtOrderFlag = qpRpt.getOrgType() != OrgType.ENTITY && qpRpt.isShowOrg();
        if (doExtOrderFlag) {
            detailBalance = ReportDsExtProcessHelper.orderByOrgNumber(detailBalance, qpRpt.getFilterInfo(),
                qpRpt.getAllEntityOrgSet());
        }
        return detailBalance;
    }

    /**
     * Filter for assist exports: keeps every subtotal and total row, and keeps a detail row only
     * if its account has assist, a common-assist column is non-zero, or, when quantities are
     * shown, its measure unit is non-zero.
     */
    public String buildAssistDetailFilterStr() {
        StringBuilder filterBuilder = new StringBuilder("isassist = true or rowtype <> 4");
        if (qpRpt.isShowComassist() && !qpRpt.getComAssistValsList().isEmpty()) {
            List<Tuple2<String, Set<Long>>> comAssistValsList = qpRpt.getComAssistValsList();
            for (int i = 0; i < comAssistValsList.size(); i++) {
                filterBuilder.append(" or ");
                filterBuilder.append(comAssistValsList.get(i).t1);
                filterBuilder.append(" <> 0");
            }
        }
        if (qpRpt.isShowQty()) {
            filterBuilder.append(" or measureunit <> 0");
        }
        return filterBuilder.toString();
    }

    /**
     * Adds subtotal rows to the grouped details: rowtype 3 per account, currency and org, 2 per
     * account and currency, and 1 per account; details are tagged 4. Each subtotal level is built
     * only if some finer dimension is shown, so nothing is duplicated.
     */
    private DataSet appendSumDetailBalance(DataSet detailBalance) {
        boolean sumOrigiCur = CurType.FOREIGN == qpRpt.getCurType();
        boolean sumLocalCur = OrgType.VIRTUAL_M != qpRpt.getOrgType();
        List<String> groups = new ArrayList<>(8);
        // Numeric columns found through the row meta, including count; quantity columns are
        // dropped because subtotals do not add up quantities.
        List<String> sums = getSumFields(detailBalance);
        // 合计不需要数量上的小计
        sums.removeIf(x -> x.endsWith("qty"));
        // 按组织合计
        DataSet orgDataSet = null;
        // Org subtotals are needed only when org rows are split further by quantity, common assist
        // or assist; otherwise the detail row already serves as the org row.
        if (qpRpt.isShowOrg() && (qpRpt.isShowQty() || qpRpt.isShowComassist() || qpRpt.isShowAssist())) {
            groups.clear();
            groups.add("account");
            if (qpRpt.isShowCurrency()) {
                groups.add("currency");
            }
            groups.add("org");
            orgDataSet = qpRpt.gainSumSet(detailBalance, groups.toArray(new String[0]), sums.toArray(new String[0]));
            orgDataSet = orgDataSet.addField("3", "rowtype");
        }
        // 按币种合计
        DataSet currencyDataSet = null;
        if (qpRpt.isShowCurrency() && (qpRpt.isShowOrg() || qpRpt.isShowQty() || qpRpt.isShowComassist()
            || qpRpt.isShowAssist())) {
            groups.clear();
            groups.add("account");
            groups.add("currency");
            // Under VIRTUAL_M org type local amounts are not summed; the removal changes the
            // shared sums list, so the account subtotal below also leaves them out.
            if (!sumLocalCur) {
                sums.removeIf(x -> x.endsWith("local"));
            }
            currencyDataSet = qpRpt.gainSumSet(detailBalance, groups.toArray(new String[0]), sums.toArray(new String[0]));
            currencyDataSet = currencyDataSet.addField("2", "rowtype");
        }
        // 按科目合计
        DataSet accountDataSet = null;
        if (qpRpt.isShowCurrency() || qpRpt.isShowOrg() || qpRpt.isShowQty() || qpRpt.isShowComassist() || qpRpt.isShowAssist()) {
            groups.clear();
            groups.add("account");
            // Foreign amounts are summed at account level only when the currency type is FOREIGN;
            // the currency subtotal above keeps them either way.
            if (!sumOrigiCur) {
                sums.removeIf(x -> x.endsWith("for"));
            }
            if (!sumLocalCur) {
                sums.removeIf(x -> x.endsWith("local"));
            }
            accountDataSet = qpRpt.gainSumSet(detailBalance, groups.toArray(new String[0]), sums.toArray(new String[0]));
            accountDataSet = accountDataSet.addField("1", "rowtype");
        }
        // Details get rowtype "4" only after the subtotals are built from them, which keeps the
        // subtotal inputs free of the column.
        detailBalance = detailBalance.addField("4", "rowtype");
        if (Objects.nonNull(orgDataSet)) {
            detailBalance = detailBalance.union(orgDataSet);
        }
        if (Objects.nonNull(currencyDataSet)) {
            detailBalance = detailBalance.union(currencyDataSet);
        }
        if (Objects.nonNull(accountDataSet)) {
            detailBalance = detailBalance.union(accountDataSet);
        }
        return detailBalance;
    }

    /**
     * 处理目前期初,本期借贷额,累计借贷额都为0的科目
     */
    private DataSet processUnusedAccount(DataSet detailBalance) {
        if (exportAssist) {
            return detailBalance;
        }
        if (qpRpt.isNoZeroAmount() || qpRpt.isNoZeroBalance() || qpRpt.isNoZeroYearBal()
            || qpRpt.isShowLeafAccount() || qpRpt.isHideUnused()) {
            return detailBalance;
        }
        Set<Long> masterIdSet = new HashSet<>(16);
        // Accounts in the current batch whose level is within the chosen level become candidates
        // for empty rows.
        QFilter accountIdQFilter = new QFilter("id", "in", preAccountLeafMap.keySet());
        if (qpRpt.isShowLeafAccount()) {
            accountIdQFilter.and(new QFilter("isleaf", "=", true));
        } else {
            accountIdQFilter.and(new QFilter("level", "<=", qpRpt.getAccountLevel()));
        }
        try (DataSet accountDataSet = QueryServiceHelper.queryDataSet(AccBalReportExporter.class.getName(),
            "bd_accountview", "id,longnumber,level", accountIdQFilter.toArray(), "longnumber")) {
            if (DebugTrace.enable()) {
                DataSetHelper.logDataSet("accountbal_exportall generate empty row base account", accountDataSet);
            }
            while (accountDataSet.hasNext()) {
                Row row = accountDataSet.next();
                masterIdSet.add(row.getLong("id"));
            }
        }
        Set<Long> balanceAccountSet = new HashSet<>(64);
        // Reads a copy, since iterating the dataset itself would consume the rows that are
        // returned below.
        DataSet detailBlanceCopy = detailBalance.copy();
        while (detailBlanceCopy.hasNext()) {
            balanceAccountSet.add(detailBlanceCopy.next().getLong("account"));
        }
        // Leaves only the candidate accounts that no row of the balance dataset refers to.
        masterIdSet.removeAll(balanceAccountSet);
        // 只补充没有余额行的科目
        if (!CollectionUtils.isEmpty(masterIdSet)) {
            detailBalance = generateEmptyDataSet(detailBalance, masterIdSet);
        }

        return detailBalance;
    }

    /**
     * generate empty balance
     */
    private DataSet generateEmptyDataSet(DataSet detailBalance, Set<Long> masterIdSet) {
        List<Object[]> emptyRowValues = new ArrayList<>(masterIdSet.size() + 1);
        RowMeta rowMeta = detailBalance.getRowMeta();
        for (Long account : masterIdSet) {
            Map<String, Object> defaultValue = new HashMap<>(1);
            defaultValue.put("account", account);
            // 后续要汇总要使用的字段
            defaultValue.put("_tag_leaf", Boolean.TRUE);
            // 默认填充为明细
            defaultValue.put("rowtype", "4");
            emptyRowValues.add(ReportHelper.gainEmptyRow(rowMeta, defaultValue));
        }
        DataSet emptyDetailBalance =
            Algo.create(this.getClass().getName()).createDataSet(emptyRowValues.iterator(), rowMeta);
        detailBalance = detailBalance.union(emptyDetailBalance);
        return detailBalance;
    }

    /**
     * 汇总科目余额信息
     */
    private DataSet groupBalance(DataSet balanceDataSet, Boolean exportAssist) {
        // Grouping keys from getGroupFields plus _tag_leaf, with every numeric column summed, so
        // rows of the same account and dimensions collapse into one row.
        List<String> groups = this.getGroupFields(exportAssist);
        groups.add("_tag_leaf");
        List<String> sums = getSumFields(balanceDataSet);
        return qpRpt.gainSumSet(balanceDataSet, groups.toArray(new String[0]), sums.toArray(new String[0]));
    }

    /**
     * 计算合计余额
     */
    private DataSet calculateTotalDataSet(DataSet detailBalance) {
        boolean sumOrigiCur = CurType.FOREIGN == qpRpt.getCurType();
        boolean sumLocalCur = OrgType.VIRTUAL_M != qpRpt.getOrgType();
        List<String> sums = getSumFields(detailBalance);

        if (!sumOrigiCur) {
            sums.removeIf(x -> x.endsWith("for"));
        }
        if (!sumLocalCur) {
            sums.removeIf(x -> x.endsWith("local"));
        }
        // Quantity and price columns are left out, because summing quantities or prices across
        // different accounts gives no usable total.
        sums.removeIf(x -> x.endsWith("qty") || x.endsWith("price"));

        DataSet totalBalance = detailBalance.filter("_tag_leaf= true");
        // An empty group list turns all selected rows into one row.
        totalBalance = qpRpt.gainSumSet(totalBalance, new String[0], sums.toArray(new String[0]));
        // 设置rowType
        totalBalance = appendAccountInfo(totalBalance, true);
        return totalBalance;
    }

    /**
     * get group fields
     */
    private List<String> getGroupFields(boolean exportAssist) {
        List<String> groupFields = new ArrayList<>(8);
        groupFields.add("account");
        if (qpRpt.isShowCurrency()) {
            groupFields.add("currency");
        }
        if (qpRpt.isShowOrg()) {
            groupFields.add("org");
        }
        if (qpRpt.isShowAssist() && exportAssist) {
            groupFields.add("assgrp");
        }
        if (qpRpt.isShowQty()) {
            groupFields.add("measureunit");
        }
        if (qpRpt.isShowComassist() && !qpRpt.getComAssistValsList().isEmpty()) {
            qpRpt.getComAssistValsList().stream().forEach(x -> {
                groupFields.add(x.t1);
            });
        }
        return groupFields;
    }

    /**
     * Collects the lowercased names of every BigDecimal column and of count; this list drives both
     * the grouping sums and the non-zero filter.
     */
    private List<String> getSumFields(DataSet balanceDataSet) {
        List<String> sumFields = new ArrayList<>(8);
        Field[] fields = balanceDataSet.getRowMeta().getFields();
        for (Field field : fields) {
            String name = field.getName().toLowerCase();
            if (field.getDataType() instanceof BigDecimalType
                || "count".equalsIgnoreCase(name)) {
                sumFields.add(name);
            }
        }
        return sumFields;
    }

    /**
     * 计算余额
     */
    private DataSet calculateBalance(DataSet balanceDataSet) {
        balanceDataSet = appendAccountInfo(balanceDataSet, false);
        // Filters by assist only in the plain assist case: no quantity, currency or org dimension,
        // so a non-leaf row is kept only if it carries an assist value.
        if ((qpRpt.isShowComassist() || qpRpt.isShowAssist()) && !qpRpt.isShowQty() && !qpRpt.isQueryCurrency()
            && !qpRpt.isShowOrg()) {
            // 公共辅助与核算维度均启用时，两者条件取or，否则分别过滤
            if (qpRpt.isShowComassist() && !qpRpt.getComAssistValsList().isEmpty() && qpRpt.isShowAssist()) {
                balanceDataSet =
                    balanceDataSet.filter("isleaf = true or assgrp <> 0 or " + buildCommonAssistFilterStr());
            } else {
                if (qpRpt.isShowAssist()) {
                    balanceDataSet = balanceDataSet.filter("isleaf = true or assgrp <> 0");
                }
                if (qpRpt.isShowComassist() && !qpRpt.getComAssistValsList().isEmpty()) {
                    balanceDataSet = balanceDataSet.filter("isleaf = true or " + buildCommonAssistFilterStr());
                }
            }
        }
        List<String> fields = GLUtil.getDataSetCols(balanceDataSet);
        if (qpRpt.isQueryCurrency()) {
            fields.remove("beginfor");
            fields.remove("endfor");
        }
        if (qpRpt.isShowQty()) {
            fields.remove("beginqty");
            fields.remove("endqty");
        }
        fields.remove("beginlocal");
        fields.remove("endlocal");
        // Split by balance direction: when dc is '1' the signed balance goes to the debit column,
        // otherwise its negation goes to credit. E.g. endlocal -80 with dc not '1' gives
        // endcreditlocal 80.
        if (qpRpt.isShowDataByDC()) {
            if (qpRpt.isQueryCurrency()) {
                fields.add("case dc when '1' then endfor - yeardebitfor + yearcreditfor else 0.0 end as yearbdebitfor");
                fields.add("case dc when '1' then 0.0 else -1.0*(endfor - yeardebitfor + yearcreditfor) end as yearbcreditfor");
                // 期初余额
                fields.add("case dc when '1' then beginfor else 0.0 end as begindebitfor");
                fields.add("case dc when '1' then 0.0 else -1.0*beginfor end as begincreditfor");
                // 期末余额
                fields.add("case dc when '1' then endfor else 0.0 end as enddebitfor");
                fields.add("case dc when '1' then 0.0 else -1.0*endfor end as endcreditfor");
            }
            if (qpRpt.isShowQty()) {
                fields.add("case dc when '1' then endqty - yeardebitqty + yearcreditqty else 0.0 end as yearbdebitqty");
                fields.add("case dc when '1' then 0.0 else  -1.0*(endqty - yeardebitqty + yearcreditqty) end as yearbcreditqty");
                // 数量期初余额
                fields.add("case dc when '1' then beginqty else 0.0 end as begindebitqty");
                fields.add("case dc when '1' then 0.0 else -1.0*beginqty end as begincreditqty");
                // 数量期末余额
                fields.add("case dc when '1' then endqty else 0.0 end as enddebitqty");
                fields.add("case dc when '1' then 0.0 else -1.0*endqty end as endcreditqty");
            }
            if (qpRpt.isShowRpt()) {
                fields.add("case dc when '1' then endrpt - yeardebitrpt + yearcreditrpt else 0.0 end as yearbdebitrpt");
                fields.add("case dc when '1' then 0.0 else  -1.0*(endrpt - yeardebitrpt + yearcreditrpt) end as yearbcreditrpt");
                fields.add("case dc when '1' then beginrpt else 0.0 end as begindebitrpt");
                fields.add("case dc when '1' then 0.0 else -1.0*beginrpt end as begincreditrpt");
                fields.add("case dc when '1' then endrpt else 0.0 end as enddebitrpt");
                fields.add("case dc when '1' then 0.0 else -1.0*endrpt end as endcreditrpt");
            }
            fields.add("case dc when '1' then endlocal - yeardebitlocal + yearcreditlocal else 0.0 end as yearbdebitlocal");
            fields.add("case dc when '1' then 0.0 else -1.0*(endlocal - yeardebitlocal + yearcreditlocal) end as yearbcreditlocal");
            fields.add("case dc when '1' then beginlocal else 0.0 end as begindebitlocal");
            fields.add("case dc when '1' then 0.0 else -1.0*beginlocal end as begincreditlocal");
            fields.add("case dc when '1' then endlocal else 0.0 end as enddebitlocal");
            fields.add("case dc when '1' then 0.0 else -1.0*endlocal end as endcreditlocal");
        } else {
            // 外币借贷余额处理
            if (qpRpt.isQueryCurrency()) {
                fields.add("case  when endfor - yeardebitfor + yearcreditfor > 0 then endfor - yeardebitfor + yearcreditfor else 0.0 end as yearbdebitfor");
                fields.add("case  when endfor - yeardebitfor + yearcreditfor < 0  then -1*(endfor - yeardebitfor + yearcreditfor) else 0.0 end as yearbcreditfor");
                // 期初余额
                fields.add("case when beginfor>0 then beginfor else 0.0 end as begindebitfor");
                fields.add("case when beginfor<0 then -1.0*beginfor else 0.0 end as begincreditfor");
                // 期末余额
                fields.add("case when endfor>0 then endfor else 0.0 end as enddebitfor");
                fields.add("case when endfor<0 then -1.0*endfor else 0.0 end as endcreditfor");
            }
            // 数量余额处理
            if (qpRpt.isShowQty()) {
                fields.add("case  when endqty - yeardebitqty + yearcreditqty > 0  then endqty - yeardebitqty + yearcreditqty else 0.0 end as yearbdebitqty");
                fields.add("case  when endqty - yeardebitqty + yearcreditqty < 0  then -1*(endqty - yeardebitqty + yearcreditqty) else 0.0 end as yearbcreditqty");
                // 数量期初余额
                fields.add("case when beginqty>0 then beginqty else 0.0 end as begindebitqty");
                fields.add("case when beginqty<0 then -1.0*beginqty else 0.0 end as begincreditqty");
                // 数量期末余额
                fields.add("case when endqty>0 then endqty else 0.0 end as enddebitqty");
                fields.add("case when endqty<0 then -1.0*endqty else 0.0 end as endcreditqty");
            }
            if (qpRpt.isShowRpt()) {
                fields.add("case  when endrpt - yeardebitrpt + yearcreditrpt > 0  then endrpt - yeardebitrpt + yearcreditrpt else 0.0 end as yearbdebitrpt");
                fields.add("case  when endrpt - yeardebitrpt + yearcreditrpt < 0  then -1*(endrpt - yeardebitrpt + yearcreditrpt) else 0.0 end as yearbcreditrpt");
                fields.add("case when beginrpt>0 then beginrpt else 0.0 end as begindebitrpt");
                fields.add("case when beginrpt<0 then -1.0*beginrpt else 0.0 end as begincreditrpt");
                fields.add("case when endrpt>0 then endrpt else 0.0 end as enddebitrpt");
                fields.add("case when endrpt<0 then -1.0*endrpt else 0.0 end as endcreditrpt");
            }
            // 本币借贷余额处理
            fields.add("case  when endlocal - yeardebitlocal + yearcreditlocal > 0  then endlocal - yeardebitlocal + yearcreditlocal else 0.0 end as yearbdebitlocal");
            fields.add("case  when endlocal - yeardebitlocal + yearcreditlocal < 0  then -1.0*(endlocal - yeardebitlocal + yearcreditlocal) else 0.0 end as yearbcreditlocal");
            // 本币期初余额
            fields.add("case when beginlocal>0 then beginlocal else 0.0 end as begindebitlocal");
            fields.add("case when beginlocal<0 then -1.0*beginlocal else 0.0 end as begincreditlocal");
            // 本币期末余额
            fields.add("case when endlocal>0 then endlocal else 0.0 end as enddebitlocal");
            fields.add("case when endlocal<0 then -1.0*endlocal else 0.0 end as endcreditlocal");
        }
        balanceDataSet = balanceDataSet.select(fields.toArray(new String[0]));
        // Prices need the debit/credit columns computed above, so they are added in a second
        // select.
        if (qpRpt.isShowQty() && qpRpt.isShowPrice()) {
            fields = ReportUtils.getDataSetCols(balanceDataSet);
            String[] fieldNames = BALANCE_AMOUNT_FIELD.split(",");
            for (String fieldName : fieldNames) {
                String casePrice = "";
                if (qpRpt.isQueryCurrency()) {
                    // Price is the absolute ratio of amount to quantity, or 0 when either is zero;
                    // e.g. debitfor 200 and debitqty -4 give debitprice 50.
                    casePrice = "case when " + fieldName + "for!=0 and " + fieldName + "qty!=0 then abs(" + fieldName
                        + "for/" + fieldName + "qty) else 0 end as " + fieldName + "price";
                } else {
                    casePrice = "case when " + fieldName + "local!=0 and " + fieldName + "qty!=0 then abs(" + fieldName
                        + "local/" + fieldName + "qty) else 0 end as " + fieldName + "price";
                }
                fields.add(casePrice);
            }
            balanceDataSet = balanceDataSet.select(fields.toArray(new String[0]));
        }
        return balanceDataSet;
    }

    /**
     * 查询余额表信息
     */
    private DataSet getBalanceDataSet(Set<Long> masterIdSet) {
        QueryParam param = new QueryParam();
        // 查询币种
        if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
            // A single currency is passed to the query only when neither the combined nor the
            // all-currency option is set.
            param.setCurrencyIds(new Long[] {qpRpt.getCurrency()});
        }
        // 科目过滤设置
        QFilter accountFilter = new QFilter("id", "in", masterIdSet);
        param.setAccountFilter(accountFilter);
        param.getCustomFilter().addAll(qpRpt.getComAssistFiltersForBal());
        param.setOnlyLeafAcctBal(true);
        // 不添加金额过滤
        param.setAddAmountFilter(false);
        // 排除损益结转凭证
        param.setSubstractPL(qpRpt.isSubstractPL());
        Long[] orgIds = qpRpt.getFilteredChildOrg().toArray(new Long[0]);
        List<String> selList = new ArrayList<>(8);
        selList.add("account");
        selList.add("account.isleaf");
        // 多币别才有
        if (qpRpt.isQueryCurrency()) {
            selList.add("currency");
        }
        // 平铺公共辅助核算
        if (qpRpt.isShowComassist() && !qpRpt.getComAssistValsList().isEmpty()) {
            qpRpt.getComAssistValsList().stream().forEach(x -> {
                selList.add(x.t1);
            });
        }
        selList.add("org");
        // 启用辅助核算且导出辅助核算时才带出核算维度
        if (qpRpt.isShowAssist() && exportAssist) {
            selList.add("assgrp");
        }
        if (qpRpt.isShowQty()) {
            selList.add("measureunit");
        }
        selList.add("count");
        String amountField = "begin#,debit#,credit#,yeardebit#,yearcredit#,end#";
        String mulcur = qpRpt.getFilterInfo().getString("mulcur");
        MulCurReportUtil.addBalanceAmountFields(selList, amountField, mulcur);
        if (qpRpt.isQueryCurrency()) {
            Collections.addAll(selList, amountField.replace("#", "for").split(","));
        }
        if (qpRpt.isShowQty()) {
            Collections.addAll(selList, amountField.replace("#", "qty").split(","));
        }
        // List.toString gives "[a, b]", so removing the brackets leaves the comma-separated select
        // string "a, b".
        String selectFields = selList.toString().replace("[", "").replace("]", "");
        // 取原始的科目ID值,后面根据层次转换
        DataSet originalBalance = BalanceQueryExecutor.getInstance()
            .getBalance(selectFields, orgIds, qpRpt.getBookType(), qpRpt.getAccountTable(), qpRpt.getStartPeriod(),
                qpRpt.getEndPeriod(), param, accountModel);
        RowMeta rowMeta = originalBalance.getRowMeta();
        Map<Long, TreeNode> accIdMap = accBalQuery.getIdMap();
        // 查询组织不只是当前组织时，将科目转换为所选科目树中的节点
        if (qpRpt.getChildOrg().size() != 1 || qpRpt.getPorg() != qpRpt.getChildOrg().iterator().next()) {
            originalBalance = originalBalance.map(new MapFunction() {
                @Override
                public Object[] map(Row row) {
                    Object[] data = ((AbstractRow)row).values();
                    // The row meta is captured before any map, and each map keeps it, so the
                    // account index stays valid.
                    int accountIndex = rowMeta.getFieldIndex("account");
                    Optional<TreeNode> treeNode = getAccountTreeNode((Long)data[accountIndex]);
                    data[accountIndex] = treeNode.isPresent() ? treeNode.get().getId() : 0L;
                    return data;
                }

                @Override
                public RowMeta getResultRowMeta() {
                    return rowMeta;
                }
            });
        }
        // 不显示明细科目且不导出辅助时，将科目上卷到所选科目级次
        if (!qpRpt.isShowLeafAccount() && !exportAssist) {
            // Walks up the parent chain until the level is at most the chosen account level; e.g.
            // a level 3 account with level 1 chosen moves up twice.
            originalBalance = originalBalance.map(new MapFunction() {
                @Override
                public Object[] map(Row row) {
                    Object[] data = ((AbstractRow)row).values();
                    int accountIndex = rowMeta.getFieldIndex("account");
                    TreeNode account = accIdMap.get(data[accountIndex]);
                    while ((int)account.getPropValue("level") > qpRpt.getAccountLevel()) {
                        account = accIdMap.get(account.getParentId());
                    }
                    data[accountIndex] = account.getId();
                    return data;
                }

                @Override
                public RowMeta getResultRowMeta() {
                    return rowMeta;
                }
            });
        }
        if (qpRpt.isSubstractPL()) {
            // prevent masterIdSet empty
            masterIdSet.retainAll(orgProfitAccMap.values());
            if (!CollectionUtils.isEmpty(masterIdSet)) {
                originalBalance = substractPL(originalBalance, masterIdSet);
            }
        }
        originalBalance = filterBalance(originalBalance);
        // Builds a wider row meta that adds a *rpt column of the same type after every *local
        // column, e.g. endlocal gets endrpt, and maps each rpt index to its source local index.
        if (qpRpt.isShowRpt()) {
            // 需要增加字段和汇率换算折算本位币信息
            Set<Field> fieldList = new LinkedHashSet<>(16);
            Field[] fields = rowMeta.getFields();
            fieldList.addAll(Arrays.asList(fields));
            Arrays.stream(fields).forEach(x -> {
                if (x.getAlias().endsWith("local")) {
                    fieldList.add(new Field(x.getAlias().replace("local", "rpt"), x.getDataType()));
                }
            });
            RowMeta newRowMeta = new RowMeta(fieldList.toArray(new Field[0]));
            Map<Integer, Integer> rptLocalIndexMap = new HashMap<>(8);
            Arrays.stream(newRowMeta.getFields()).forEach(x -> {
                if (x.getAlias().endsWith("local")) {
                    String rptFieldName = x.getAlias().replace("local", "rpt");
                    rptLocalIndexMap.put(newRowMeta.getFieldIndex(rptFieldName), rowMeta.getFieldIndex(x.getAlias()));
                }
            });
            Integer orgIndex = rowMeta.getFieldIndex("org");
            originalBalance = originalBalance.map(new MapFunction() {

                @Override
                public Object[] map(Row row) {
                    Object[] data = ((AbstractRow)row).values();
                    Object[] newdata = new Object[newRowMeta.getFieldCount()];
                    // The original values fill the leading positions; RptUtil.setRptAmount fills
                    // the added rpt positions using the index map, the org rate map and the org
                    // column.
                    System.arraycopy(data, 0, newdata, 0, data.length);
                    RptUtil.setRptAmount(row, newdata, rptLocalIndexMap, qpRpt.getOrgRateMap(), orgIndex);
                    return newdata;
                }

                @Override
                public RowMeta getResultRowMeta() {
                    return newRowMeta;
                }
            });
        }
        List<String> fields = ReportUtils.getDataSetCols(originalBalance);
        // Leaf-only, assist or level-1 queries need no level roll-up, so every row is marked as a
        // leaf; otherwise BalanceSumService sums by account level.
        if (qpRpt.isShowLeafAccount() || exportAssist || Objects.equals(qpRpt.getAccountLevel(), 1)) {
            // 无需按科目层级汇总，直接标记为leaf
            originalBalance = originalBalance.addField("true", "_tag_leaf");
        } else {
            // 按科目层级汇总
            originalBalance = BalanceSumService.sumAccountBalance(originalBalance.copy(), accountModel, param, "id",
                String.join(",", fields), -1);
        }
        return originalBalance;
    }

    /**
     * 找到科目在所选科目中对应的节点，不在所选科目中时沿父级向上查找，最多15层
     */
    private Optional<TreeNode> getAccountTreeNode(Long accountId) {
        // 包含停用的所有科目节点
        Map<Long, TreeNode> allAccIdMap = accBalQuery.getAllAccIdMap();
        // 科目编码与节点的映射
        Map<String, TreeNode> accNumIdMap = accBalQuery.getAccNumIdMap();
        Map<Long, TreeNode> accIdMap = accBalQuery.getIdMap();
        TreeNode account = accIdMap.get(accountId);
        if (account != null) {
            return Optional.of(account);
        }
        account = allAccIdMap.get(accountId);
        int i = 0;
        // Climbs through parents until an account number matches a selected node; the counter
        // bounds the walk at 15 steps.
        while (account != null && accNumIdMap.get((String)account.getPropValue("number")) == null) {
            account = allAccIdMap.get(account.getId()).getParent();
            if (++i >= 15) {
                logger.info("foreach 15 time still not found, force quit");
                return Optional.empty();
            }
        }
        if (account == null) {
            logger.info("accountId " + accountId + "not found!");
            return Optional.empty();
        }
        // 科目id不在所选科目中时，按编码取对应的节点
        if (accIdMap.get(account.getId()) == null) {
            account = accNumIdMap.get((String)account.getPropValue("number"));
        }
        return Optional.of(account);
    }

    /**
     * Builds one filter from the zero-suppression flags: count > 0 for activity, non-zero end
     * balances, and non-zero year totals, joined by "or". With no flag set, "1=1" keeps every row.
     */
    private DataSet filterBalance(DataSet originalBalance) {
        String filterStr = "1=1";

        if (qpRpt.isNoZeroYearBal()) {
            if (qpRpt.isNoZeroAmount() && qpRpt.isNoZeroBalance()) {
                // 本期、期末余额与年累计
                filterStr = "count > 0 or " + buildNoZeroBalFilterStr() + " or " + buildNoZeroYearBalFilterStr();
            } else if (qpRpt.isNoZeroAmount()) {
                // 本期
                filterStr = "count > 0" + " or " + buildNoZeroYearBalFilterStr();
            } else if (qpRpt.isNoZeroBalance()) {
                // 余额保留
                filterStr = buildNoZeroBalFilterStr() + " or " + buildNoZeroYearBalFilterStr();
            } else {
                // 年累计
                filterStr = buildNoZeroYearBalFilterStr();
            }
        } else {
            if (qpRpt.isNoZeroAmount() && qpRpt.isNoZeroBalance()) {
                // 本期与期末余额
                filterStr = "count > 0" + " or " + buildNoZeroBalFilterStr();
            } else {
                // These two checks are exclusive because the combined case is handled above.
                if (qpRpt.isNoZeroAmount()) {
                    // 本期
                    filterStr = "count > 0";
                }
                if (qpRpt.isNoZeroBalance()) {
                    // 余额保留
                    filterStr = buildNoZeroBalFilterStr();
                }
            }
        }

        originalBalance = originalBalance.filter(filterStr);
        // Unless unused accounts are hidden, rows whose numeric columns and count are all zero are
        // dropped as well.
        if (!qpRpt.isHideUnused()) {
            originalBalance = filterDefaultNoZeroBal(originalBalance);
        }
        return originalBalance;
    }

    /**
     * Joins one "<column> <> 0" test per common-assist column with "or", e.g. "a <> 0 or b <> 0";
     * an empty list yields an empty string.
     */
    public String buildCommonAssistFilterStr() {
        StringBuilder filterBuilder = new StringBuilder();
        List<Tuple2<String, Set<Long>>> comAssistValsList = qpRpt.getComAssistValsList();
        for (int i = 0; i < comAssistValsList.size(); i++) {
            if (i == 0) {
                filterBuilder.append(comAssistValsList.get(i).t1);
                filterBuilder.append(" <> 0");
            } else {
                filterBuilder.append(" or ");
                filterBuilder.append(comAssistValsList.get(i).t1);
                filterBuilder.append(" <> 0");
            }
        }
        return filterBuilder.toString();
    }

    /**
     * Non-zero end balance test: local always, plus foreign when a currency is queried and
     * quantity when quantities are shown.
     */
    public String buildNoZeroBalFilterStr() {
        StringBuilder filterBuilder = new StringBuilder("endlocal <> 0");

        if (qpRpt.isQueryCurrency()) {
            filterBuilder.append(" or endfor <> 0");
        }
        if (qpRpt.isShowQty()) {
            filterBuilder.append(" or endqty <> 0");
        }
        return filterBuilder.toString();
    }

    /**
     * Non-zero year activity test over debit and credit year totals in local, and optionally
     * foreign and quantity columns.
     */
    public String buildNoZeroYearBalFilterStr() {
        StringBuilder filterBuilder = new StringBuilder("yearcreditlocal <> 0 or yeardebitlocal <> 0");

        if (qpRpt.isQueryCurrency()) {
            filterBuilder.append(" or yeardebitfor <> 0 or yearcreditfor <> 0");
        }
        if (qpRpt.isShowQty()) {
            filterBuilder.append(" or yeardebitqty <> 0 or yearcreditqty <> 0");
        }
        return filterBuilder.toString();
    }

    /**
     * 筛选出各个金额字段不全为0
     */
    public DataSet filterDefaultNoZeroBal(DataSet originalBalance) {
        StringBuilder filterBuilder = new StringBuilder();
        List<String> sums = getSumFields(originalBalance);
        for (int i = 0; i < sums.size(); i++) {
            if (i == 0) {
                filterBuilder.append(sums.get(i));
                filterBuilder.append(" <> 0");
            } else {
                filterBuilder.append(" or ");
                filterBuilder.append(sums.get(i));
                filterBuilder.append(" <> 0");
            }
        }
        return originalBalance.filter(filterBuilder.toString());
    }

    /**
     * append account info
     */
    private DataSet appendAccountInfo(DataSet balanceDataSet, boolean isTotal) {
        if (isTotal) {
            balanceDataSet = balanceDataSet.removeFields(new String[] {"rowtype", "account", "number", "name", "dc", "isleaf", "isqty", "isassist"});
            balanceDataSet = balanceDataSet.addField("9", "rowtype")
                .addNullField(new String[] {"account", "number"})
                .addField("'" + getTotalName() + "'", "name")
                .addNullField(new String[] {"dc", "isleaf", "isqty", "isassist"});
        } else {
            String accountNameField = GLUtil.getAcctNameBySysParam(qpRpt.getPorg());
            String selectFields = String.format(
                "id account, dc, %s name, number, isleaf, isqty, level, isassist, longnumber",
                accountNameField);
            // Looks up only the accounts of the current batch.
            QFilter idQFilter = new QFilter("id", "in", preAccountLeafMap.keySet());
            DataSet accountDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "bd_accountview", selectFields, idQFilter.toArray(), null);
            if (!qpRpt.isShowLeafAccount()) {
                accountDataSet = accountDataSet.filter("level <=" + qpRpt.getAccountLevel());
            }
            List<String> fields = ReportUtils.getDataSetCols(balanceDataSet);
            fields.remove("account");
            // The inner join also drops balance rows whose account is above the chosen level or
            // outside the batch.
            balanceDataSet =
                balanceDataSet.join(accountDataSet, JoinType.INNER).on("account", "account")
                    .select(fields.toArray(new String[0]),
                        new String[] {"account", "number", "name", "dc", "isleaf", "isassist", "isqty"})
                    .finish();
        }

        return balanceDataSet;
    }

    private static String getTotalName() {
        return ResManager.loadKDString("合计", "AbstractCollector_1", "fi-gl-report", new Object[0]);
    }

    /**
     * 数据集减去损益结转数据
     */
    private DataSet substractPL(DataSet originalBalance, Set<Long> masterIdSet) {
        DataSet initBalance = getInitBalanceDataSet(masterIdSet);
        final List<String> fields = GLUtil.getDataSetCols(originalBalance);
        initBalance = initBalance.select(fields.toArray(new String[0]));
        return originalBalance.union(initBalance);
    }

    /**
     * 初始化取年结数
     */
    private DataSet getInitBalanceDataSet(Set<Long> masterIdSet) {
        List<String> groupList = new ArrayList<>(8);
        List<String> selList = new ArrayList<>(8);
        // 多币别才有
        if (qpRpt.isQueryCurrency()) {
            groupList.add("currency");
        }
        // 平铺公共辅助核算
        if (qpRpt.isShowComassist() && !qpRpt.getComAssistValsList().isEmpty()) {
            qpRpt.getComAssistValsList().stream().forEach(x -> groupList.add(x.t1));
        }
        groupList.add("org");
        if (exportAssist) {
            groupList.add("assgrp");
        }
        // 增加数量字段
        if (qpRpt.isShowQty()) {
            groupList.add("measureunit");
        }
        selList.addAll(groupList);
        String mulcur = qpRpt.getFilterInfo().getString("mulcur");
        MulCurReportUtil.addInitBalanceLocalAmountField(selList, mulcur);
        if (qpRpt.isQueryCurrency()) {
            Collections.addAll(selList, INITBALANCE_AMOUNT_FIELD.replace("#", "for").split(","));
        }
        if (qpRpt.isShowQty()) {
            Collections.addAll(selList, INITBALANCE_AMOUNT_FIELD.replace("#", "qty").split(","));
        }
        String selectFields = selList.toString().replace("[", "").replace("]", "");
        List<QFilter> qFilters = new ArrayList<>(8);
        Set<Long> filteredChildOrg = getInitBalanceFilterOrgs(masterIdSet);
        qFilters.add(new QFilter("org", "in", filteredChildOrg));
        qFilters.add(new QFilter("booktype", "=", qpRpt.getBookType()));
        qFilters.add(new QFilter("accounttable", "=", qpRpt.getAccountTable()));
        if (qpRpt.getAccountList() != null) {
            qFilters.add(new QFilter("account.masterid", "in", accBalQuery.getMasterIdMap().keySet()));
        }
        qFilters.add(new QFilter("account.pltype", "!=", "0"));
        // 如果没有勾选2种类型的币种，则查询某一个币种的数据
        if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
            qFilters.add(new QFilter("currency", "=", qpRpt.getCurrency()));
        }
        qFilters.addAll(qpRpt.getComAssistFiltersForBill(key -> key));

        // The query selects only the grouping dimensions and the raw initial amount columns; the
        // derived values are computed in the select below.
        DataSet initBalance = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_initbalance", selectFields,
            qFilters.toArray(new QFilter[0]), null);
        if (qpRpt.isQueryCurrency()) {
            groupList.add("0.0 debitfor");
            groupList.add("0.0 creditfor");
            // The expressions read the source columns before the alias takes effect; e.g.
            // yearprofitcreditlocal 100, yearcreditlocal 20, yearprofitdebitlocal 40 and
            // yeardebitlocal 10 give yeardebitlocal 80, yearcreditlocal 30 and beginlocal 50.
            groupList.add("yearprofitcreditfor - yearcreditfor yeardebitfor");
            groupList.add("yearprofitdebitfor - yeardebitfor yearcreditfor");
            groupList.add("yeardebitfor - yearprofitdebitfor + yearprofitcreditfor - yearcreditfor beginfor");
            groupList.add("yeardebitfor - yearprofitdebitfor + yearprofitcreditfor - yearcreditfor endfor");
        }
        // 数量年初余额取值
        if (qpRpt.isShowQty()) {
            groupList.add("0.0 debitqty");
            groupList.add("0.0 creditqty");
            groupList.add("yearprofitcreditqty - yearcreditqty yeardebitqty");
            groupList.add("yearprofitdebitqty - yeardebitqty yearcreditqty");
            groupList.add("yeardebitqty - yearprofitdebitqty + yearprofitcreditqty - yearcreditqty beginqty");
            groupList.add("yeardebitqty - yearprofitdebitqty + yearprofitcreditqty - yearcreditqty endqty");
        }
        // 本位币年初余额取值
        groupList.add("0.0 debitlocal");
        groupList.add("0.0 creditlocal");
        groupList.add("yearprofitcreditlocal - yearcreditlocal yeardebitlocal");
        groupList.add("yearprofitdebitlocal - yeardebitlocal yearcreditlocal");
        groupList.add("yeardebitlocal - yearprofitdebitlocal + yearprofitcreditlocal - yearcreditlocal beginlocal");
        groupList.add("yeardebitlocal - yearprofitdebitlocal + yearprofitcreditlocal - yearcreditlocal endlocal");

        initBalance = initBalance.select(groupList.toArray(groupList.toArray(new String[0])));
        // 补全注册的字段
        initBalance = initBalance.addField("0", "count");
        // Each row is assigned the year-profit account of its org; the first account in the set
        // is the fallback.
        Long account = masterIdSet.iterator().next();
        Optional<TreeNode> treeNode = getAccountTreeNode(account);
        Boolean isLeaf = treeNode.isPresent() ? (Boolean)treeNode.get().getPropValue("isleaf") : Boolean.TRUE;
        StringBuilder accountExpr = new StringBuilder("case");
        StringBuilder leafExpr = new StringBuilder("case");
        // Builds "case when org = X then accountId ... else fallback end" expressions for the
        // account and its leaf flag, using only the orgs whose profit account is in the set.
        for (Map.Entry<Long, Long> entry : orgProfitAccMap.entrySet()) {
            if (masterIdSet.contains(entry.getValue())) {
                Optional<TreeNode> orgNode = getAccountTreeNode(entry.getValue());
                Boolean orgLeaf = orgNode.isPresent() ? (Boolean)orgNode.get().getPropValue("isleaf") : Boolean.TRUE;
                accountExpr.append(" when org = ").append(entry.getKey()).append(" then ").append(entry.getValue());
                leafExpr.append(" when org = ").append(entry.getKey()).append(" then ").append(orgLeaf);
            }
        }
        accountExpr.append(" else ").append(account).append(" end");
        leafExpr.append(" else ").append(isLeaf).append(" end");
        initBalance = initBalance.addField(accountExpr.toString(), "account");
        initBalance = initBalance.addField(leafExpr.toString(), "account.isleaf");
        return initBalance;
    }

    /**
     * Keeps orgs that have a gl_accountbook for this book type whose start period year matches and
     * whose initialization has ended, and whose year-profit account is in the given set. The
     * retainAll calls work on the set that qpRpt returns.
     */
    private Set<Long> getInitBalanceFilterOrgs(Set<Long> masterIdSet) {
        Set<Long> filteredChildOrg = qpRpt.getFilteredChildOrg();
        QFilter btFilter = new QFilter("bookstype", "=", qpRpt.getBookType());
        // The year comes from the start period id: divide by GLUtil.YEAR_PERIOD_L and keep the
        // last four digits.
        long periodYear = qpRpt.getStartPeriod() / GLUtil.YEAR_PERIOD_L % 10000L;
        QFilter periodFilter = new QFilter("startperiod.periodyear", "=", periodYear);
        QFilter endFilter = new QFilter("isendinit", "=", true);
        // 结束初始化的账簿
        DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "org", new QFilter[] {btFilter, periodFilter, endFilter});
        Set<Long> closedInitOrgs = books.stream().mapToLong(x -> x.getLong("org")).boxed().collect(Collectors.toSet());
        filteredChildOrg.retainAll(closedInitOrgs);
        // 只保留年结科目在本次科目范围内的组织
        Set<Long> profitOrgs =
            orgProfitAccMap.entrySet().stream().filter(x -> masterIdSet.contains(x.getValue())).map(Map.Entry::getKey).collect(Collectors.toSet());
        filteredChildOrg.retainAll(profitOrgs);
        return filteredChildOrg;
    }

    /**
     * Maps each org to the year-profit account master id from its gl_transplprogram; empty when
     * the subtract-PL option is off.
     */
    private Map<Long, Long> getOrgProfitAccMap() {
        Map<Long, Long> result = new HashMap<>();
        if (!qpRpt.isSubstractPL()) {
            return result;
        }
        Set<Long> filteredChildOrg = qpRpt.getFilteredChildOrg();
        QFilter[] filters = new QFilter[] {new QFilter("org", "in", filteredChildOrg)};
        try (DataSet ds =
            QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_transplprogram", "org,yearprofitacct.masterid masterid", filters,
                "billno")) {
            // 损益结转方案中的年结利润科目
            for (Row d : ds) {
                long masterid = d.getLong("masterid");
                // Rows are ordered by billno and putIfAbsent keeps the first plan per org.
                result.putIfAbsent(d.getLong("org"), masterid);
            }
        }
        // 剔除科目没有包含的
        result = result.entrySet().stream().filter(x -> accBalQuery.getMasterIdMap().containsKey(x.getValue()))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        return result;
    }

    /**
     * 导出辅助、显示组织或需按年结科目处理时返回true，按科目逐个查询
     */
    private boolean getSingleQueryFlag() {

        // Runs one balance query per leaf account when exporting assist rows, when showing orgs,
        // or when the profit-account condition holds. retainAll runs on a copy of the profit
        // accounts, so orgProfitAccMap stays whole for later batches.
        return exportAssist || qpRpt.isShowOrg()
            || (new ArrayList<>(orgProfitAccMap.values()).retainAll(qpRpt.getMasterIdSet()) && qpRpt.isSubstractPL());
    }

    /**
     * Setters below support building an exporter with the no-arg constructor; each replaces the
     * matching collaborator used by exportAccountBal.
     */
    public void setAccBalQuery(AccBalAccountQuery accBalQuery) {
        this.accBalQuery = accBalQuery;
    }

    public void setQpRpt(MulOrgQPRpt qpRpt) {
        this.qpRpt = qpRpt;
    }

    public void setChain(BatchProcessorChain<Row, Void> chain) {
        this.chain = chain;
    }

    /**
     * Expected to map org id to year-profit account master id, the same form getOrgProfitAccMap
     * returns.
     */
    public void setOrgProfitAccMap(Map<Long, Long> orgProfitAccMap) {
        this.orgProfitAccMap = orgProfitAccMap;
    }

    public void setAccBalanceHelper(AccBalanceHelper accBalanceHelper) {
        this.accBalanceHelper = accBalanceHelper;
    }

    public void setExportAssist(boolean exportAssist) {
        this.exportAssist = exportAssist;
    }
}
