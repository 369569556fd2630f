/*
 * Flags cash flow items whose parent item is also marked as a leaf, checking each organization
 * that appears in cash flow initialization records. execute gets org ids and names from
 * getAllBizOrgs, then hands one task per org to ThreadService. Each task loads that org's items as
 * a longnumber-to-isleaf map through queryAllCFByOrgId and passes the map to checkLeafSubscribeCF.
 * Any resulting message goes into a concurrent set shared with the main thread. A CountDownLatch
 * sized to the org count holds the main thread until every task finishes, and the check passes
 * only if no failed result was saved.
 */
package kd.fi.gl.checktools;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.DebugTrace;

/**
 * 核对明细项目的上级现金流量项目
 */
public class LeafCheckSubscribeCFTask implements FIDataCheckTask {

    protected static final Log logger = LogFactory.getLog(LeafCheckSubscribeCFTask.class);

    @Override
    public boolean execute() {
        // When the framework asks the check to stop, it returns failure before running any query.
        if (FIDataCheckUtil.isStop()) {
            return false;
        }

        String tenantId = RequestContext.get().getTenantId();

        // These two tenants skip the check and always pass.
        if (tenantId.equals("agilepre") || tenantId.equals("pretest")) {
            return true;
        }

        // 组织缓存
        Map<Long, String> orgMap = getAllBizOrgs();
        // 业务单元
        Set<Long> allLeafOrgs = orgMap.keySet();
        // 多线程并发写入
        Set<String> errList = ConcurrentHashMap.newKeySet(8);
        // Becomes false once any batch of messages has been saved as a failed result.
        boolean checkResult = true;
        // The count is one per org, so await returns at once when no org was found.
        CountDownLatch cdl = new CountDownLatch(allLeafOrgs.size());

        for (Long orgId : allLeafOrgs) {
            ThreadService.execute(() -> {
                try {
                    // Runs on a pool thread, so several orgs are checked at the same time.
                    Map<String, Boolean> longNumberCFMap = queryAllCFByOrgId(orgId);
                    Optional<String> checkRes = checkLeafSubscribeCF(longNumberCFMap);
                    if (!checkRes.isPresent()) {
                        return;
                    }
                    // One message per org, holding the org name and the comma-joined numbers of
                    // the offending items.
                    errList.add(
                            ResManager.loadKDString("组织“%1$s”：上下级都是明细的现金流量项目（%2$s）。", "LeafCheckSubscribeCFTask_0",
                                    "fi-gl-common", orgMap.get(orgId), checkRes.get()));

                } catch (Exception e1) {
                    logger.error("leafCheck ,Exception:" + e1.getMessage(), e1);
                    // The countDown in finally still runs, so the latch reaches zero even when an
                    // org's task fails.
                    throw new KDBizException(e1, new ErrorCode("common", "%s"), e1.getMessage());
                } finally {
                    cdl.countDown();
                }
            }, TaskType.GL_PARELLEL_COMPUTE);
            // Checked on the main thread after each submit. Once more than 100 messages have built
            // up, they are saved as one failed result and the set is cleared, so later messages
            // start a new batch.
            if (errList.size() > 100) {
                String errorInfo = StringUtils.setToString(errList);
                FIDataCheckUtil.saveResult("leafcfcheck", "gl", false, errorInfo, "kd.fi.gl.checktools.LeafCheckSubscribeCFTask");
                checkResult = false;
                errList.clear();
            }
        }
        try {
            // Waits at most 3600 seconds. On timeout it only logs and goes on with whatever
            // messages have been collected.
            boolean await = cdl.await(3600, TimeUnit.SECONDS);
            if (!await){
                logger .error("LeafCheckSubscribeCFTask_LeafCheckCF_timeOut");
            }
        } catch (InterruptedException e) {
            logger .error(e.getMessage());
            // An interrupt is rethrown as a business exception, and the pending messages are not
            // saved.
            throw new KDBizException(e, new ErrorCode("common", "%s"), e.getMessage());
        }
        // 保存剩余的上下级都是明细的检查结果
        if (CollectionUtils.isNotEmpty(errList)) {
            // Saves whatever remains after the last batch, under the same result key as the
            // batches.
            String errorInfo = StringUtils.setToString(errList);
            FIDataCheckUtil.saveResult("leafcfcheck", "gl", false, errorInfo, "kd.fi.gl.checktools.LeafCheckSubscribeCFTask");
            checkResult = false;
            // The full message text is logged only when debug tracing is on.
            if(DebugTrace.enable()){
                logger .info("LeafCheckSubscribeCFTask_leafCFInfo:{}",errorInfo);
            }
        }
        return checkResult;
    }

