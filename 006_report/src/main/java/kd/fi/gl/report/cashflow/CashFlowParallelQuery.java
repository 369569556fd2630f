/*
 * Builds the cash flow report data set by running cash flow, account balance and voucher queries
 * in parallel and feeding each result into one shared CashFlowCollector; voucher queries run only
 * when the query is not by period. The constructor loads the cash flow item tree and the account
 * tree into maps keyed by id, master id and long number, and fixes the output row layouts. execute
 * splits each filter set by org, starts one task per split, adds profit-derived cash flow on the
 * calling thread, waits on a latch and returns collector.finish(). When internal-unit rows must be
 * hidden or shown alone, each source set is first joined against the assist-combination ids of
 * internal customers, suppliers, business partners and orgs.
 */
package kd.fi.gl.report.cashflow;

import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.extension.Holder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.service.balance.BalanceEntityAdapter;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.bd.util.collector.ExtCollectors;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.comassist.service.ComAssistService;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.report.CashFlowQueryParam;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.ReportFormUtil;
import kd.fi.gl.report.common.CollectorParam;
import kd.fi.gl.report.common.DataSchema;
import kd.fi.gl.report.common.SumSchema;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.GLUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 现金流量表并行查询
 *
 */
public class CashFlowParallelQuery {

    private static final Log logger = LogFactory.getLog(CashFlowParallelQuery.class);

    /**
     * Split count handed to QueryParamRpt.splitQFilter for the "org" filter of every source, so
     * the number of tasks per source follows the CPU count plus one.
     */
    private static final int PARALLELISM = Runtime.getRuntime().availableProcessors() + 1;
    private CashFlowQueryParam queryParam;
    /* 现金流量主表信息 */
    private Map<Object, TreeNode> cfMasterIdMap;
    /*用于过滤分录，获取现金流量辅助项为目标现金流量项的所有子项节点信息*/
    private Map<Object, TreeNode> cfNumMap;
    /**
     * Cash flow item nodes keyed by item id, filled in setCashFlowItemMap and passed to every
     * CashFlowItemFunction and CashFlowVouFunction.
     */
    private Map<Object, TreeNode> cfItemIdMap;
    /**
     * Filled only for a virtual org: master-version items from the wider item query whose long
     * number starts with one of the top-level numbers found in the main item query.
     */
    private Map<Object, TreeNode> allCfIdMap;
    /* 科目主表信息 */
    private Map<Object, TreeNode> accMasterIdMap;
    /* 科目信息 */
    private Map<Object, TreeNode> accIdMap;
    /* 现金流量数据集的行数据格式 */
    private RowMeta outPutRowMeta;
    /* 年初数据集的行数据格式 */
    private RowMeta outPutAccountRowMeta;
    /**
     * When true, execute builds no voucher filters, so the latch counts only cash flow and balance
     * tasks.
     */
    private boolean queryByPeriod;
    /* 内部单位的核算组合id集合 */
    private Set<Long> intAssgrpIds = null;
    //是否不显示内部往来
    private boolean isUnShowInsideCf;
    //是否只显示内部往来
    private boolean isOnlyShowInsideCf;

