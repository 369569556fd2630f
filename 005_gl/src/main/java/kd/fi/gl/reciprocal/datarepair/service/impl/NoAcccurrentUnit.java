/*
 * Finds voucher entries on accounts whose reciprocal initialization has ended but which have no
 * matching row in t_gl_acccurrent, shows them as a report and repairs them by rebuilding
 * reciprocal records. queryCheckDataSet builds the result through getResultDt for one org and book
 * type, or for every enabled business-unit book. It caches a copy and stores the cache id under
 * the page id plus the class simple name. repairByCondition reads that id back, so it depends on
 * an earlier queryCheckDataSet call for the same page. Repair splits distinct voucher ids into
 * batches run on a pool through MyTask, and repairSelected does the work for each batch.
 */
package kd.fi.gl.reciprocal.datarepair.service.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.impl.ThreadPoolImpl;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.reciprocal.datarepair.service.AbstractDataCheckAndRepairService;
import kd.fi.gl.reciprocal.datarepair.util.ReciprocalDataRepairUtil;
import kd.fi.gl.util.GLUtil;

/**
 * 检查并修复往来科目下缺少往来明细的凭证分录
 */
public class NoAcccurrentUnit extends AbstractDataCheckAndRepairService {
    /**
     * Select list for the check query; the aliases (id, entry, org, period, number, amounts,
     * description) are the field keys that getColums binds report columns to and that
     * repairByCondition reads as "id".
     */
    private static final String VOUCHERENTYFIELD = " ve.fid id,ve.fentryid entry ,vc.forgid org ,vc.fbooktypeid booktype,vc.fnumber number,ve.fperiodid period,ve.faccountid account " +
            ",ve.fassgrpid assgrp,ve.foriginalcredit originalcredit,ve.foriginaldebit originaldebit,ve.flocalcredit localcredit,ve.flocaldebit localdebit,ve.fdescription description";
    private static final Log logger = LogFactory.getLog(NoAcccurrentUnit.class);

    @Override
    public String repairSelected(String checkType, List<Long> selectedIds) {
        if (CollectionUtils.isEmpty(selectedIds)) {
            return ResManager.loadKDString("请选择需要修复的行", "ReciprocalDataCheckAndRepairPlugin_7", "fi-gl-common", new Object[0]);
        }

        Set<Long> vchSet = new HashSet<>(selectedIds);
        // Collects the distinct org ids of the selected vouchers; ids that match no voucher add no
        // org. The try-with-resources closes the DataSet after the repair call.
        try (DataSet ds = QueryServiceHelper.queryDataSet("NoAcccurrentUnit", "gl_voucher", "org,bizdate", new QFilter[]{new QFilter("id", "in", vchSet)}, null)) {
            Set<Long> orgIds = new HashSet<>();
            for (Row row : ds) {
                orgIds.add(row.getLong("org"));
            }

            // The rebuild is delegated to ReciprocalUtils with both the voucher id set and the org
            // id set.
            ReciprocalUtils.processReciprocalRecord(vchSet, orgIds, true);
        }

        return "";
    }