    /**
     * 检查该组织下的明细项目的上级是否是明细
     *
     * @return 上下级都是明细的项目编码，没有则为空
     */
    protected Optional<String> checkLeafSubscribeCF(Map<String, Boolean> longNumberCFMap) {
        // Collects the own numbers of items whose direct parent is flagged as a leaf. The child's
        // own leaf flag is not checked.
        Set<String> errs = new HashSet<>(8);
        for (Map.Entry<String, Boolean> entry : longNumberCFMap.entrySet()) {
            String longNumberCF = entry.getKey();
            // 有@ 切割出父级
            if (longNumberCF.contains("@")) {
                // The parent long number is the text before the last "@". For "01@0101@010101" the
                // parent is "01@0101" and the item's own number is "010101".
                String pLongNumber = kd.bos.dataentity.utils.StringUtils.substringBeforeLast(longNumberCF, "@");
                // A parent that is not among this org's items is skipped, which avoids a null
                // unboxing in the leaf lookup that follows.
                if (!longNumberCFMap.containsKey(pLongNumber)) {
                    continue;
                }
                // 父级也是明细
                if (longNumberCFMap.get(pLongNumber)) {
                    // 包含@, @后面是自己的number
                    String cfNumber = kd.bos.dataentity.utils.StringUtils.substringAfterLast(longNumberCF, "@");
                    // The set keeps each number only once.
                    errs.add(cfNumber);
                }
            }
        }

        if (CollectionUtils.isNotEmpty(errs)) {
            // The numbers are joined into one string that the caller puts in its message.
            return Optional.of(StringUtils.setToString(errs));
        }
        // An empty result tells execute to add no message for this org.
        return Optional.empty();
    }

    /**
     * 取当前使用组织下所有现金流量项目,不看是否末级
     *
     * @param orgId 使用组织
     * @return <longnumber，isleaf>
     */
    protected Map<String, Boolean> queryAllCFByOrgId(long orgId) {
        // 构建过滤条件
        QFilter dateFilter = new QFilter("enddate", "=", AccountVersionUtil.getEndDate());
        // 按基础资料的使用组织过滤
        QFilter useOrgFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
        // Only rows whose enddate equals the date from AccountVersionUtil.getEndDate are read,
        // limited to items usable by this org and sorted by longnumber.
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryAllCFByOrgId", "gl_cashflowitem", "longnumber,isleaf", new QFilter[]{dateFilter, useOrgFilter}, "longnumber");
        // 选择字段不包含id，只能用longnumber标识
        Map<String, Boolean> longNumberCFMap = new HashMap<>(8);
        for (Row row : dataSet) {
            String longNumber = row.getString("longnumber");
            boolean isLeaf = row.getBoolean("isleaf");
            // If two rows share a longnumber, the later row's leaf flag replaces the earlier one.
            longNumberCFMap.put(longNumber, isLeaf);
        }

        return longNumberCFMap;
    }

    // 组织信息 + 现金流量分配
    protected Map<Long, String> getAllBizOrgs() {
        Map<Long, String> orgMap = new HashMap<>(8);
        // Reads the org of every cash flow initialization row, with no filter.
        DataSet dataSet = QueryServiceHelper.queryDataSet("this.getAllBizOrgs()", "gl_initcashflow", "org", null, null);

        // The set removes orgs that appear in more than one row.
        Set<Long> orgIds = new HashSet<>(8);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            orgIds.add(row.getLong("org"));
        }
        // With no org ids the name query is skipped, and execute then starts no tasks.
        if (orgIds.size() > 0) {
            QFilter orgFilter = new QFilter("id", "in", orgIds);
            DataSet orgDataSet = QueryServiceHelper.queryDataSet("this", "bos_org", "id,name", orgFilter.toArray(), null);
            while (orgDataSet.hasNext()) {
                Row row = orgDataSet.next();
                // An org id with no matching row in the org table is left out, so it is never
                // checked.
                orgMap.put(row.getLong("id"), row.getString("name"));
            }
        }
        return orgMap;
    }
}
