/*
 * Aggregates account-balance report rows into a tree of summary schemas and turns them into the
 * final report dataset. finish() runs every registered selector's query on separate threads, one
 * task per split filter group, and hands each row to the selector's output function together with
 * this collector; collect() maps each row onto an account node in the report query and records it
 * in the raw leaf or raw parent schema. Afterwards the raw rows are netted, filtered and pushed
 * into the leaf, parent, dimension and total schemas, merged and sorted. Unused accounts, account
 * details, a total row and currency fields are then added. All threads share the one SumSchema, so
 * selectors must be added before finish() is called.
 */
package kd.fi.gl.report.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.configuration.ReportConfiguration;
import kd.fi.gl.dataset.GroupKey;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.accbalance.AccBalEmptyRowCollUtil;
import kd.fi.gl.report.accbalance.AccBalReportQuery;
import kd.fi.gl.util.GLUtil;

/**
 * Holds per-query state copied from the report query in the constructor; subclasses share the row
 * layout described by its OutPutIndex.
 */
public abstract class AbstractCollector implements ICollector {
    private static final Log logger = LogFactory.getLog(AbstractCollector.class);
    private static final int PARALLELISM = 4;
    /**
     * Worker tasks in finish() record error text here keyed by thread name, so one failing task
     * does not stop the others; finish() raises an error after all tasks end if any entry exists.
     */
    private Map<String, String> errorMap = new HashMap<>();
    private IReportQuery reportQuery;
    private SumSchema sumSchema;
    private QueryParamRpt qpRpt;
    private OutPutIndex fieldIndex;
    /**
     * Position of the account column in every row array; collect() overwrites this slot with an
     * account node id before the row is summed.
     */
    private int accountIndex;
    /**
     * Data sources queried by finish(), kept in the order they were added.
     */
    private List<ISelector> selectors;
    /** 汇总数据达到该行数时，先缓存为数据集再清空 */
    int MAX_SIZE = BillParamUtil.getIntegerValue("83bfebc8000017ac",
            "fi.gl.report.dataschema.batchlimit", 1024 * 256);
    /**
     * Reads the sum schema, query parameters and column indexes from the report query once, so
     * every row is handled with the same layout.
     */
    public AbstractCollector(IReportQuery reportQuery) {
        this.reportQuery = reportQuery;
        this.sumSchema = reportQuery.getSumSchema();
        this.qpRpt = reportQuery.getQueryParam();
        this.fieldIndex = reportQuery.getOutPutIndex();
        this.accountIndex = fieldIndex.getAccountIndex();
        this.selectors = new ArrayList<>();
    }

    public void addSelector(ISelector selector) {
        this.selectors.add(selector);
    }

    /**
     * 处理一行数据
     */
    public void collect(Object[] data) {
        // Rows with no positive count, no non-zero year amount and no non-zero begin or end
        // balance are dropped before any account lookup; when hide-unused is set, isDifYearAndZero
        // returns false and nothing is dropped here.
        if(isDifYearAndZero(data))return;

        // A hit in the master id map means the row's account belongs to the current account tree.
        TreeNode account = reportQuery.getMasterIdMap().get(data[accountIndex]);
        if (account != null) {
            //正常情况下，rawLeafData都是科目表中的科目
            data[accountIndex] = reportQuery.getMasterIdMap().get(data[accountIndex]).getId();
            outPutRawData(data);
        } else {
            //有可能是上级公司科目，需取上级公司的科目节点
            account = reportQuery.getAllMasterIdMap().get(data[accountIndex]);
            int i = 0;
            // The climb stops at the first node whose number has an entry in the number map, or
            // when the parent becomes null.
            while (account != null&&
                    reportQuery.getAccNumIdMap().get(account.getPropValue("number")) == null
                    ) {
                account = reportQuery.getAllMasterIdMap().get(account.getId()).getParent();

                // The climb is capped at 15 steps; a row whose account finds no matching number
                // within 15 ancestors is logged and discarded rather than looping on.
                if (++i >= 15) {
                    logger.info("foreach 15 time still not found, force quit");
                    return;
                }
            }
            // A null node means the climb passed the root without a match, so the row is dropped.
            if (account == null) {
                logger.info("masterid " + data[accountIndex] + "not found!");
                return;
            }
            // When the found node's id is unknown to the id map, it is swapped for the current
            // tree's node with the same number, so the id written into the row can be looked up
            // later.
            if (reportQuery.getIdMap().get(account.getId()) == null) {
                account = reportQuery.getAccNumIdMap().get(account.getPropValue("number"));
            }
            data[accountIndex] = account.getId();
            // The isleaf property is unboxed here, so it must be present as a Boolean.
            boolean isLeaf = (boolean) account.getPropValue("isleaf");
            // Rows that land on a non-detail account lose their assistant-item value when that
            // column exists in the layout.
            if (!isLeaf && fieldIndex.getAssgrpIndex() != -1) {
                //非明细科目时清空辅助项
                data[fieldIndex.getAssgrpIndex()] = null;
            }
            // Detail accounts go through the level check in outPutRawData; non-detail accounts
            // enter outPutParentRawData with the account itself, whose own level is checked first.
            if (isLeaf) {
                outPutRawData(data);
            } else {
                outPutParentRawData(data, account);
            }
        }
    }