    /**
     * Sets up every filter and the collector first, then runs the tasks, and blocks until each one
     * has counted down before returning the collector's result.
     */
    public DataSet execute() {
        List<QFilter> filters = this.getCFFilter();
        // The cash flow, voucher and balance filters are each split on "org"; each resulting
        // filter array becomes one task below.
        List<QFilter[]> cfFilters = QueryParamRpt.splitQFilter(filters.toArray(new QFilter[0]), "org", PARALLELISM);
        List<QFilter[]> voucherFilters = new ArrayList<>();
        if (!queryByPeriod) {
            voucherFilters = QueryParamRpt.splitQFilter(this.getVoucherFilter(), "org", PARALLELISM);
        }
        List<QFilter[]> balanceFilters = QueryParamRpt.splitQFilter(this.getBalanceFilter(), "org", PARALLELISM);
        // Internal assist-combination ids are needed only for the two inside-flow modes; otherwise
        // intAssgrpIds stays null and the join branches are never taken.
        if (isUnShowInsideCf || isOnlyShowInsideCf) {
            intAssgrpIds = this.getIntBaseAssgrp(queryParam.getFilteredChildOrg());
        }
        CollectorParam param = new CollectorParam(this.outPutRowMeta, this.accIdMap, this.cfMasterIdMap, this.getSumSchema(),
                queryParam);
        // The collector receives the account tree for balance rows, the keys of the common assists
        // for grouping, and the number and virtual-org maps for cash flow item lookups.
        CashFlowCollector collector =
                new CashFlowCollector(param, this.outPutAccountRowMeta, this.getAccSumSchema(),
                        queryParam.getComAssistValsList().stream().map(comassist -> comassist.t1).collect(Collectors.toSet()),
                        queryParam.getPorg(), queryParam.getPeriodEndIdByQueryType(), cfNumMap, allCfIdMap);
        // One count per task across all three sources; each task counts down in its finally block,
        // so await returns even when a task throws.
        CountDownLatch cdl = new CountDownLatch(cfFilters.size() + balanceFilters.size() + voucherFilters.size());
        for (QFilter[] voucherFilter : voucherFilters) {
            ThreadService.execute(() -> {
                try {
                    logger.info("getVoucher--begin");
                    try (DataSet vouSet = this.getVoucherSet(voucherFilter)) {
                        logger.info("getVoucher--put");
                        // Reassigns the account map on the shared collector before putting voucher
                        // rows.
                        collector.setAccIdMap(this.accIdMap);
                        if (!isUnShowInsideCf && !isOnlyShowInsideCf) {
                            collector.putData(vouSet, new CashFlowVouFunction(vouSet.getRowMeta(), param, this.cfItemIdMap,
                                    queryParam.getAssgrpIds(), outPutAccountRowMeta));
                        } else {
                            // Keeps the original column list so the joined set can be reduced back
                            // to the voucher columns after the join adds "hg".
                            List<String> cols = GLUtil.getDataSetCols(vouSet);
                            // One-column set holding the internal assist-combination ids; an empty
                            // id set gives an empty set, so the inner join yields nothing and the
                            // left join keeps every row.
                            DataSet hgDs = createDatSet(CashFlowParallelQuery.class, Collections.singletonList("hg"),
                                    Collections.singletonList(DataType.LongType), this.intAssgrpIds);
                            DataSet cfSetJoinHg;
                            if (isUnShowInsideCf) {
                                // Left join then "hg is null" keeps only vouchers whose main cash
                                // flow assist combination is not internal; the final select drops
                                // "hg" again.
                                cfSetJoinHg = vouSet.join(hgDs, JoinType.LEFT).on("maincfassgrp", "hg")
                                        .select(cols.toArray(new String[0]), new String[]{"hg"}).finish().filter("hg is null")
                                        .select(cols.toArray(new String[0]));
                            } else {
                                // Inner join keeps only vouchers whose main cash flow assist
                                // combination is one of the internal ids.
                                cfSetJoinHg = vouSet.join(hgDs, JoinType.INNER).on("maincfassgrp", "hg")
                                        .select(cols.toArray(new String[0])).finish();
                            }
                            collector.putData(cfSetJoinHg, new CashFlowVouFunction(cfSetJoinHg.getRowMeta(), param, this.cfItemIdMap,
                                    queryParam.getAssgrpIds(), outPutAccountRowMeta));
                        }
                    }
                    logger.info("getVoucher--end");
                } catch (Exception e) {
                    logger.error("CashFlowCollector_voucherError：" + e.getMessage(), e);
                    // Records the error text under the worker thread name; execute checks this map
                    // after the latch opens and turns any entry into a business exception.
                    collector.getErrorMap().put(Thread.currentThread().getName(), GLUtil.printError(e));
                    throw e;
                } finally {
                    cdl.countDown();
                }
            }, TaskType.GL_CASH_FLOW_QUERY_DATA);
        }
        for (QFilter[] cfFilter : cfFilters) {
            ThreadService.execute(() -> {
                try {
                    logger.info("getCF--begin");
                    try (DataSet cfSet = this.getCFSet(cfFilter)) {
                        logger.info("getCF--put");
                        if (!isUnShowInsideCf && !isOnlyShowInsideCf) {
                            collector.putData(cfSet, new CashFlowItemFunction(cfSet.getRowMeta(), param, this.cfItemIdMap));
                        } else {
                            List<String> cols = GLUtil.getDataSetCols(cfSet);
                            // getCashFlowSel adds "assgrp" in the inside-flow modes only so the
                            // join has a key; unless assist display is on, the output row meta has
                            // no such column, so it is removed after the join.
                            List<String> colsRemoveAss = new ArrayList<>(cols);
                            if (!queryParam.isShowAssist()) {
                                colsRemoveAss.remove("assgrp");
                            }
                            DataSet hgDs = createDatSet(CashFlowParallelQuery.class, Collections.singletonList("hg"),
                                    Collections.singletonList(DataType.LongType), this.intAssgrpIds);
                            DataSet cfSetJoinHg;
                            if (isUnShowInsideCf) {
                                // Same anti-join as for vouchers, keyed on the cash flow row's
                                // "assgrp": rows with an internal combination are dropped.
                                cfSetJoinHg = cfSet.join(hgDs, JoinType.LEFT)
                                        .on("assgrp", "hg")
                                        .select(cols.toArray(new String[0]), new String[]{"hg"}).finish().filter("hg is null")
                                        .select(colsRemoveAss.toArray(new String[0]));
                            } else {
                                // Inner join keeps only cash flow rows with an internal assist
                                // combination, selecting the columns without "assgrp" unless
                                // assists are shown.
                                cfSetJoinHg = cfSet.join(hgDs, JoinType.INNER).on("assgrp", "hg").select(colsRemoveAss.toArray(new String[0]))
                                        .finish();
                            }
                            collector.putData(cfSetJoinHg, new CashFlowItemFunction(cfSetJoinHg.getRowMeta(), param, this.cfItemIdMap));
                        }

                    }
                    logger.info("getCF--end");
                } catch (Exception e) {
                    logger.error("CashFlowCollector_cashflowError：" + e.getMessage(), e);
                    collector.getErrorMap().put(Thread.currentThread().getName(), GLUtil.printError(e));
                    throw e;
                } finally {
                    cdl.countDown();
                }
            }, TaskType.GL_CASH_FLOW_QUERY_DATA);
        }
        for (QFilter[] balFilter : balanceFilters) {
            ThreadService.execute(() -> {
                try {
                    logger.info("getbalance--begin");
                    try (DataSet balSet = this.getAccBalance(balFilter)) {
                        logger.info("getbalance--putData");
                        if (!isUnShowInsideCf && !isOnlyShowInsideCf) {
                            collector.putData(balSet, new CashFlowBalanceFunction(balSet.getRowMeta(), param, this.accMasterIdMap,
                                    outPutAccountRowMeta));
                        } else {
                            // Balance rows go through the same internal-unit join as cash flow
                            // rows, keyed on "assgrp", which getAccBalance selects in these modes.
                            List<String> cols = GLUtil.getDataSetCols(balSet);
                            List<String> colsRemoveAss = new ArrayList<>(cols);
                            if (!queryParam.isShowAssist()) {
                                colsRemoveAss.remove("assgrp");
                            }
                            DataSet hgDs = createDatSet(CashFlowParallelQuery.class, Collections.singletonList("hg"),
                                    Collections.singletonList(DataType.LongType), this.intAssgrpIds);
                            DataSet balSetJoinHg;
                            if (isUnShowInsideCf) {
                                balSetJoinHg = balSet.join(hgDs, JoinType.LEFT).on("assgrp", "hg")
                                        .select(cols.toArray(new String[0]), new String[]{"hg"}).finish().filter("hg is null")
                                        .select(colsRemoveAss.toArray(new String[0]));
                            } else {
                                balSetJoinHg = balSet.join(hgDs, JoinType.INNER).on("assgrp", "hg")
                                        .select(colsRemoveAss.toArray(new String[0])).finish();
                            }
                            collector.putData(balSetJoinHg,
                                    new CashFlowBalanceFunction(balSetJoinHg.getRowMeta(), param, this.accMasterIdMap, outPutAccountRowMeta));
                        }
                    }
                    logger.info("getbalance--end");
                } catch (Exception e) {
                    logger.error("CashFlowCollector_balanceError：" + e.getMessage(), e);
                    collector.getErrorMap().put(Thread.currentThread().getName(), GLUtil.printError(e));
                    throw e;
                } finally {
                    cdl.countDown();
                }
            }, TaskType.GL_CASH_FLOW_QUERY_DATA);
        }
        // Profit-derived cash flow runs on the calling thread while the worker tasks may still be
        // putting data into the same collector.
        if (queryParam.isQueryFromInit()) {
            // 年初启用 ，累加至 启用会计期间。
            DataSet profitCashflow = getProfitCashflow(Collections.singletonList(queryParam.getPorg()), queryParam.getStartPeriod(), "id");
            if (profitCashflow != null && !profitCashflow.isEmpty()) {
                collector.putData(profitCashflow, new CashFlowItemFunction(profitCashflow.getRowMeta(), param, cfItemIdMap));
            }
        } else {
            QFilter orgQf = new QFilter("org", "in", queryParam.getChildOrg());
            QFilter bookTypeQf = new QFilter("bookstype", "=", queryParam.getBookType());
            // Reads each account book's cash initial period for the child orgs and book type, so
            // orgs can be grouped by the period their cash flow starts.
            DynamicObjectCollection coll = QueryServiceHelper.query("gl_accountbook", "org,cashinitperiod", new QFilter[]{orgQf, bookTypeQf});
            Map<Long, List<Long>> orgBooks = new HashMap<>(coll.size());
            // Groups org ids by cashinitperiod; for example books (org 7, period P) and (org 9,
            // period P) give P -> [7, 9].
            coll.forEach(e -> orgBooks.compute(e.getLong("cashinitperiod"), (k, v) -> {
                if (CollectionUtils.isEmpty(v)) {
                    v = new ArrayList<>();
                }
                v.add(e.getLong("org"));
                return v;
            }));

            for (Map.Entry<Long, List<Long>> entry : orgBooks.entrySet()) {
                Long cashIitPeriod = entry.getKey();
                // Integer division by GLUtil.YEAR_PERIOD_L on both sides compares the year part of
                // the init period with that of the query end period; only books initialised in the
                // query year contribute.
                boolean isCurrYear =
                        cashIitPeriod / GLUtil.YEAR_PERIOD_L == (queryParam.getPeriodEndIdByQueryType() / GLUtil.YEAR_PERIOD_L);
                if (isCurrYear) {
                    // Here the profit item is matched by master id, unlike the init branch above.
                    DataSet profitCashflow = getProfitCashflow(entry.getValue(), cashIitPeriod, "masterid");
                    if (profitCashflow != null && !profitCashflow.isEmpty()) {
                        collector.putData(profitCashflow, new CashFlowItemFunction(profitCashflow.getRowMeta(), param, cfItemIdMap));
                    }
                }
            }
        }

        try {
            // Interruption restores the thread's interrupt flag and rethrows as BOSException.
            cdl.await();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new BOSException(ex);
        }
        if (collector.getErrorMap().size() > 0) {
            Map<String, String> errorMap = collector.getErrorMap();
            // Throws inside the lambda, so the first error text reached in the map's iteration
            // becomes the KDBizException message and the rest are not reported.
            errorMap.values().forEach(value -> {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("现金流量表计算出错：%s。", "CashFlowParallelQuery_0", "fi-gl-report", new Object[0]),
                                value));
            });
        }
        return collector.finish();

    }

    /**
     * 现金流量项过滤条件
     */
    private List<QFilter> getCFFilter() {
        List<QFilter> list;
        if (queryParam.isQueryFromInit()) {
            list = this.getInitCashFlowFilter();
        } else {
            list = this.getCashFlowBaseFilter();
        }
        list.addAll(this.getComassistFilter());
        return list;
    }

    /**
     * Order matters: the item and account maps and both row metas are built here, and execute and
     * getSumSchema read them.
     */
    public CashFlowParallelQuery(CashFlowQueryParam param) {
        this.queryParam = param;
        this.setCfitemParam();
        this.setAccountParam();
        this.outPutRowMeta = this.getOutPutRowMeta();
        this.outPutAccountRowMeta = this.getOutPutAccountRowMeta();
        this.queryByPeriod = queryParam.isQueryByPeriod();
        this.isUnShowInsideCf = queryParam.isUnShowInsideCf();
        this.isOnlyShowInsideCf = queryParam.isOnlyShowInsideCf();
    }

    /**
     * 科目树形结构
     */
    private void setAccountParam() {

        DataSet accDS = this.getAccountSet();
        if (DebugTrace.enable()) {
            logger.info("accDS:{}", DataSetHelper.printDataSet(accDS));
        }
        setAccountMap(accDS);
    }

    /**
     * 本位币的各个会计组织可能所选的科目表不一样，需要组织在某科目表下的所有科目
     *
     * @return 科目集合
     */
    private DataSet getAccountSet() {
        // Orgs may use different account tables; orgs sharing a table are grouped so each table is
        // queried once with all its orgs.
        Set<Long> filteredChildOrg = queryParam.getFilteredChildOrg();
        Map<Long, Long> orgIdTableIdMap =
                ReportFormUtil.getAcctTable(new ArrayList<>(filteredChildOrg), queryParam.getBookType(),
                        queryParam.getPeriodEndIdByQueryType());
        Multimap<Long, Long> tableIdOrgIdsMultimap =
                orgIdTableIdMap.entrySet().stream()
                        .collect(ExtCollectors.toMultiap(Map.Entry::getValue, Map.Entry::getKey));
        // Holds null until the first table is queried; each later table's accounts are unioned
        // onto the previous result.
        Holder<DataSet> dataSetHolder = new Holder<>();
        tableIdOrgIdsMultimap.asMap().forEach((tableId, orgIds) -> {
            // Selects iscashequivalent under the alias iscasheq, which setAccountMap and the
            // account row meta use.
            DataSet dataSet = BDGLServiceFactory.getService(IAccountQueryService.class)
                    .queryHistoryAccount("id,masterid,parent,iscash,isbank,iscashequivalent iscasheq,"
                            + "dc,pltype", orgIds, tableId, AccountVersionUtil.getInitBeginDate(), AccountVersionUtil.getEndDate(), null);
            dataSetHolder.set(dataSetHolder.get() == null ? dataSet : dataSetHolder.get().union(dataSet));
        });
        return dataSetHolder.get();
    }

    /**
     * Each account row becomes a TreeNode holding its cash, bank and cash-equivalent flags,
     * debit/credit direction and profit/loss type; putIt then links parents and builds the
     * master-id map.
     */
    private void setAccountMap(DataSet accDS) {
        accIdMap = new HashMap<>();
        accMasterIdMap = new HashMap<>();
        for (Row row : accDS) {
            Long id = row.getLong("id");
            TreeNode node = new TreeNode(id);
            node.setMasterId(row.getLong("masterid"));
            node.setParentId(row.getLong("parent"));
            node.setPropValue("iscash", row.getBoolean("iscash"));
            node.setPropValue("isbank", row.getBoolean("isbank"));
            node.setPropValue("iscasheq", row.getBoolean("iscasheq"));
            node.setPropValue("dc", row.getString("dc"));
            node.setPropValue("pltype", row.getInteger("pltype"));
            accIdMap.put(id, node);
        }
        this.putIt(accIdMap, accMasterIdMap);
    }

    /**
     * 构造现金流量项目树
     */
    private void setCfitemParam() {
        // Items are taken for the parent org at the query end period, with the excluded items
        // added back for an init query.
        String sel = this.getCFItemSel();
        Set<Long> allCfitemIds = CashFlowItemHelper.getAllCfitemIdsByOrg(queryParam.getPorg(),
                queryParam.getOrgViewId(), queryParam.getPeriodEndIdByQueryType(), false, false);
        //从初始化查询时，加入排除的现金流量项目
        if (queryParam.isQueryFromInit()) {
            allCfitemIds.addAll(getExcCfitemIds(queryParam.getPorg(), queryParam.getOrgViewId()));
        }
        // Sorted by "number" (the long number alias) so setCashFlowItemMap sees each item before
        // its children.
        DataSet cfItemSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_cashflowitem", sel,
                new QFilter[]{new QFilter("id", "in", allCfitemIds)}, "number");
        this.setCashFlowItemMap(cfItemSet);
    }

    /**
     * 构造现金流量项目树形结构
     */
    private void setCashFlowItemMap(DataSet accDS) {

        // Rebuilds all four item maps from scratch, so a second call replaces rather than merges.
        cfItemIdMap = new HashMap<>();
        cfMasterIdMap = new HashMap<>();
        allCfIdMap = new HashMap<>();
        cfNumMap = new HashMap<>();
        // 当前代码目标现金流项目下的所有子项代码
        Set<String> nums = new HashSet<>(10);
        String str = "";
        for (Row row : accDS) {
            Long id = row.getLong("id");
            TreeNode treeNode = buildNode(row);
            cfItemIdMap.put(id, treeNode);
            String number = row.getString("number");
            cfNumMap.put(number, treeNode);

            // The first row always starts a new top-level number.
            if (StringUtils.isEmpty(str)) {
                nums.add(number);
                str = number;
                continue;
            }

            // A row equal to or prefixed by the last top-level number is its descendant and is
            // skipped; for "01", "0101", "0102", "02" the set ends as {"01", "02"}.
            if (number.equalsIgnoreCase(str) || number.startsWith(str)) {// 是前一个项目的子项目 或者相同类型项目
                continue;
            }

            nums.add(number);
            str = number;
        }
        // Parents are linked by parent long number rather than parent id, and master ids are
        // mapped from the same nodes.
        this.putItByNum(cfNumMap, cfMasterIdMap);
        //是虚拟组织，则取按条件查询的所有现金流量项目。
        if (isVirtualOrg()) {
            // 获取目标代码下所属的现金流量项目树
            Map<String, TreeNode> numTreeNode = new HashMap<>(100);
            // Passes period 0L and different flags to the helper than setCfitemParam does, giving
            // the wider item set used for a virtual org.
            Set<Long> allCfitemIds = CashFlowItemHelper.getAllCfitemIdsByOrg(queryParam.getPorg(), queryParam.getOrgViewId(), 0L, true, false);
            DataSet cfItemSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_cashflowitem", this.getCFItemSel(), new QFilter[]{new QFilter("id", "in", allCfitemIds)}, null);
            for (Row row : cfItemSet) {
                long id = row.getLong("id");
                long masterId = row.getLong("masterid");
                // Only the master version of an item (id equal to masterid) enters allCfIdMap.
                if (id == masterId) {
                    String number = row.getString("number");
                    for (String num : nums) {
                        if (number.startsWith(num)) {
                            TreeNode node = buildNode(row);
                            allCfIdMap.put(id, node);
                            numTreeNode.put(number, node);
                        }
                    }
                }
            }
            // Links each collected node to its parent by parent long number, preferring the node
            // already in cfNumMap; root nodes with parent id 0 are left without a parent.
            for (Map.Entry<Object, TreeNode> entry : allCfIdMap.entrySet()) {
                if (entry.getValue().getParentId() == 0L) {
                    continue;
                }
                TreeNode node = null;
                String pnum = (String) entry.getValue().getPropValue("pnum");
                if (this.cfNumMap.get(pnum) != null) {
                    node = this.cfNumMap.get(pnum);
                } else {
                    node = numTreeNode.get(pnum);
                }
                entry.getValue().setParent(node);
            }
        }

    }

    /**
     * Copies the columns of getCFItemSel into a TreeNode; "pnum" is the parent's long number used
     * for number-based parent links.
     */
    private TreeNode buildNode(Row row) {
        TreeNode node = new TreeNode(row.getLong("id"));
        node.setMasterId(row.getLong("masterid"));
        node.setParentId(row.getLong("parent"));
        node.setPropValue("pnum", row.getString("pnum"));
        node.setPropValue("level", row.getInteger("level"));
        node.setPropValue("isleaf", row.getBoolean("isleaf"));
        node.setPropValue("number", row.getString("number"));
        node.setPropValue("direction", row.getString("direction"));
        node.setPropValue("type", row.getString("type"));
        node.setPropValue("isprefit", row.getBoolean("isprefit"));
        return node;
    }

    /**
     * Links each node to its parent by parent id and keeps one node per master id: the node whose
     * id equals its master id replaces any other, and otherwise the first node seen stays.
     */
    private void putIt(Map<Object, TreeNode> cfItemIdMap, Map<Object, TreeNode> cfMasterIdMap) {
        for (TreeNode node : cfItemIdMap.values()) {
            TreeNode parentNode = cfItemIdMap.get(node.getParentId());
            node.setParent(parentNode);
            // Example: versions 11 then 10 of master 10 end with node 10; versions 10 then 11 also
            // keep node 10, because 11 is not the master version.
            cfMasterIdMap.compute(node.getMasterId(), (k, v) -> {
                if (v != null) {
                    if (node.getId() != node.getMasterId()) {
                        return v;
                    }
                }
                return node;
            });
        }
    }

    /**
     * Same master-id rule as putIt, but parents are found through cfNumMap by the node's "pnum"
     * and the nodes always come from cfItemIdMap.
     */
    private void putItByNum(Map<Object, TreeNode> cfNumMap, Map<Object, TreeNode> cfMasterIdMap) {
        for (TreeNode node : this.cfItemIdMap.values()) {
            TreeNode parentNode = cfNumMap.get(node.getPropValue("pnum"));
            node.setParent(parentNode);
            cfMasterIdMap.compute(node.getMasterId(), (k, v) -> {
                if (v != null) {
                    if (node.getId() != node.getMasterId()) {
                        return v;
                    }
                }
                return node;
            });
        }
    }

    /**
     * "pnum" and "number" are long numbers, which the prefix checks in setCashFlowItemMap and the
     * number-keyed maps rely on.
     */
    private String getCFItemSel() {
        return "id,masterid,parent,parent.longnumber pnum,longnumber number,name,level,isleaf,type,"
                + "direction,isdealactivity,isexchangerate,isprefit";
    }

    /**
     * 获取现金流量数据
     */
    private DataSet getCFSet(QFilter[] filters) {
        // With assist-based ORM info the data comes from two assist queries; otherwise from one
        // plain query on the init or period cash flow table.
        String sel = this.getCashFlowSel();
        Triple<MainEntityType, List<QFilter>, List<String>> cashflowOrmInfo = this.queryParam.getCashflowOrmInfo();
        if (cashflowOrmInfo != null && !CollectionUtils.isEmpty(cashflowOrmInfo.getMiddle())) {
            logFilter("getCFSet", filters);
            // Main query: the split filters, the items chosen by assist type, and the ORM info's
            // own filters.
            QFilterBuilder mainQFilterBuilder = QFilterBuilder.create(filters)
                    .add("cfitem", "in", this.queryParam.getCashFlowItemIdsByAssistType())
                    .add(cashflowOrmInfo.getMiddle());
            DataSet mainDataSet =
                    GLUtil.queryBalanceByAssist(cashflowOrmInfo.getLeft(), String.join(",", sel),
                            mainQFilterBuilder.toArray(new QFilter[0]), null, -1, "gl_cashflow");

            // Second query uses only the split filters plus a fixed item type, then its rows are
            // unioned with the main rows.
            QFilterBuilder suppQFilterBuilder = QFilterBuilder.create(filters).add("cfitem.type", "=", "3");
            DataSet suppDataSet =
                    GLUtil.queryBalanceByAssist(cashflowOrmInfo.getLeft(), String.join(",", sel),
                            suppQFilterBuilder.toArray(new QFilter[0]), null, -1, "gl_cashflow");

            return mainDataSet.union(suppDataSet);
        }

        return QueryServiceHelper.queryDataSet(this.getClass().getName(),
                this.queryParam.isQueryFromInit() ? "gl_initcashflow" : "gl_cashflow", sel, filters, null);
    }

    /**
     * Writes the filters to the log only in the two inside-flow modes.
     */
    void logFilter(String funcName, QFilter[] filters) {
        if (!isUnShowInsideCf && !isOnlyShowInsideCf) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(funcName).append("filters:");
        if (null != filters && filters.length > 0) {
            for (QFilter filter : filters) {
                sb.append(filter).append(", ");
            }
        }
        logger.info(sb.toString());
    }

    /**
     * Reads opening, closing and year-to-date debit and credit amounts per account, plus "assgrp"
     * for the internal-unit join and each common assist key.
     */
    private DataSet getAccBalance(QFilter[] filters) {
        String selectFields =
                "account," + "beginlocal," + "endlocal," + "yeardebitlocal," + "yearcreditlocal," + "period," + "endperiod";
        StringBuilder ass = new StringBuilder(selectFields);
        if (queryParam.isUnShowInsideCf() || queryParam.isOnlyShowInsideCf()) {
            ass.append(",").append("assgrp");
        }
        List<String> commonAssists = queryParam.getCommonAssistKeys();
        for (String comassist : commonAssists) {
            ass.append(",").append(comassist);
        }
        selectFields = ass.toString();
        logFilter("getAccBalance", filters);
        // BalanceEntityAdapter chooses which balance entity to read from the selected fields and
        // filters.
        String balanceEntity = BalanceEntityAdapter.getBalanceEntity(selectFields, filters);
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), balanceEntity, selectFields, filters, null);
    }

    /**
     * Matches balance rows recorded between the start of the query period's range and the end
     * period whose end period lies after the start period.
     */
    private QFilter[] getBalanceFilter() {
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("org", "in", queryParam.getFilteredChildOrg()));
        list.add(new QFilter("booktype", "=", queryParam.getBookType()));
        Long periodId = queryParam.getPeriodIdByQueryType();
        Long periodEndId = queryParam.getPeriodEndIdByQueryType();
        // End periods come from PeriodUtil for the filtered orgs, strictly greater than periodId.
        list.add(new QFilter("endperiod", "in",
                PeriodUtil.getAvailableEndPeriodIds(">", periodId,
                        queryParam.getFilteredChildOrg().toArray(new Long[0]))));
        list.add(new QFilter("period", "<=", periodEndId));
        // Integer division then multiplication rounds periodId down to a multiple of
        // GLUtil.TYPE_PERIOD_L, giving the lower period bound.
        list.add(new QFilter("period", ">=", (periodId / GLUtil.TYPE_PERIOD_L) * GLUtil.TYPE_PERIOD_L));
        list.addAll(this.getComassistFilter());
        return list.toArray(new QFilter[0]);

    }

    private SumSchema getAccSumSchema() {
        // Indexes refer to getOutPutAccountRowMeta: positions 3 to 5 are the cash, bank and
        // cash-equivalent flags, positions 0 to 2 the opening, closing and year amounts.
        DataSchema leaf = new DataSchema(new int[]{3, 4, 5}, new int[]{0, 1, 2});
        return new SumSchema(leaf, null, null);

    }

    /**
     * The column order here is what the index arrays of getAccSumSchema point at, so new fields
     * belong after the six fixed ones.
     */
    private RowMeta getOutPutAccountRowMeta() {
        List<Field> fieldList = new ArrayList<>(8);
        fieldList.add(new Field("beginlocal", DataType.BigDecimalType));
        fieldList.add(new Field("endlocal", DataType.BigDecimalType));
        fieldList.add(new Field("yearlocal", DataType.BigDecimalType));
        fieldList.add(new Field("iscash", DataType.BooleanType));
        fieldList.add(new Field("isbank", DataType.BooleanType));
        fieldList.add(new Field("iscasheq", DataType.BooleanType));
        List<String> commonAssists = queryParam.getCommonAssistKeys();
        for (String comassist : commonAssists) {
            fieldList.add(new Field(comassist, DataType.LongType));
        }
        return new RowMeta(fieldList.toArray(new Field[0]));
    }

    private DataSet getVoucherSet(QFilter[] qFilters) {
        logFilter("getVoucherSet", qFilters);
        DataSet voucherDs = VoucherQueryUtils.queryDataSet(this.getVoucherSel(), qFilters, null, -1);
        return voucherDs;
    }

    /**
     * Voucher entry fields are aliased to plain names; List.toString gives "[org, bookeddate,
     * ...]" and removing the brackets leaves "org, bookeddate, entries.account account, ...".
     */
    String getVoucherSel() {
        List<String> sels = new ArrayList<>(12);
        sels.add("org");
        sels.add("bookeddate");
        sels.add("entries.account account");
        sels.add("entries.debitlocal debitlocal");
        sels.add("entries.creditlocal creditlocal");
        sels.add("entries.maincfitem maincfitem");
        sels.add("entries.maincfassgrp maincfassgrp");
        sels.add("entries.maincfamount maincfamount");
        sels.add("entries.suppcfitem suppcfitem");
        sels.add("entries.suppcfamount suppcfamount");
        List<String> commonAssists = queryParam.getCommonAssistKeys();
        for (String comassist : commonAssists) {
            sels.add("entries." + comassist + " " + comassist);
        }
        logger.info("getVoucherSel : " + sels.toString());
        return sels.toString().replace("[", "").replace("]", "");
    }

    /**
     * Selects vouchers of the first and last query periods whose booked date falls outside the
     * query date range, in statuses B or C.
     */
    private QFilter[] getVoucherFilter() {

        ArrayList<QFilter> list = new ArrayList<>();
        list.add(new QFilter("org", "in", queryParam.getFilteredChildOrg()));
        list.add(new QFilter("booktype", "=", queryParam.getBookType()));
        list.add(new QFilter("period", "in",
                new Long[]{queryParam.getPeriodIdByQueryType(), queryParam.getPeriodEndIdByQueryType()}));
        QFilter dateBegin = new QFilter("bookeddate", "<", queryParam.getDateBegin());
        QFilter dataEnd = new QFilter("bookeddate", ">", queryParam.getDateEnd());

        // The two date conditions are joined with or, so a voucher matches when booked before
        // dateBegin or after dateEnd.
        dateBegin.or(dataEnd);
        list.add(dateBegin);
        list.add(new QFilter("billstatus", "in", new String[]{"B", "C"}));
        List<QFilter> comassistFilter = this.getComassistFilter();
        // getComassistFilter builds new filters on each call, so renaming their properties under
        // "entries." affects only this voucher filter list.
        comassistFilter.forEach(fiter -> {
            if (fiter.getProperty().startsWith("comassist")) {
                fiter.__setProperty("entries." + fiter.getProperty());
            }
        });
        list.addAll(comassistFilter);
        return list.toArray(new QFilter[0]);
    }

    /**
     * 获取现金流量表内部单位的内部基础资料id
     *
     * @param orgcoll 内部单位参数
     */
    Set<Long> getIntBaseAssgrp(Set<Long> orgcoll) {
        long startTime = System.currentTimeMillis();
        DataSet customerDs = this.getIntCustomer();
        DataSet supplierDs = this.getIntSupplier();
        DataSet orgDs = this.getIntOrg(orgcoll);
        DataSet bizPartnerDs = this.getIntBizPartner();
        DataSet assistBdHG = this.getGLAssistBdIds();
        logger.info("CashFlowParallelQuery_queryInternalBaseData:{}", System.currentTimeMillis() - startTime);
        startTime = System.currentTimeMillis();
        // Each internal base-data row (id, flexfield) is matched to assist combinations with the
        // same assist type and value; only the combination id "hg" is kept.
        DataSet intcustomerHG =
                customerDs.join(assistBdHG, JoinType.INNER).on("flexfield", "asstype").on("id", "assval").select(new String[]{"hg"})
                        .finish();

        DataSet intSupplierDs = supplierDs.join(assistBdHG, JoinType.INNER).on("flexfield", "asstype").on("id", "assval")
                .select(new String[]{"hg"}).finish();
        DataSet intOrgDs =
                orgDs.join(assistBdHG, JoinType.INNER).on("flexfield", "asstype").on("id", "assval").select(new String[]{"hg"})
                        .finish();
        DataSet intBizPartnerDs =
                bizPartnerDs.join(assistBdHG, JoinType.INNER).on("flexfield", "asstype").on("id", "assval").select(new String[]{"hg"})
                        .finish();

        // A set, so a combination reached through more than one kind of base data is counted once.
        Set<Long> hgs = new HashSet<>(16);
        // 内部客户的核算组合
        for (Row row : intcustomerHG) {
            if (row != null) {
                hgs.add(row.getLong("hg"));
            }
        }
        // 内部供应商核算组合
        for (Row row : intSupplierDs) {
            if (row != null) {
                hgs.add(row.getLong("hg"));
            }
        }
        // 内部核算组织的核算组合
        for (Row row : intOrgDs) {
            if (row != null) {
                hgs.add(row.getLong("hg"));
            }
        }
        // 内部商务伙伴核算组合
        for (Row row : intBizPartnerDs) {
            if (row != null) {
                hgs.add(row.getLong("hg"));
            }
        }
        logger.info("CashFlowParallelQuery_getAssistBdHGIds:{}", System.currentTimeMillis() - startTime);
        intcustomerHG.close();
        intSupplierDs.close();
        intOrgDs.close();
        intBizPartnerDs.close();
        return hgs;
    }

    /**
     * Reads assist combinations used by cash flow rows of the filtered orgs, book type and
     * currency, within the same period window as getCashFlowBaseFilter and with a non-zero item.
     */
    DataSet getGLAssistBdIds() {
        List<Object> flexfieldList = this.getBaseFlwxfield();
        SqlBuilder sb = new SqlBuilder();
        sb.append(
                "select g.fflexfield asstype, g.fvalue assval, g.fid hg from t_gl_assist_bd g inner join t_gl_cashflow c on "
                        + "g.fid  = c.fassgrpid");
        sb.appendIn(" where g.fflexfield", flexfieldList);
        sb.appendIn(" and c.forgid", queryParam.getFilteredChildOrg().toArray(new Object[0]));
        sb.append(" and c.fbooktypeid = ?", queryParam.getBookType());
        sb.append(" and c.fcfitemid != 0");
        sb.append(" and c.fcurrencyid = ?", queryParam.getCurrency());
        Long periodId = queryParam.getPeriodIdByQueryType();
        Long periodEndId = queryParam.getPeriodEndIdByQueryType();
        // Like getCashFlowBaseFilter, the end period must be after periodId and the start period
        // no later than periodEndId.
        sb.appendIn(" and c.FENDPERIODID", PeriodUtil.getPeriodIds(">", periodId).toArray(new Object[0]));
        sb.append(" and c.FPERIODID <= ?", periodEndId);
        sb.append(" and c.FPERIODID >= ?", (periodId / GLUtil.TYPE_PERIOD_L) * GLUtil.TYPE_PERIOD_L);
        // 指定现金流项目
        if (queryParam.isShowAssist()) {
            Set<Long> cashflowItems = queryParam.getCashFlowItemIdsByAssistType();
            if (cashflowItems != null && !cashflowItems.isEmpty()) {
                sb.appendIn(" and c.fcfitemid", cashflowItems.toArray(new Object[0]));
            }
        }
        DataSet glAssistBdDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("gl"), sb);
        return glAssistBdDataSet;
    }

    /* 互变字段，和内部单位供应商的关联条件 */
    List<Object> getBaseFlwxfield() {
        List<Object> flexfield = new ArrayList<>(3);
        QFilter sourceF =
                new QFilter("valuesource", "in", new String[]{"bd_customer", "bd_supplier", "bos_org", "bd_bizpartner"});
        try (DataSet ds = QueryServiceHelper.queryDataSet("", "bd_asstacttype", "flexfield", new QFilter[]{sourceF}, null)) {
            for (Row row : ds) {
                flexfield.add(row.getString("flexfield"));
            }
        }

        return flexfield;
    }

    /**
     * 获取内部客户
     *
     * @return Row[flexfield，id]
     */
    DataSet getIntCustomer() {
        // Internal customers are enabled customers with a non-zero internal company and status C.
        QFilter uFilter = new QFilter("internal_company", "!=", 0);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter[] qFilters = {uFilter, statusFilter, enableFilter};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getIntCustomer", "bd_customer", "id", qFilters, null)) {
            QFilter valuesourceFilter = new QFilter("valuesource", "=", "bd_customer");
            DataSet bdAsstacttypeDataSet =
                    QueryServiceHelper.queryDataSet("getIntCustomer", "bd_asstacttype", "flexfield", new QFilter[]{valuesourceFilter},
                            null);
            // Cross join pairs every internal customer id with every flexfield whose value source
            // is the customer entity, giving one (id, flexfield) row per pair.
            DataSet ds =
                    dataSet.join(bdAsstacttypeDataSet, JoinType.CROSS).select(new String[]{"id"}, new String[]{"flexfield"}).finish();
            return ds;
        }

    }

    /**
     * 获取内部供应商
     *
     * @return Row[flexfield，id]
     */
    DataSet getIntSupplier() {

        // Same selection rule as getIntCustomer, applied to suppliers.
        QFilter uFilter = new QFilter("internal_company", "!=", 0);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter[] qFilters = {uFilter, statusFilter, enableFilter};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getIntCustomer", "bd_supplier", "id", qFilters, null)) {
            QFilter valuesourceFilter = new QFilter("valuesource", "=", "bd_supplier");
            DataSet bdAsstacttypeDataSet =
                    QueryServiceHelper.queryDataSet("getIntCustomer", "bd_asstacttype", "flexfield", new QFilter[]{valuesourceFilter},
                            null);
            DataSet ds =
                    dataSet.join(bdAsstacttypeDataSet, JoinType.CROSS).select(new String[]{"id"}, new String[]{"flexfield"}).finish();
            return ds;
        }
    }

    /**
     * 获取内部合作伙伴
     *
     * @return Row[flexfield，id]
     */
    DataSet getIntBizPartner() {
        // Same selection rule as getIntCustomer, applied to business partners.
        QFilter uFilter = new QFilter("internal_company", "!=", 0);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter[] qFilters = {uFilter, statusFilter, enableFilter};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getIntBizPartner", "bd_bizpartner", "id", qFilters, null)) {
            QFilter valuesourceFilter = new QFilter("valuesource", "=", "bd_bizpartner");
            DataSet bdAsstacttypeDataSet =
                    QueryServiceHelper.queryDataSet("getIntCustomer", "bd_asstacttype", "flexfield", new QFilter[]{valuesourceFilter},
                            null);
            DataSet ds =
                    dataSet.join(bdAsstacttypeDataSet, JoinType.CROSS).select(new String[]{"id"}, new String[]{"flexfield"}).finish();
            return ds;
        }
    }

    /**
     * 获取内部核算组织
     *
     * @param orgcoll 核算组织
     * @return Row[flexfield,id]
     */
    DataSet getIntOrg(Set<Long> orgcoll) {
        // Unlike the other three, orgs are limited to the given ids rather than by an
        // internal-company flag.
        QFilter idFilter = new QFilter("id", "in", orgcoll);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter[] qFilters = {statusFilter.and(enableFilter).and(idFilter)};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getIntCustomer", "bos_org", "id,name", qFilters, null)) {
            QFilter valuesourceFilter = new QFilter("valuesource", "=", "bos_org");
            DataSet bdAsstacttypeDataSet =
                    QueryServiceHelper.queryDataSet("getIntCustomer", "bd_asstacttype", "flexfield", new QFilter[]{valuesourceFilter},
                            null);
            DataSet ds =
                    dataSet.join(bdAsstacttypeDataSet, JoinType.CROSS).select(new String[]{"id"}, new String[]{"flexfield"}).finish();
            return ds;
        }
    }

    /**
     * The leaf schema is assembled from the leaf, org, cash flow and common-assist schemas; a null
     * schema from getLeafSchema or getOrgSchema lets the next one become the head.
     */
    private SumSchema getSumSchema() {
        DataSchema leafSchema = this.put(null, this.getLeafSchema());
        leafSchema = this.put(leafSchema, this.getOrgSchema());
        leafSchema = this.put(leafSchema, this.getCashFlowSchema());
        leafSchema = this.put(leafSchema, this.getComAssistSchema());
        DataSchema parentSchema = this.getCashFlowSchema();
        DataSchema totalSchema = this.getTotalSchema();
        return new SumSchema(leafSchema, parentSchema, totalSchema);
    }

    /**
     * When result is null the input becomes the result; otherwise the input is passed to setParent
     * of the result and the result is returned unchanged.
     */
    private DataSchema put(DataSchema result, DataSchema input) {
        if (result == null) {
            result = input;
        } else {
            result.setParent(input);
        }
        return result;
    }

    private DataSchema getTotalSchema() {
        // No group columns: amount and yearamount are summed over all rows into one total.
        String[] grpBy = {};
        String[] sumBy = {"amount", "yearamount"};
        return this.getDataSchema(grpBy, sumBy);
    }

    private DataSchema getCashFlowSchema() {
        String[] grpBy = {"cfitem"};
        String[] sumBy = {"amount", "yearamount"};
        return this.getDataSchema(grpBy, sumBy);
    }

    private DataSchema getComAssistSchema() {
        List<String> grpBy = new ArrayList<>(2);
        // Groups by the keys of the common assists listed in the query parameter.
        grpBy.addAll(queryParam.getComAssistValsList().stream().map(comassist -> comassist.t1).collect(Collectors.toList()));
        String[] sumBy = {"amount", "yearamount"};
        return this.getDataSchema(grpBy.toArray(new String[0]), sumBy);

    }

    DataSchema getOrgSchema() {
        // Without org display the output row meta has no "orgid", so no org-level schema is built.
        if (!queryParam.isShowOrg()) {
            return null;
        }
        String[] grpBy = {"cfitem", "orgid"};
        String[] sumBy = {"amount", "yearamount"};
        return this.getDataSchema(grpBy, sumBy);
    }

    /**
     * Default leaf grouping when assists are shown but no common assists are set.
     */
    private final static String[] grpBy = {"cfitem", "orgid", "assgrp"};

    DataSchema getLeafSchema() {
        List<String> commonAssists = queryParam.getCommonAssistKeys();
        // Returns null when there is neither a common assist nor assist display, so getSumSchema
        // starts from the org or cash flow schema.
        if (CollectionUtils.isEmpty(commonAssists) && !queryParam.isShowAssist()) {
            return null;
        }
        String[] sumBy = {"amount", "yearamount"};
        if (!CollectionUtils.isEmpty(commonAssists)) {
            // Group order is cfitem, each common assist, orgid, then assgrp only when assists are
            // shown.
            List<String> newGrpBy = new ArrayList<>();
            newGrpBy.add("cfitem");
            newGrpBy.addAll(commonAssists);
            newGrpBy.add("orgid");
            if (queryParam.isShowAssist()) {
                newGrpBy.add("assgrp");
            }
            return this.getDataSchema(newGrpBy.toArray(new String[0]), sumBy);
        }
        return this.getDataSchema(grpBy, sumBy);

    }

    DataSchema getDataSchema(String[] groupBy, String[] sumBy) {
        // Schemas resolve their group and sum columns against outPutRowMeta, so that row meta must
        // exist before any schema is built.
        return DataSchema.getDataSchema(groupBy, sumBy, this.outPutRowMeta);
    }

    /**
     * Cash flow rows of the filtered orgs, book type and currency with a positive item, in the
     * same period window as the balance filter.
     */
    private List<QFilter> getCashFlowBaseFilter() {
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("org", "in", queryParam.getFilteredChildOrg()));
        list.add(new QFilter("booktype", "=", queryParam.getBookType()));
        list.add(new QFilter("cfitem", ">", 0));
        list.add(new QFilter("currency", "=", queryParam.getCurrency()));
        Long periodId = queryParam.getPeriodIdByQueryType();
        Long periodEndId = queryParam.getPeriodEndIdByQueryType();
        list.add(new QFilter("endperiod", "in", PeriodUtil.getPeriodIds(">", periodId)));
        list.add(new QFilter("period", "<=", periodEndId));
        list.add(new QFilter("period", ">=", (periodId / GLUtil.TYPE_PERIOD_L) * GLUtil.TYPE_PERIOD_L));
        return list;
    }

    /**
     * The init table has no period columns; rows are limited by "tabdelete" equal to "0" and a
     * non-zero item instead.
     */
    private List<QFilter> getInitCashFlowFilter() {
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("org", "in", queryParam.getFilteredChildOrg()));
        list.add(new QFilter("booktype", "=", queryParam.getBookType()));
        list.add(new QFilter("cfitem", "!=", 0));
        list.add(new QFilter("currency", "=", queryParam.getCurrency()));
        list.add(new QFilter("tabdelete", "=", "0"));
        return list;
    }

    /**
     * Init rows have no "amount", "period" or "endperiod", so those are selected only for the
     * period table.
     */
    private String getCashFlowSel() {
        List<String> sels = new ArrayList<>(10);
        if (!queryParam.isQueryFromInit()) {
            sels.add("amount");
        }
        sels.add("yearamount");
        sels.add("cfitem");
        if (queryParam.isShowOrg()) {
            sels.add("org orgid");
        }
        // "assgrp" is read for assist display and for the internal-unit joins in execute.
        if (queryParam.isShowAssist() || queryParam.isUnShowInsideCf() || queryParam.isOnlyShowInsideCf()) {
            sels.add("assgrp");
        }
        if (!queryParam.isQueryFromInit()) {
            sels.add("period");
            sels.add("endperiod");
        }
        List<String> commonAssists = queryParam.getCommonAssistKeys();
        for (String comassist : commonAssists) {
            sels.add(comassist);
        }
        return sels.toString().replace("[", "").replace("]", "");
    }

    /**
     * Output layout shared by the collector and every schema: amounts, item, then optional org and
     * assist combination, then each common assist.
     */
    private RowMeta getOutPutRowMeta() {
        List<Field> fieldList = new ArrayList<>(8);
        fieldList.add(new Field("amount", DataType.BigDecimalType));
        fieldList.add(new Field("yearamount", DataType.BigDecimalType));
        fieldList.add(new Field("cfitem", DataType.LongType));
        if (queryParam.isShowOrg()) {
            fieldList.add(new Field("orgid", DataType.LongType));
        }
        if (queryParam.isShowAssist()) {
            fieldList.add(new Field("assgrp", DataType.LongType));
        }
        List<String> commonAssists = queryParam.getCommonAssistKeys();
        for (String comassist : commonAssists) {
            fieldList.add(new Field(comassist, DataType.LongType));
        }
        return new RowMeta(fieldList.toArray(new Field[0]));
    }

    /**
     * Builds an in-memory data set with one row per id; the clazz name only names the Algo
     * instance, and a null class gives an empty name.
     */
    private DataSet createDatSet(Class clazz, List<String> fields, List<DataType> dataType, Set<Long> fValList) {

        RowMeta rowMeta = RowMetaFactory.createRowMeta(fields.toArray(new String[fields.size()]), dataType.toArray(new DataType[dataType.size()]));
        Algo algo = Algo.create(Objects.isNull(clazz) ? "" : clazz.getName());
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        for (Long row : fValList) {
            builder.append(new Object[]{row});
        }
        return builder.build();

    }

    /**
     * Builds at most one filter per common assist key: explicit positive values first, otherwise
     * the data permission ids when the service returns any.
     */
    private List<QFilter> getComassistFilter() {
        List<Tuple2<String, Set<Long>>> comAssistValsList = queryParam.getComAssistValsList();
        Map<String, QFilter> map = new HashMap<>(comAssistValsList.size());
        for (Tuple2<String, Set<Long>> comAssistVals : comAssistValsList) {
            String comassist = comAssistVals.t1;
            Set<Long> values = comAssistVals.t2;
            if (CollectionUtils.isEmpty(values)) {
                continue;
            }
            List<Object> filterValues = new ArrayList<>(values.size());
            // Keeps only positive values; for {0, 5, 9} the filter is "in [5, 9]", and for {0} no
            // value filter is made, leaving room for a permission filter.
            values.forEach(e -> {
                if (e > 0) {
                    filterValues.add(e);
                }
            });
            if (!CollectionUtils.isEmpty(filterValues)) {
                map.put(comassist, new QFilter(comassist, "in", filterValues));
            }
        }
        // Permission ids are looked up for the selected orgs, or for the parent org alone when
        // none are selected.
        List<Long> orgs = CollectionUtils.isEmpty(queryParam.getOrgs())
                ? Lists.newArrayList(queryParam.getPorg()) : queryParam.getOrgs();
        queryParam.getCommonAssists().forEach(commonAssist -> ComAssistService.getDataPermIds(commonAssist, orgs,
                "id")
                .ifPresent(ids -> {
                    // 如果辅助项已有过滤条件，则不应用数据权限
                    if (!map.containsKey(commonAssist.key)) {
                        QFilter permFilter = new QFilter(commonAssist.key, "in", ids);
                        map.put(commonAssist.key, permFilter);
                    }
                }));

        logger.info("getComassistFilter filters :" + map.values());
        return Lists.newArrayList(map.values());
    }

    /**
     * Turns profit-and-loss balances into cash flow rows on each org's profit item, so they enter
     * the collector like ordinary cash flow data; returns null when no org has a profit item.
     */
    DataSet getProfitCashflow(List<Long> orgs, long period, String itemIdKey) {
        // 各组织的本年利润现金流量项目
        Map<Long, Long> orgProfits = new HashMap<>(orgs.size());
        for (long org : orgs) {
            // Finds one item flagged isprefit among the items visible to the org; orgs without one
            // are left out of orgProfits and produce no rows.
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", org);
            DynamicObject prefitDyn = QueryServiceHelper.queryOne("gl_cashflowitem", itemIdKey,
                    new QFilter[]{new QFilter("isprefit", "=", true), orgFilter});
            if (prefitDyn != null) {
                orgProfits.put(org, prefitDyn.getLong(itemIdKey));
            }
        }
        if (MapUtils.isNotEmpty(orgProfits)) {
            StringBuilder selector = new StringBuilder(
                    "org,account,beginlocal,endlocal,yeardebitlocal,yearcreditlocal");
            List<Tuple2<String, Set<Long>>> comassistList =
                    queryParam.isShowComassist() ? queryParam.getComAssistValsList() : new ArrayList<>();
            List<QFilter> comassistQfs = new ArrayList<>(comassistList.size());
            List<String> groupBys = new ArrayList<>(comassistList.size() + 1);
            groupBys.add("org");
            // Common assist columns are selected and grouped on only when assist values are shown;
            // a value filter is added when any value is non-zero.
            for (Tuple2<String, Set<Long>> tuple2 : comassistList) {
                selector.append(",").append(tuple2.t1);
                groupBys.add(tuple2.t1);
                if (tuple2.t2.stream().anyMatch(e -> e != 0)) {
                    comassistQfs.add(new QFilter(tuple2.t1, "in", tuple2.t2));
                }
            }
            QueryParam param = new QueryParam();
            // Leaf account balances of a fixed account type are requested with profit and loss
            // subtracted, all at the single given period.
            QFilter accountFilter = new QFilter("accounttype.accounttype", "=", "4");
            param.setAccountFilter(accountFilter);
            param.setOnlyLeafAcctBal(Boolean.TRUE);
            param.setSubstractPL(Boolean.TRUE);
            param.getCustomFilter().addAll(comassistQfs);
            logger.info("getProfitCashflow param: " + param.toString());
            // Orgs are grouped by the account table in force at the period, and each group's
            // balances are queried and unioned.
            Map<Long, List<Long>> accounttableIdByOrgs = this.getAccounttableIdByOrg(orgProfits.keySet(), queryParam.getBookType(),
                    period);
            DataSet balanceDs = null;
            for (Map.Entry<Long, List<Long>> entry : accounttableIdByOrgs.entrySet()) {
                DataSet dataSet = BalanceQueryExecutor.getInstance()
                        .getBalance(selector.toString(), entry.getValue().toArray(new Long[0]), queryParam.getBookType(), entry.getKey(),
                                period, period, param);
                if (balanceDs == null) {
                    balanceDs = dataSet;
                } else {
                    balanceDs = balanceDs.union(dataSet);
                }
            }
            Map<String, BigDecimal> amountMap = new HashMap<>();
            if (balanceDs != null) {
                balanceDs =
                        balanceDs.groupBy(groupBys.toArray(new String[0])).sum("beginlocal").sum("endlocal").sum("yeardebitlocal")
                                .sum("yearcreditlocal").finish();
                while (balanceDs.hasNext()) {
                    Row row = balanceDs.next();
                    logger.info("getProfitCashflow balanceDs row : " + row.toString());
                    // Key is the org followed by each assist value, separated by "_", e.g.
                    // "100_5_7"; it is split again below to rebuild the row.
                    StringBuilder key = new StringBuilder(row.getString("org"));
                    for (Tuple2<String, Set<Long>> tuple2 : comassistList) {
                        key.append("_").append(row.get(tuple2.t1));
                    }
                    amountMap.compute(key.toString(), (k, v) -> {
                        if (v == null) {
                            v = BigDecimal.ZERO;
                        }
                        // Example: year credit 50, year debit 20, closing 80, opening 60 give 30
                        // plus 20, so 50 is added to the key's total.
                        BigDecimal yearAmount = row.getBigDecimal("yearcreditlocal").subtract(row.getBigDecimal("yeardebitlocal"));
                        BigDecimal amount = row.getBigDecimal("endlocal").subtract(row.getBigDecimal("beginlocal"));
                        v = v.add(yearAmount.add(amount));
                        return v;
                    });
                }
            }
            logger.info("getProfitCashflow amountMap : " + amountMap.toString());
            List<Object[]> objs = new ArrayList<>(amountMap.size());
            amountMap.forEach((key, amount) -> {
                List<Object> fieldList = new ArrayList<>(10);
                String[] s = key.split("_");
                long org = Long.parseLong(s[0]);
                // Rows follow getRowProfitMata: amount is 0 and the computed total goes into
                // yearamount, then the org's profit item as cfitem.
                fieldList.add(0);
                fieldList.add(amount);
                fieldList.add(orgProfits.get(org));
                if (queryParam.isShowOrg()) {
                    fieldList.add(org);
                }
                if (!queryParam.isQueryFromInit()) {
                    // Period rows start at the given period and end at GLUtil.MAX_PERIOD, so they
                    // fall inside the cash flow period window.
                    fieldList.add(period);
                    fieldList.add(GLUtil.MAX_PERIOD);
                }
                for (int i = 1; i <= comassistList.size(); i++) {
                    // Positions after the org in the split key are the assist values, in
                    // comassistList order.
                    fieldList.add(s[i]);
                }
                objs.add(fieldList.toArray(new Object[0]));
            });
            DataSet profitBalance = Algo.create(this.getClass().getName()).createDataSet(objs.iterator(), this.getRowProfitMata());
            if (isUnShowInsideCf || isOnlyShowInsideCf) {
                List<String> cols = GLUtil.getDataSetCols(profitBalance);
                List<String> colsRemoveAss = new ArrayList<>(cols);
                // Without assist display the "assgrp" column is removed before the set reaches the
                // collector.
                if (!queryParam.isShowAssist()) {
                    colsRemoveAss.remove("assgrp");
                    profitBalance = profitBalance.select(colsRemoveAss.toArray(new String[0]));
                }
            }
            return profitBalance;
        }
        return null;
    }

    /**
     * Column order must match the Object arrays built in getProfitCashflow: amount, yearamount,
     * cfitem, optional orgid, optional period and endperiod, then common assists.
     */
    RowMeta getRowProfitMata() {
        List<Field> fieldList = new ArrayList<>(8);
        fieldList.add(new Field("amount", DataType.BigDecimalType));
        fieldList.add(new Field("yearamount", DataType.BigDecimalType));
        fieldList.add(new Field("cfitem", DataType.LongType));
        if (queryParam.isShowOrg()) {
            fieldList.add(new Field("orgid", DataType.LongType));
        }
        if (!queryParam.isQueryFromInit()) {
            fieldList.add(new Field("period", DataType.LongType));
            fieldList.add(new Field("endperiod", DataType.LongType));
        }
        List<String> commonAssists = queryParam.getCommonAssistKeys();
        for (String comassist : commonAssists) {
            fieldList.add(new Field(comassist, DataType.LongType));
        }
        return new RowMeta(fieldList.toArray(new Field[0]));
    }

    /**
     * Groups org ids by the account table AccountRefUtils returns for each org, book type and
     * period; e.g. orgs 7 and 9 on table T give T -> [7, 9].
     */
    Map<Long, List<Long>> getAccounttableIdByOrg(Set<Long> orgIds, Long bookTypeId, long periodId) {
        Map<Long, List<Long>> accountTableIdAndOrgs = new HashMap<>();
        for (Long orgId : orgIds) {
            accountTableIdAndOrgs.compute(AccountRefUtils.getCurPeriodAccountTableId(orgId, bookTypeId, periodId), (k, v) -> {
                if (v == null) {
                    v = new ArrayList<>(orgIds.size());
                }
                v.add(orgId);
                return v;
            });
        }
        return accountTableIdAndOrgs;
    }

    /**
     * 获取现金流量初始排除项
     */
    private Set<Long> getExcCfitemIds(long orgId, long orgViewId) {
        Set<Long> itemIds = new HashSet<>();
        Set<Long> orgParent = new HashSet<>();
        orgParent.add(orgId);
        // Excluded items are read for the org ids returned by AccSysUtil.getChildOrgId, then
        // collected by fdataid.
        Set<Long> childOrgIds = AccSysUtil.getChildOrgId("10", orgViewId, orgParent, true);
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT fdataid  FROM T_GL_CASHFLOWITEMEXC  WHERE");
        sql.appendIn(" fuseorgid", new ArrayList(childOrgIds));
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sql)) {
            for (Row row : ds) {
                itemIds.add(row.getLong("fdataid"));
            }
        }
        return itemIds;
    }

    /**
     * 判断是否是虚拟核算组织
     */
    private boolean isVirtualOrg() {
        Set<Long> orgParent = new HashSet<>();
        orgParent.add(queryParam.getPorg());
        Set<Long> childOrgId = AccSysUtil.getChildOrgId("10", queryParam.getOrgViewId(), orgParent, false);
        if (!CollectionUtils.isEmpty(childOrgId)) {
            return true;
        }
        return false;
    }

    //是否不显示内部往来
    void setUnShowInsideCf(boolean unShowInsideCf) {
        isUnShowInsideCf = unShowInsideCf;
    }

    //是否只显示内部往来
    void setOnlyShowInsideCf(boolean onlyShowInsideCf) {
        isOnlyShowInsideCf = onlyShowInsideCf;
    }

    /**
     * Replaces the parameter only; the maps and row metas built in the constructor from the old
     * parameter are kept.
     */
    void setQueryParam(CashFlowQueryParam queryParam) {
        this.queryParam = queryParam;
    }


}