    @Override
    public String repairByCondition(ReportQueryParam param) {
        Map<String, Object> customParam = param.getCustomParam();
        String pageId = (String) customParam.get("pageId");
        // Must build the same key that queryCheckDataSet writes, or the cached check result for
        // this page is not found.
        String cacheKey = pageId + NoAcccurrentUnit.class.getSimpleName();
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.report);
        String cacheId = distributeCache.get(cacheKey);
        // Rebuilds a readable DataSet from the cached check result, so the repair covers exactly
        // the rows the last query for this page returned.
        DataSet dataSet = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(getClass().getName() + "#repairByCondition"), true);

        String checkType = (String) param.getFilter().getValue("checktype");

        logger.info("=============== repairing reciprocal data....");
        int totalCnt = 0;
        int threadCnt = 8;
        // Core and maximum size are both 8, so the pool is fixed at eight threads with an
        // unbounded work queue; allowCoreThreadTimeOut lets idle threads end after 10 seconds.
        ThreadPoolExecutor _executor = new ThreadPoolExecutor(8, threadCnt, 10,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    private AtomicInteger atomicInteger = new AtomicInteger(0);
                    @Override
                    public Thread newThread(Runnable r) {
                        // Thread names carry a counter that starts at 1 for the first thread
                        // created.
                        return new Thread(r, "fi.gl.reciprocal.repair-"
                                + atomicInteger.incrementAndGet());
                    }
                });
        _executor.allowCoreThreadTimeOut(true);

        ThreadPool threadPool = new ThreadPoolImpl(ThreadLifeCycleManager.wrapExecutorService(_executor));
        // Capacity threadCnt limits outstanding batches: put blocks once eight tasks hold a slot,
        // until a MyTask releases one in its finally block. The wait loop further down also
        // watches this queue to know when all pooled work is done.
        BlockingQueue<MyTask> taskQueue = new LinkedBlockingQueue<MyTask>(threadCnt);


        // Batch size comes from a bill parameter and defaults to 1999 vouchers.
        int batchRepairSize = BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.reciprocal.repair.batch", 1999);
        int taskIndex = 0;
        // Distinct is needed because the check set has one row per entry, so a voucher with
        // several entries lacking reciprocal detail appears several times.
        DataSet idDS = dataSet.select("id").distinct();

        List<Long> batchVchIds = new ArrayList<>(batchRepairSize);
        while (idDS.hasNext()) {
            long vid = idDS.next().getLong("id");
            batchVchIds.add(vid);
            // Example with batch size 1999 and 4500 distinct ids: tasks are submitted at 1999 and
            // 3998 ids, and the last 502 are repaired after the loop.
            if (batchVchIds.size() >= batchRepairSize) {
                totalCnt += batchVchIds.size();
                taskIndex++;
                // Passes a copy because batchVchIds is cleared and reused right after submission.
                MyTask task = new MyTask(checkType, new ArrayList<>(batchVchIds), taskQueue, taskIndex);
                try {
                    // The slot is taken before the task is submitted, so the poll in its finally
                    // block has an element to remove. On interruption the error is logged and the
                    // task is still executed.
                    taskQueue.put(task);
                } catch (InterruptedException e) {
                    logger.error(e);
                }
                threadPool.execute(task);
                batchVchIds.clear();
            }
        }

        // The remainder smaller than one batch runs on the calling thread while pooled tasks may
        // still be running.
        if (!batchVchIds.isEmpty()) {
            totalCnt += batchVchIds.size();
            logger.info("had repair batch count: {}, taskIndex: {}", batchVchIds.size(), taskIndex);
            // 同步修复剩余不足一批的记录
            repairSelected(checkType, batchVchIds);
        }
        // Polls once a second until every pooled task has released its slot; only then is the pool
        // closed and the total logged.
        while (taskQueue.size() > 0) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.error(e);
            }
        }
        threadPool.close();
        logger.info("=============== finished this repair task, total count: {}", totalCnt);
        return "";
    }

    /**
     * One batch of voucher ids; it shares the caller's taskQueue so it can free its slot when it
     * ends.
     */
    private static class MyTask implements Runnable {
        private final String taskType;
        private final List<Long> vids;
        private final BlockingQueue<MyTask> queue;
        private final int taskIndex;
        public MyTask(String taskType, List<Long> vids, BlockingQueue<MyTask> queue, int taskIndex) {
            this.taskType = taskType;
            this.vids = vids;
            this.queue = queue;
            this.taskIndex = taskIndex;
        }
        @Override
        public void run() {
            try {
                // repairSelected reads no instance fields, so a fresh instance gives the same
                // result as the caller's own.
                new NoAcccurrentUnit().repairSelected(taskType, vids);
                logger.info("had repair batch count: {}, taskIndex: {}", vids.size(), taskIndex);
            } finally {
                // Releases one queue slot; this must run for every task or the caller's wait loop
                // never ends. It is in a finally block, so an exception in repairSelected still
                // releases the slot.
                queue.poll();
            }
        }
    }

    @Override
    public DataSet queryCheckDataSet(ReportQueryParam param) {
        FilterInfo filterInfo = param.getFilter();
        Long orgId = filterInfo.getLong("org");
        Long bookTypeId = filterInfo.getLong("booktype");

        // An org without a book type is rejected; giving no org at all instead scans every enabled
        // accounting book of a business unit.
        if (orgId != null && orgId != 0 && (bookTypeId == null || bookTypeId == 0)) {
            throw new KDBizException(ResManager.loadKDString("请选择账簿类型。", "ReciprocalDataCheckAndRepairPlugin_4", "fi-gl-common", new Object[0]));
        }
        // Row limit defaults to 100000; a positive querynumber replaces it, while zero or a
        // negative value keeps the default.
        int limitSize = 100000;
        FilterInfo filter = param.getFilter();
        if (filter.containProp("querynumber")) {
            int queryNum = filter.getInt("querynumber");
            if (queryNum > 0) {
                limitSize = queryNum;
            }
        }
        logger.info("queryCheckDataSet_limitsize:{}", limitSize);

        DataSet resultDt = null;
        if (orgId != null && orgId != 0) {
            resultDt = getResultDt(orgId, bookTypeId, limitSize, resultDt);
        } else {

            QFilter[] filters = new QFilter[2];
            filters[0] = new QFilter("enable", "=", "1");
            filters[1] = new QFilter("isbizunit", "=", true);
            // Each book adds its rows to the same result. Every getResultDt call starts its own
            // count at zero, so the limit is applied per org and book type rather than across all
            // books.
            DataSet accountbookDt = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_accountbook", "org.id orgid, bookstype.id type", filters, null);
            for (Row row : accountbookDt) {
                Long rowOrgId = row.getLong("orgid");
                Long rowBookTypeId = row.getLong("type");
                resultDt = getResultDt(rowOrgId, rowBookTypeId, limitSize, resultDt);
            }
        }

        // Falls back to an empty set so the cache step and the caller always get a DataSet.
        DataSet dataSet = resultDt == null ? GLUtil.getEmptyDS(this.getClass()) : resultDt;

        Map<String, Object> customParam = param.getCustomParam();
        String pageId = (String) customParam.get("pageId");
        String cacheKey = pageId + NoAcccurrentUnit.class.getSimpleName();
        // A copy is cached rather than the returned set, and its cache id is stored under the page
        // key for repairByCondition.
        CachedDataSet cachedDataSet = dataSet.copy().cache(CacheHint.getDefault());
        String cacheId = cachedDataSet.getCacheId();
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.report);
        distributeCache.put(cacheKey, cacheId);
        return dataSet;
    }

    /**
     * Adds rows for one org and book type to resultDt and returns it; a null input stays null when
     * nothing is found.
     */
    private DataSet getResultDt(Long orgId, Long bookTypeId, int limitSize, DataSet resultDt) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter bookTypeFilter = new QFilter("booktype", "=", bookTypeId);
        QFilter isEndInit = new QFilter("isendinit", "=", true);
        // Only accounts whose reciprocal initialization has ended for this org and book type are
        // checked.
        DynamicObjectCollection initAccDyn = QueryServiceHelper.query("gl_reci_init_state", "account.masterid accmasterid, account.id accid, account.number accnumber, endinitperiod", new QFilter[]{orgFilter, bookTypeFilter, isEndInit});
        int totalCount = 0;
        for (int i = 0; i < initAccDyn.size(); i++) {
            logger.info("=====queryprogress orgid:{}. account:{}/{}", orgId, (i + 1), initAccDyn.size());
            DynamicObject reciInit = initAccDyn.get(i);
            long acctMasterId = reciInit.getLong("accmasterid");
            long accId = reciInit.getLong("accid");
            String accNumber = reciInit.getString("accnumber");
            // Gathers all versions of the account and keeps the ids flagged accheck; an account
            // with no such version is skipped.
            DynamicObjectCollection accDy = AccountVersionUtil.listAccountFullVersion(accId, acctMasterId,
                    accNumber, orgId, "id,accheck");
            List<Object> accountIds = accDy.stream().filter(x -> x.getBoolean("accheck")).map(a -> a.getLong("id")).collect(Collectors.toList());
            if (accountIds.isEmpty()) {
                continue;
            }
            long endInitPeriod = reciInit.getLong("endinitperiod");
            // Periods from the end-of-initialization period onward for this org; the end period
            // itself is added when the lookup does not return it.
            List<Long> availablePeriods = PeriodUtil.getAvailableEndPeriodIds(">=", endInitPeriod, new Long[]{orgId});
            // 给定期初状态的期间默认添加一个期初结束期间
            if (!availablePeriods.contains(endInitPeriod)) {
                availablePeriods.add(endInitPeriod);
            }
            for (Long period : availablePeriods) {
                SqlBuilder sql = new SqlBuilder();
                sql.append("select  " + VOUCHERENTYFIELD, new Object[0]);
                sql.append(" from t_gl_voucherentry ve join t_gl_voucher vc on ve.fid = vc.fid ", new Object[0]);
                // The left join combined with acct.fid is null keeps only entries that have no
                // reciprocal detail row.
                sql.append(" left join t_gl_acccurrent acct on acct.fvchentryid = ve.fentryid  and acct.fvoucherid = ve.fid ", new Object[0]);
                sql.append(" where vc.fbooktypeid = ? and ve.forgid =? and ve.fperiodid = ? and vc.forgid = ? and vc.fperiodid = ? ", new Object[]{bookTypeId, orgId, period, orgId, period});
                sql.appendIn("and ve.faccountid ", accountIds);
                // Also excludes vouchers with bill status 'A' and vouchers with source type 'e'.
                sql.append("and vc.fbillstatus != 'A' and acct.fid is null and vc.fsourcetype != 'e'", new Object[0]);
                DataSet voucherDt = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sql);
                if (!voucherDt.isEmpty()) {
                    // Counts on a copy so voucherDt stays readable for the union below.
                    int count = voucherDt.copy().count("id", false);
                    // Example with limit 100000: totalCount 99500 and count 800 keep 500 rows;
                    // totalCount then becomes 100300, which ends both loops.
                    if (count > (limitSize - totalCount)) {
                        voucherDt = voucherDt.limit(0, limitSize - totalCount);
                    }
                    totalCount += count;
                    resultDt = resultDt == null ? voucherDt : resultDt.union(voucherDt);
                }
                // Stops reading periods once the limit is reached; the outer check below then
                // stops reading accounts as well.
                if (totalCount >= limitSize) {
                    break;
                }
            }
            if (totalCount >= limitSize) {
                break;
            }
        }
        if (resultDt != null) {
            // Counting is done on a copy so the returned resultDt is not consumed by the log call.
            logger.info("queryCheckDataSet_totalCount:{}, limitsize:{}, resultDt size: {}", totalCount, limitSize, resultDt.copy().count("id", false));
        }
        return resultDt;
    }

    @Override
    public List<AbstractReportColumn> getColums(List<AbstractReportColumn> columns) {
        List<AbstractReportColumn> customColumns = new ArrayList<>(8);
        LocaleString orgName = new LocaleString(ResManager.loadKDString("组织", "NoAcccurrentUnit_0", "fi-gl-common", new Object[0]));
        ReportColumn orgColumn = ReciprocalDataRepairUtil.createColumn(orgName, "org", "basedata", Boolean.FALSE);
        orgColumn.setEntityId("bos_org");
        orgColumn.setDisplayProp("name");
        customColumns.add(orgColumn);

        LocaleString periodName = new LocaleString(ResManager.loadKDString("期间", "NoAcccurrentUnit_1", "fi-gl-common", new Object[0]));
        ReportColumn periodColumn = ReciprocalDataRepairUtil.createColumn(periodName, "period", "basedata", Boolean.FALSE);
        periodColumn.setEntityId("bd_period");
        customColumns.add(periodColumn);
        customColumns.addAll(columns);

        LocaleString voucherNumberName = new LocaleString(ResManager.loadKDString("凭证号", "NoAcccurrentUnit_2", "fi-gl-common", new Object[0]));
        ReportColumn voucherNumberColumn = ReciprocalDataRepairUtil.createColumn(voucherNumberName, "number", "text", Boolean.FALSE);
        customColumns.add(voucherNumberColumn);

        LocaleString originaldebitName = new LocaleString(ResManager.loadKDString("原币借方金额", "NoAcccurrentUnit_3", "fi-gl-common", new Object[0]));
        ReportColumn originaldebitColumn = ReciprocalDataRepairUtil.createColumn(originaldebitName, "originaldebit", "amount", Boolean.FALSE);
        customColumns.add(originaldebitColumn);

        LocaleString originalcreditName = new LocaleString(ResManager.loadKDString("原币贷方金额", "NoAcccurrentUnit_4", "fi-gl-common", new Object[0]));
        ReportColumn originalcreditColumn = ReciprocalDataRepairUtil.createColumn(originalcreditName, "originalcredit", "amount", Boolean.FALSE);
        customColumns.add(originalcreditColumn);

        LocaleString localdebitName = new LocaleString(ResManager.loadKDString("本位币借方金额", "NoAcccurrentUnit_5", "fi-gl-common", new Object[0]));
        ReportColumn localdebitColumn = ReciprocalDataRepairUtil.createColumn(localdebitName, "localdebit", "amount", Boolean.FALSE);
        customColumns.add(localdebitColumn);

        LocaleString localcreditName = new LocaleString(ResManager.loadKDString("本位币贷方金额", "NoAcccurrentUnit_6", "fi-gl-common", new Object[0]));
        ReportColumn localcreditColumn = ReciprocalDataRepairUtil.createColumn(localcreditName, "localcredit", "amount", Boolean.FALSE);
        customColumns.add(localcreditColumn);

        LocaleString descName = new LocaleString(ResManager.loadKDString("摘要", "NoAcccurrentUnit_7", "fi-gl-common", new Object[0]));
        ReportColumn descColumn = ReciprocalDataRepairUtil.createColumn(descName, "description", "text", Boolean.FALSE);
        descColumn.setDisplayProp("number");
        customColumns.add(descColumn);

        LocaleString idName = new LocaleString(ResManager.loadKDString("凭证id", "NoAcccurrentUnit_8", "fi-gl-common", new Object[0]));
        ReportColumn idColumn = ReciprocalDataRepairUtil.createColumn(idName, "id", "text", Boolean.FALSE);
        customColumns.add(idColumn);

        LocaleString entryIdName = new LocaleString(ResManager.loadKDString("凭证分录id", "NoAcccurrentUnit_9", "fi-gl-common", new Object[0]));
        ReportColumn entryIdColumn = ReciprocalDataRepairUtil.createColumn(entryIdName, "entry", "text", Boolean.FALSE);
        customColumns.add(entryIdColumn);

        return customColumns;
    }
}