    /**
     * 数据汇总完成后，输出最终的结果集
     */
    @SuppressWarnings("unchecked")
    public DataSet finish() {
        // Pairs each selector with the groups its filters were split into.
        List<Tuple2<ISelector, List<QFilter[]>>> selToQFilterList = new ArrayList<>(8);
        int cnt = 0;
        // Largest number of values per split filter group; the parameter defaults to 5.
        int splitSize = BillParamUtil
                .getIntegerValue("83bfebc8000017ac",
                        "fi.gl.report.accbalance.org.splitsize", 5);
        //先分割传入的过滤条件
        for(ISelector selector : selectors){
            QFilter[] qFilters = selector.getQFilters();
            // Splits the selector's filters on its split field into groups of at most splitSize
            // values; cnt totals the groups so the latch below expects exactly one countdown per
            // task.
            List<QFilter[]> splitQFilters = RptUtil.splitQFilterByFixedSize(qFilters, selector.getSplitField(), splitSize);
            cnt += splitQFilters.size();
            selToQFilterList.add(new Tuple2<>(selector, splitQFilters));
        }
        // Tasks append cache ids concurrently, hence the synchronized list.
        List<String> cacheIds = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch cdl= new CountDownLatch(cnt);
        for(Tuple2<ISelector, List<QFilter[]>> tuple :selToQFilterList){
            List<QFilter[]> splitQFilters = tuple.t2;
            for(QFilter[] splitQFilter : splitQFilters){//分割后的QFilter可能是多个

                    // Each filter group is queried in its own task, and the calling thread waits
                    // on the latch until all of them finish.
                    ThreadService.execute(()->{
                        try {
                            ISelector selector = tuple.t1;
                            OutPutFunction opFunction = selector.getOutPutFunction();

                            DataSet dataSet = selector.getDataSet(splitQFilter);
                            // try-with-resources closes the dataset even when row output throws.
                            try (DataSet ds = dataSet) {
                                for (Row row : ds) {
                                    // For any entity other than gl_rpt_accbalance_qing, rows are
                                    // output without a lock and the schemas are never flushed
                                    // mid-query.
                                    if (!"gl_rpt_accbalance_qing".equals(qpRpt.getEntityId())) {
                                        opFunction.output(row, this);
                                        continue;
                                    }

                                    // For gl_rpt_accbalance_qing, output holds the sumSchema lock,
                                    // and once any of the five schemas reaches MAX_SIZE entries
                                    // (default 1024*256 = 262144), the current data is summed
                                    // through getData(), built and cached as a dataset, and every
                                    // schema map is cleared. Example: the 262144th distinct key in
                                    // the raw leaf schema triggers a flush.
                                    synchronized(sumSchema){
                                        opFunction.output(row, this);
                                        //数据量达到上限时先缓存为数据集，再清空汇总数据
                                        if (sumSchema.getLeafDataSchema().getData().size() >= MAX_SIZE
                                                || sumSchema.getParentDataSchema().getData().size() >= MAX_SIZE
                                                || sumSchema.getRawLeafDataSchema().getData().size() >= MAX_SIZE
                                                || sumSchema.getRawParentDataSchema().getData().size() >= MAX_SIZE
                                                || sumSchema.getTotalDataSchema().getData().size() >= MAX_SIZE) {
                                            String cacheId = cacheDs(getData()).cache(CacheHint.getDefault()).getCacheId();
                                            cacheIds.add(cacheId);
                                            sumSchema.getLeafDataSchema().getData().clear();
                                            sumSchema.getParentDataSchema().getData().clear();
                                            sumSchema.getRawLeafDataSchema().getData().clear();
                                            sumSchema.getRawParentDataSchema().getData().clear();
                                            sumSchema.getTotalDataSchema().getData().clear();
                                        }
                                    }
                                }
                            }} catch (Exception e) {
                            String error =  GLUtil.printError(e);
                            logger.error("AbstractCollector calculate error："+error, e);
                            errorMap.put(Thread.currentThread().getName()+"",error);
                        }finally {
                            // Counting down in finally lets await() return even when a task fails.
                            cdl.countDown();
                        }
                    },TaskType.GL_ACCOUNT_BALANCE_QUERY_DATA);

            }

        }
        try {
            // Blocks until every split filter group has been processed.
            cdl.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping the exception.
            Thread.currentThread().interrupt();
            throw new BOSException(e);
        }

        // Only one stored error message is shown; HashMap value order is unspecified, so which one
        // is not fixed.
        if(errorMap.size() > 0) {
            String errorInfo = errorMap.values().iterator().next();
            throw new KDBizException(String.format(ResManager.loadKDString("查询报表错误：%s", "AbstractCollector_0", "fi-gl-report", new Object[0]), errorInfo));
        }


        // Reloads every flushed chunk from the cache and unions them in the order their ids were
        // added.
        DataSet build = null;
        int i = 0;
        // Iterating a synchronizedList requires holding its lock.
        synchronized(cacheIds){
            for (String cacheId : cacheIds) {
                if (i == 0) {
                    build = Algo.getCacheDataSet(cacheId)
                            .toDataSet(Algo.create("cache"), true);
                } else {
                    build = build.union(Algo.getCacheDataSet(cacheId)
                            .toDataSet(Algo.create("cache"), true));
                }
                i++;
            }
        }
        // Data still in memory after the last flush, or all of it when nothing was flushed, is
        // summed and appended to the cached chunks.
        List<Object[]> data = getData();
        DataSet ds = cacheDs(data);

        if(build != null) {
            build = build.union(ds);
        } else {
            build = ds;
        }
        // execute() adds unused accounts, account details, the total row and currency fields.
        return execute(build);
    }

    /**
     * 将结果数据列表构建为数据集
     */
    private DataSet cacheDs(List<Object[]> data) {
        // Rows are appended as they are, so each array must follow the field order of the report
        // row meta.
        DataSetBuilder builder = Algo.create(this.getClass().getName()).createDataSetBuilder(reportQuery.getRowMeta());
        data.forEach(e->builder.append(e));
        return builder.build();
    }

    /**
     * Must run sumUpData() first, because only that moves raw rows into the leaf and parent
     * schemas that are read next.
     */
    private List<Object[]> getData() {
        this.sumUpData();
        // With this setting on, the report query is cast, so it must be an AccBalReportQuery.
        if (ReportConfiguration.ACCBAL_SHOW_ALL_ASS_AND_QTY.getBoolean()) {
            AccBalEmptyRowCollUtil.clearEmptyLeafRow(sumSchema.getLeafDataSchema(), (AccBalReportQuery) this.reportQuery);
            AccBalEmptyRowCollUtil.clearEmptyLeafRow(sumSchema.getParentDataSchema(), (AccBalReportQuery) this.reportQuery);
        }
        // Leaf and parent hierarchies are merged into one map; a key present in several schemas is
        // summed by the schema's own sum.
        Map<GroupKey, Object[]> allData = new HashMap<>();
        this.putAll(allData, this.sumSchema.getLeafDataSchema());
        this.putAll(allData, this.sumSchema.getParentDataSchema());
        Iterator<Map.Entry<GroupKey, Object[]>> entryIter = allData.entrySet().iterator();

        // Netting is repeated after summing, because adding netted rows can leave both sides
        // non-zero. Example: debit 100/credit 0 plus debit 0/credit 30 gives 100/30, which becomes
        // 70/0.
        while (entryIter.hasNext()) {
            Map.Entry<GroupKey, Object[]> entry = entryIter.next();
            this.mergeBalanceAmount(entry.getValue());
        }

        // Rows are ordered by the first id in their group key.
        List<Object[]> sort = this.sort(allData);
        return sort;
    }

    /**
     * 汇总完的数据需要set各个维度的id和name
     */
    private DataSet execute(DataSet subTotal) {
        //显示全部科目
        subTotal = getAllAccount(subTotal);
        // Detail rows are joined with account number, name, direction, level and leaf flag.
        subTotal = addAccountInfo(subTotal, false);
        // The total dataset comes from the total schema's accumulated values.
        DataSet total = Algo.create(this.getClass().getName()).createDataSet(sumSchema.getTotalDataSchema().getData().values().iterator(),reportQuery.getRowMeta());
        // When no total was accumulated (for example with only-detail-data, which skips totals)
        // but detail rows exist, an all-null row is used so a total line still appears;
        // gl_rpt_accbalance_qing is excluded.
        if(sumSchema.getTotalDataSchema().getData().isEmpty() && !subTotal.isEmpty() && !"gl_rpt_accbalance_qing".equals(qpRpt.getEntityId())){
            List<Object[]> totalList = new ArrayList<>();
            totalList.add(new Object[reportQuery.getRowMeta().getFieldCount()]);
            total = Algo.create(this.getClass().getName()).createDataSet(totalList.iterator(),reportQuery.getRowMeta());
        }
        // The total row receives the localized total name and null account details, and is unioned
        // after the detail rows.
        DataSet result = subTotal.union(addAccountInfo(total, true));
        return addCurLocal(result);
    }

    /**
     * 显示未使用的科目
     */
    private DataSet getAllAccount(DataSet result) {
        //根据科目表获取所有科目
        if (qpRpt.isNoZeroAmount() ||
                qpRpt.isNoZeroBalance() ||
                qpRpt.isNoZeroYearBal() ||
                qpRpt.isShowLeafAccount() ||
                qpRpt.isHideUnused()){
            // Any of these flags means zero or unused accounts must stay hidden, so no extra
            // accounts are added.
            return result;
        }
        long porg = qpRpt.getPorg();
        // Base data visibility filter for the report's organization; when it is null, the result
        // is returned without added accounts.
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", porg);
        QFilter accFilter = new QFilter("accounttable", "=", qpRpt.getAccountTable());
        if(qpRpt.isShowLeafAccount()){//显示明细科目
            accFilter.and(new QFilter("isleaf", "=", true));
        }else{//是否只显示前几级科目
            // Only accounts down to the requested level are listed.
            accFilter.and(new QFilter("level", "<=", qpRpt.getAccountLevel()));
        }
        //加入选中的科目筛选
        if(qpRpt.getAccountList()!=null){
            // When specific accounts were chosen, only ids in the id map are added.
            accFilter.and(new QFilter("id", "in", reportQuery.getIdMap().keySet()));
        }
        // Accounts are kept only if their validity range covers the end date of the end period.
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(qpRpt.getEndPeriod(),"bd_period");
        QFilter startDate = new QFilter("startdate","<=",period.getDate("enddate"));
        QFilter endDate = new QFilter("enddate",">=",period.getDate("enddate"));
        if(orgFilter != null){

            DataSet accountSet = QueryServiceHelper.queryDataSet(getClass().getName() + "." + "account",
                    "bd_accountview",
                    "id accmid",
                    new QFilter[]{//查询对应的科目表和组织的已设置的科目
                            orgFilter,//过滤当前组织
                            accFilter,//过滤科目表
                            startDate,endDate
                    },
                    null);

            // The full join keeps every result row and adds a row for each listed account without
            // data, carrying its id as accmid.
            DataSet finish = result.fullJoin(accountSet).on("account", "accmid").select(reportQuery.getRowMeta().getFieldNames(), new String[]{"accmid"}).finish();
            List<String> sel = new ArrayList<String>();
            for(String fieldName : reportQuery.getRowMeta().getFieldNames()) {
                if ("account".equalsIgnoreCase(fieldName)) {
                    // Rows created by the join have a null account, so accmid fills that column.
                    sel.add("case account when null then accmid else account end as account");
                } else {
                    sel.add(fieldName);
                }
            }
            result = finish.select(sel.toArray(new String[0]));

            if(this.qpRpt.isShowPeriod()){
                QFilter type = new QFilter("periodtype", "=", this.qpRpt.getPeriodType());
                QFilter start = new QFilter("id", "<=", this.qpRpt.getEndPeriod());
                QFilter end = new QFilter("id", ">=", this.qpRpt.getStartPeriod());
                DataSet periodSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period", "id",
                        new QFilter[]{type, start, end}, (String)null);
                DataSet filter = result.join(accountSet,JoinType.RIGHT).on("account", "accmid").select(reportQuery.getRowMeta().getFieldNames(), new String[]{"accmid"}).finish().filter("account is null");
                // Each account row without data is repeated once for every period id in the
                // selected range.
                DataSet finish1 = filter.join(periodSet, JoinType.CROSS).select(filter.getRowMeta()
                        .getFieldNames(), new String[]{"id"}).finish();
                List<String> sel2 = new ArrayList<String>();
                for(String fieldName : reportQuery.getRowMeta().getFieldNames()) {
                    if ("account".equalsIgnoreCase(fieldName)) {
                        sel2.add("case account when null then accmid else account end as account");
                    } else if ("period".equalsIgnoreCase(fieldName)) {
                        sel2.add("case period when null then id else account end as period");
                    }else if ("id".equalsIgnoreCase(fieldName)) {
                        // do nothing
                    } else {
                        sel2.add(fieldName);
                    }
                }
                DataSet select = finish1.select(sel2.toArray(new String[0]));
                result = result.union(select);
            }
        }
        return result;

    }

    /**
     * 增加原币，本位币，报告币的展示
     */
    private DataSet addCurLocal(DataSet finish) {
        // Adds currency columns keyed on the org column.
        finish = qpRpt.addCurLocal("org", finish);
        if(qpRpt.isShowRpt()){
            // The report currency id is added as a constant column.
            finish = finish.addField(qpRpt.getCurRpt()+"","currencyrptid");
        }
        return finish;
    }

    /**
     * 输出原始数据。科目层级不符合查询条件时，改为输出到第一个符合层级的上级科目
     */
    private void outPutRawData(Object[] value) {
        //如果是仅显示明细科目的层级，直接输出数据，不判断科目层级
        if(qpRpt.isShowLeafAccount() || filterAccountLevel(value)){
            // When the raw leaf schema returns a non-null array, nothing more is output for this
            // row; only a null return passes it on to the dimension, parent and total schemas.
            Object[] val = sumSchema.getRawLeafDataSchema().outPutData(value);
            if (val != null) return;
            outPutDimData(sumSchema.getLeafDataSchema().getParent(),value);
            outPutParentData(value);
            outPutTotalData(value);
        } else {//取到当前科目的第一个符合科目层级入参的科目
            // An account deeper than the requested level is redirected to its parent chain; an id
            // missing from the id map throws.
            TreeNode node = reportQuery.getIdMap().get(value[accountIndex]);
            if(node==null){
                throw new KDBizException("account masterid not exist："+value[accountIndex]);
            }
            outPutParentRawData(value,node.getParent());
        }
    }
    /**
     * 输出上级科目的原始数据：向上查找第一个层级小于等于查询层级的科目，将数据的科目更新为该科目后输出
     * @param value
     * @param parentNode
     */
    private void outPutParentRawData(Object[] value, TreeNode parentNode) {
        // Passing the root without finding a node at the requested level drops the row.
        if(parentNode==null){
            return;
        }
        // Example: query level 2, row on a level-4 account; the level-3 parent fails, so a copy
        // keyed to it recurses, then the level-2 parent passes and the row is recorded under the
        // level-2 id.
        if ((int)parentNode.getPropValue("level") <= qpRpt.getAccountLevel()) {
            Object[] parentValue = getParentValue(value, parentNode);
            Object[] val = sumSchema.getRawParentDataSchema().outPutData(parentValue);
            // As in outPutRawData, a non-null return ends the output for this row.
            if (val != null) return;
            outPutDimData(sumSchema.getParentDataSchema().getParent(),parentValue);
            outPutParentData(parentValue);
            outPutTotalData(parentValue);
        } else {//取到当前科目的第一个符合科目层级入参的科目
            outPutParentRawData(getParentValue(value, parentNode), parentNode.getParent());
        }
    }

    /**
     * Clones the row so the caller's array keeps its own account id; the copy is shallow.
     */
    private Object[] getParentValue(Object[] value, TreeNode parentNode) {
        Object[] parentValue = value.clone();
        parentValue[accountIndex] = parentNode.getId();
        return parentValue;
    }

    /**
     * 输出明细数据
     */
    private void outPutData(Object[] value) {
        // Sends a summed raw leaf row to the leaf, parent and total schemas; called from
        // sumUpData().
        outPutLeafData(value);
        outPutParentData(value);
        outPutTotalData(value);
    }
    /**
     * 去汇总维度数据
     */
    private void outPutDimData(DataSchema schema, Object[] value) {
        // Outputs the same row to each schema up the dimension chain, stopping at a null schema or
        // when only detail data is shown.
        if(schema==null)return;
        if(qpRpt.isOnlyShowDetailData()){//仅显示明细数据则不再计算上级维度的数据
            return;
        }
        schema.outPutData(value);

        outPutDimData(schema.getParent(),value);
    }

    private void outPutLeafData(Object[] value) {
        // Only accounts within the requested level, or every account when showing detail accounts,
        // reach the leaf schema, gated by filterAssistAndQty.
        if(qpRpt.isShowLeafAccount() || filterAccountLevel(value)){
            sumSchema.getLeafDataSchema().outPutData(value,x->filterAssistAndQty(value),
                    true);
            outPutDimData(sumSchema.getLeafDataSchema().getParent(),value);
        }
    }

    /**
     * When only detail accounts are shown, ancestors are not accumulated.
     */
    private void outPutParentData(Object[] value) {
        if(!qpRpt.isShowLeafAccount()){
            //非明细数据
            outPutParentDataHelper(value, reportQuery.getIdMap().get(value[accountIndex]).getParent());
        }
    }

    private void outPutTotalData(Object[] value) {
        if(qpRpt.isOnlyShowDetailData()){//仅显示明细数据时，不累计总计行的数据
            return;
        }
        // A null total schema means no total is kept.
        DataSchema totalDataSchema = sumSchema.getTotalDataSchema();
        if(totalDataSchema!=null){
            totalDataSchema.outPutData(value);
        }
    }
    //递归输出parent
    private void outPutParentDataHelper(Object[] value, TreeNode parentNode) {
        // Every ancestor up to the root is visited; ancestors deeper than the requested level are
        // skipped while the walk continues. Example: level 2 and a level-3 leaf, so both the
        // level-2 parent and the level-1 grandparent get a copy.
        if(parentNode==null){
            return;
        }
        if(filterAccountLevel(parentNode)){
            Object[] parentValue = getParentValue(value, parentNode);
            DataSchema parentDataSchema = sumSchema.getParentDataSchema();
            // The quantity check uses the original row's account, not the ancestor's.
            parentDataSchema.outPutData(parentValue,x->filterQty(value),!qpRpt.isShowQty());
            //非明细数据：仅输出上级层的
            outPutDimData(parentDataSchema.getParent(), parentValue);
        }
        outPutParentDataHelper(value,parentNode.getParent());
    }
	/**
	 * 科目按输入的层级显示
	 *
	 * @return true 显示 false 过滤不显示的科目
	 */
    private boolean filterAccountLevel(Object[] value) {
        // An account missing from the id map is logged and throws, and does not count as filtered
        // out.
        TreeNode node = reportQuery.getIdMap().get(value[accountIndex]);
        if(node==null){
            logger.error("account masterid not exist: "+value[accountIndex]);
            throw new KDBizException("account masterid not exist: "+value[accountIndex]);
        }
        // The level property is unboxed, so it must be an Integer.
        return (int)node.getPropValue("level")<=qpRpt.getAccountLevel();
    }
    private boolean filterAccountLevel(TreeNode node) {
        return (int)node.getPropValue("level")<=qpRpt.getAccountLevel();
    }
    private void putAll(Map<GroupKey, Object[]> data, DataSchema dataSchema) {
        // Walks the schema and all its parents, summing entries whose keys collide.
        if(dataSchema!=null){
            Map<GroupKey, Object[]> schemaData = dataSchema.getData();
            for(Map.Entry<GroupKey, Object[]> groupKeyEntry : schemaData.entrySet()){
                data.compute(groupKeyEntry.getKey(),(k,v)->{
                    if(v==null){
                        return groupKeyEntry.getValue();
                    }else{
                        return dataSchema.sum(v,groupKeyEntry.getValue());
                    }
                });
            }
            putAll(data,dataSchema.getParent());
        }
    }

    /**
     * 排序
     */
    private List<Object[]> sort(Map<GroupKey, Object[]> data) {
        // Ascending order by the first group key id, read as an int.
        return data.entrySet().stream()
                .sorted((e1, e2) ->{
                    Object[] k1 = e1.getKey().getIds(), k2 = e2.getKey().getIds();
                    return (int)k1[0] - (int)k2[0];
                })
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
    }

    /**
     * 原始数据汇总：借贷方等要作合并，不能直接舍弃原始数据
     */
    private void sumUpData() {
        // Drains the raw schemas: each row is netted, filtered and output, then removed through
        // the iterator, so a later call after a flush does not count it again.
        logger.info("sumUpData_Size:{}", sumSchema.getRawLeafDataSchema().getData().size());
        Iterator<Map.Entry<GroupKey, Object[]>> leafIter = sumSchema.getRawLeafDataSchema().getData().entrySet().iterator();
        while(leafIter.hasNext()){
            Object[] value = leafIter.next().getValue();
            mergeBalanceAmount(value);
            if(filterRawData(value)){
                this.outPutData(value);
            }
            leafIter.remove();
        }
        Iterator<Map.Entry<GroupKey, Object[]>> parentIter = sumSchema.getRawParentDataSchema().getData().entrySet().iterator();
        while(parentIter.hasNext()){
            Object[] value = parentIter.next().getValue();
            mergeBalanceAmount(value);
            if(filterRawData(value)){
                // Raw parent rows start at their own account node, so that node and its ancestors
                // within the level all receive the row.
                outPutParentDataHelper(value, reportQuery.getIdMap().get(value[accountIndex]));
                this.outPutTotalData(value);
            }
            parentIter.remove();
        }
    }

    /**
     * 过滤掉不展示的汇总行
     */
    private boolean filterRawData(Object[] value) {
        // Active flags are OR-ed; with none active the row is kept, and a row with no activity at
        // all is always rejected. Example: keep-non-zero-balance on, count 0, end balance 5:
        // result true and isDifYearAndZero false, so the row is kept.
        boolean result = false;
        boolean noFilter = true;
        if(qpRpt.isNoZeroAmount()){//保留有发生笔数的行
            result = filterAmount(value);
            noFilter = false;
        }
        if(qpRpt.isNoZeroBalance()){//保留期末余额不为0的行
            result = result || filterBalance(value);
            noFilter = false;
        }
        if(qpRpt.isNoZeroYearBal()){//保留本年累计不为0的行
            result = result || filterYearBal(value);
            noFilter = false;
        }
        if(isDifYearAndZero(value)){//无发生、无累计、无余额的行不展示
            result = false;
            noFilter = false;
        }
        return result || noFilter;
    }
    /**
     * True only when there is no positive count, no non-zero year amount and no non-zero begin or
     * end balance; always false when hide-unused is set.
     */
    private boolean isDifYearAndZero(Object[] value){
        if(qpRpt.isHideUnused()){
            return false;
        }
        boolean hasCount = filterAmount(value);
        boolean hasYearBal = filterYearBal(value);
        boolean hasBal = filterBeginEndBalance(value);

        return !(hasCount || hasYearBal || hasBal);
    }
    /**
     * 查询科目的编码、名称、方向、层级、是否明细
     */
    private DataSet getSelAllAcctSet() {
        boolean isShowAccountFullName = qpRpt.isShowAccountFullName();
        // The full name is aliased to name when requested, so later joins always read a column
        // called name.
        String selectFields = String.format("id,number,%s name,dc,level,isleaf",isShowAccountFullName ? "fullname" : "name");
        QFilter filter;
        // With no id map, every account in the account table is queried.
        if(reportQuery.getIdMap() == null){
            filter = new QFilter("accounttable", "=",qpRpt.getAccountTable());
        }else{
            filter = new QFilter("id", "in",reportQuery.getIdMap().keySet());
        }
        DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName() + ".account",
                "bd_accountview",
                selectFields,
                new QFilter[]{filter},
                null);

        selectFields = "id,number,name,dc,level,isleaf";
        // Re-selecting fixes the column order and names expected by addAccountInfo.
        ds = ds.select(selectFields);
        return ds;
    }

    /**
     * @return boolean
     * @description 是否查询辅助核算或者数量
     *
     */

    private boolean filterAssistAndQty(Object[] value) {
        // Several settings keep every row; otherwise the row is kept only if the account's leaf
        // flags match the requested assistant and quantity display.
        if(qpRpt.isOnlyShowDetailData()){
            return true;
        }
        if (qpRpt.isShowComassist()){
            return true;
        }
        if (ReportConfiguration.ACCBAL_SHOW_ALL_ASS_AND_QTY.getBoolean()) {
            return true;
        }
        // 不显示辅助核算和数量时都不过滤
        if (!qpRpt.isShowAssist() && !qpRpt.isShowQty()){
            return true;
        }
        // The id map must contain the row's account here; these flags are unboxed.
        TreeNode node = reportQuery.getIdMap().get(value[accountIndex]);
        if(qpRpt.isShowAssist() && qpRpt.isShowQty() ){
            return (boolean)node.getPropValue("isLeafHasAssist") || (boolean)node.getPropValue("isLeafHasQty");
        }else if(qpRpt.isShowAssist() ){
            return (boolean)node.getPropValue("isLeafHasAssist");
        }else {
           return (boolean)node.getPropValue("isLeafHasQty");
        }
    }

    /**
     * @return boolean
     * @description 是否查询数量
     *
     */
    private Boolean filterQty(Object[] value) {
        // When quantities are shown, only accounts whose leaf has quantities pass; in every other
        // case the row passes.
        if(qpRpt.isOnlyShowDetailData()){
            return true;
        }
        if(ReportConfiguration.ACCBAL_SHOW_ALL_ASS_AND_QTY.getBoolean()){
            return true;
        }
        // 显示数量时过滤不核算数量的数据
        if (qpRpt.isShowQty()){
            TreeNode node = reportQuery.getIdMap().get(value[accountIndex]);
            return (boolean)node.getPropValue("isLeafHasQty");
        }
        return true;
    }

    private DataSet addAccountInfo(DataSet ds, boolean isTotal) {
        DataSet finish;
        if(isTotal){
            // The total row gets a quoted literal name and null number, direction, level and leaf
            // flag.
            finish = ds.addNullField("number").addField("'" + getTotalName() + "'","name").addNullField(new String[]{"dc", "level", "isleaf"});
        }else{
            DataSet selAllAcctSet = getSelAllAcctSet();
            // The left join keeps rows whose account has no match, with null details.
            finish = ds.join(selAllAcctSet, JoinType.LEFT).on("account", "id").select(GLUtil.getDataSetCols(ds).toArray(new String[0]), new String[]{"number", "name", "dc", "level", "isleaf"}).finish();
        }
        //排序
        List<String> orderList = new ArrayList<>();
        // Sorted by account number first, then by each dimension that is shown.
        orderList.add("number");
        if(qpRpt.isShowCurrency()) orderList.add("currency");
        if(qpRpt.isShowOrg() || qpRpt.isShowOrgTree()) orderList.add("org");
        if(qpRpt.isShowAssist()) orderList.add("assgrp");
        if(qpRpt.isShowQty()) orderList.add("measureunit");
        finish = finish.orderBy(orderList.toArray(new String[0]));
        return finish;
    }


    private static String getTotalName(){
        return ResManager.loadKDString("合计","AbstractCollector_1","fi-gl-report",new Object[0]);
    }
    /**
     * Null values are skipped; any non-zero year amount makes the row count as active.
     */
    private boolean filterYearBal(Object[] val) {
        for(Integer endIndex: this.fieldIndex.getYearIndexes()){
            Object o= val[endIndex];
            if(o==null)continue;
            if(((BigDecimal) o).compareTo(BigDecimal.ZERO)!=0 ){
                return true;
            }
        }
        return false;
    }

    private boolean filterBalance(Object[] val) {
        // Only end-balance columns are checked.
        for(Integer endIndex: this.fieldIndex.getEndIndexes()){
            Object o= val[endIndex];
            if(o==null)continue;
            if(((BigDecimal) o).compareTo(BigDecimal.ZERO)!=0 ){
                return true;
            }
        }
        return false;
    }

    private boolean filterBeginEndBalance(Object[] val) {
        // Begin and end columns are checked together; either non-zero counts.
        List<Integer> beginEndIndexes = new ArrayList<>(4);
        beginEndIndexes.addAll(fieldIndex.getBeginIndexes());
        beginEndIndexes.addAll(fieldIndex.getEndIndexes());

        for(Integer endIndex: beginEndIndexes){
            Object o= val[endIndex];
            if(o==null)continue;
            if(((BigDecimal) o).compareTo(BigDecimal.ZERO)!=0 ){
                return true;
            }
        }
        return false;
    }

    /**
     * Count columns are unboxed as int; only a positive count counts.
     */
    private boolean filterAmount(Object[] val) {
        for(Integer countIndex: this.fieldIndex.getCountIndexes()){
            Object o= val[countIndex];
            if (o == null) continue;
            if ((int) o > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The debit and credit balance index lists are paired by position, so the credit list must be
     * at least as long as the debit list.
     */
    private void mergeBalanceAmount(Object[] value) {
        // By-direction mode nets into the account's own side: direction "1" uses debit, anything
        // else credit. Example: direction "1", debit 100, credit 30 gives 70/0, and the debit may
        // turn negative.
        if (qpRpt.isShowDataByDC()) {
            TreeNode node = reportQuery.getIdMap().get(value[accountIndex]);
            String dc = (String) node.getPropValue("dc");
            String accDc = dc != null ? dc : (String) node.getPropValue("dc");

            for (int i = 0; i < fieldIndex.getDebitBalanceIndexes().size(); i++) {
                Integer debitIndex = fieldIndex.getDebitBalanceIndexes().get(i);
                Integer creditIndex = fieldIndex.getCreditBalanceIndexes().get(i);

                if ("1".equals(accDc)) {
                    value[debitIndex] = RptUtil.subtract(value[debitIndex], value[creditIndex]);
                    value[creditIndex] = BigDecimal.ZERO;
                } else {
                    value[creditIndex] = RptUtil.subtract(value[creditIndex], value[debitIndex]);
                    value[debitIndex] = BigDecimal.ZERO;
                }
            }
        } else {
            // Otherwise the sign picks the side. Example: debit 30, credit 100 gives -70, stored
            // as debit 0, credit 70.
            for (int i = 0; i < fieldIndex.getDebitBalanceIndexes().size(); i++) {
                Integer debitIndex = fieldIndex.getDebitBalanceIndexes().get(i);
                Integer creditIndex = fieldIndex.getCreditBalanceIndexes().get(i);
                Object val = RptUtil.subtract(value[debitIndex], value[creditIndex]);
                // A null difference leaves both columns unchanged.
                if (val != null) {
                    BigDecimal valB = (BigDecimal) val;
                    if (valB.compareTo(BigDecimal.ZERO) >= 0) {
                        value[debitIndex] = valB;
                        value[creditIndex] = BigDecimal.ZERO;
                    } else {
                        value[debitIndex] = BigDecimal.ZERO;
                        value[creditIndex] = valB.negate();
                    }
                }
            }
        }
    }
}
