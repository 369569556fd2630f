/*
 * Runs as the producer side of a threaded breakpoint-repair job. It reads t_gl_voucherbreakpoint
 * in pages ordered by id past a moving cursor, splits each page into VoucherBPUpdateTask objects
 * and pushes them onto the shared queue for consumers. Before each page it rereads a force-cancel
 * flag and both batch sizes from app parameters. The loop stops once a page comes back empty.
 * Errors set the consumer's abort flag, and the finally block always marks production as finished
 * so that consumers know no more tasks will arrive.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.util.threads.Producer;

/**
 * 分批读取凭证断点数据并生成更新任务
 */
class VoucherBreakPointUpgradeProducer extends Producer {

    /** 凭证断点id查询游标 **/
    private long voucherBKIdCursor = -1;

    /** 凭证断点标识名 **/
    private static String voucherBreakPoint_formId = "gl_voucherbreakpoint";

    /**凭证断点查询字段集合**/
    private static String voucherBreakPoint_SelectFields = "id,voucherid,newvoucherno,booktypeid,curvoucherno";

    /**凭证查询字段集合**/
    private static String voucher_SelectFields = "id,booktype,billno";

    /**配置项：是否强制取消断点修复任务**/
    private static String isForceCancel_Task_Key = "fi.gl.voucherbp.task.iscancel";

    /**配置项：是否取消断点修复任务中某个子任务**/
    private static String isForceCancel_BatchPorcess_Key_Pattern = "fi.gl.batchprocess.%s.iscancel";

    /**更新凭证计数器**/
    private AtomicLong totalUpdateCnt = new AtomicLong(0);

    /**删除凭证计数器**/
    private AtomicLong totalDeleteCnt = new AtomicLong(0);

    /**
     * Field initializers run after super(...) returns, so the prefix reads taskIdentifier as it
     * stands at that point.
     */
    private final String producerLogPrefix = "producer for " + this.taskIdentifier;

    public VoucherBreakPointUpgradeProducer(BlockingQueue<Callable> sharedQueue, String taskIdentifier, AtomicBoolean isAbort) {
        super(sharedQueue, taskIdentifier, isAbort);
    }


    public void run() {
        startTick = System.currentTimeMillis();
        // The starting cursor comes from an app parameter. The default of -1 makes the first page
        // begin after id -1.
        voucherBKIdCursor = BillParamUtil.getLongValue("83bfebc8000017ac", "fi.gl.voucherbreakpoint.initstartid", -1);
        int cycle = 0; //循环查询次数标志
        try {
            boolean allFinishProduced;
            // Each pass rereads the cancel flag and the batch sizes, so changes to those
            // parameters apply from the next page.
            do {
                //1.判断是否强制取消断点升级任务
                String keyOfForceCancel = String.format(isForceCancel_BatchPorcess_Key_Pattern, taskIdentifier);
                VoucherBreakPointUpgradeService.getLogger().info(producerLogPrefix + ", force cancel property key:" + keyOfForceCancel);
                boolean isForceCancel = isForceCancel(keyOfForceCancel);
                if(isForceCancel){
                    VoucherBreakPointUpgradeService.getLogger().error(producerLogPrefix +  "producer: ABORT on force cancel");
                    // Returning here still runs the finally block, so isAllTaskProduced is set
                    // even when the job is cancelled.
                    return;
                }
                //2 读取批量查询多少凭证断点数据参数
                int batchQuerySize = BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.voucherbreakpoint.batchidscnt", 100000);
                //3.读取批量更新多少凭证断点数据参数
                int batchUpdateSize = BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.voucherbreakpoint.update.batchidscnt", 999);
                //4.生成更新task
                allFinishProduced = produceTask(cycle, batchQuerySize, batchUpdateSize);
            } while (!allFinishProduced);

        } catch (Exception ex) {
            VoucherBreakPointUpgradeService.getLogger().error(producerLogPrefix +  "producer: ABORT on error:" + ex.getMessage(), ex);
            // Any exception, including an interrupt while waiting on the queue, raises the shared
            // abort flag.
            consumer.getIsAbort().getAndSet(true);
        } finally {
            this.isAllTaskProduced.getAndSet(true);
            VoucherBreakPointUpgradeService.getLogger().info(producerLogPrefix + "producer keep alive during: " + (System.currentTimeMillis() - startTick));
        }
    }

    /**
     * 生成任务，无更多数据时返回true
     */
    private boolean produceTask(int cycle, int batchQuerySize, int batchUpdateSize) throws InterruptedException  {
        SqlBuilder sqlBuilder = new SqlBuilder();
        // This is keyset paging: with the cursor at 500 and a page size of 100000, the query reads
        // up to 100000 rows with fid above 500 in ascending order.
        sqlBuilder.append("select top " + batchQuerySize + " fid,fvoucherid,fnewvoucherno,fbooktypeid,fcurvoucherno ");
        sqlBuilder.append(" from t_gl_voucherbreakpoint ");
        sqlBuilder.append(" where fid > ? ", new Object[]{voucherBKIdCursor});
        sqlBuilder.append(" order by fid ");

        try (DataSet voucherBreakPointDs = DB.queryDataSet(Producer.class + ".fullBatchUpdate", DBRoute.of("fi"), sqlBuilder)) {
            cycle++;
            // An empty page means no rows remain past the cursor, so returning true ends the loop
            // in run.
            if (!voucherBreakPointDs.hasNext()) {
                VoucherBreakPointUpgradeService.getLogger().info(producerLogPrefix + "producer: end, cost:" + (System.currentTimeMillis() - startTick));
                return true;
            }
            VoucherBreakPointUpgradeService.getLogger().info(producerLogPrefix + "producer: batch:" + cycle);

            // The map is keyed by breakpoint id, so a repeated id would replace the earlier entry.
            Map<Long, VoucherBPUpdateParam> params = new HashMap<>(batchUpdateSize);
            while (voucherBreakPointDs.hasNext()) {
                Row row = voucherBreakPointDs.next();
                long vbkId = row.getLong("fid");
                params.put(vbkId,new VoucherBPUpdateParam(vbkId, row.getLong("fvoucherid"), row.getString("fnewvoucherno"), row.getLong("fbooktypeid"), row.getString("fcurvoucherno")));
                // Rows arrive in fid order, so the cursor ends at the last id of the page, and the
                // next query starts just after it.
                if(vbkId > voucherBKIdCursor) voucherBKIdCursor = vbkId;
                // addTaskQueue clears the map after each hand-off. With 2500 rows and a batch size
                // of 999, the tasks hold 999, 999 and then 502 rows.
                if (params.size() >= batchUpdateSize) {
                    addTaskQueue(params, cycle, voucherBKIdCursor);
                }
            }
            //最后一批任务队列
            addTaskQueue(params, cycle, voucherBKIdCursor);
        }
        return false;
    }

    private void addTaskQueue(Map<Long, VoucherBPUpdateParam> params, int cycle, long voucherBKIdCursor) throws InterruptedException {
        // This skips the empty map that is left when a page size is an exact multiple of the batch
        // size.
        if(params.isEmpty()){
            return;
        }
        int curTaskIndex = produceTaskCnt.incrementAndGet();
        // The values are copied before params.clear(), so the task keeps its own list.
        List<VoucherBPUpdateParam> voucherBpUpdateParams = new ArrayList<>(params.values());
        VoucherBPUpdateTask newTask = new VoucherBPUpdateTask(voucherBpUpdateParams, consumer, this, taskIdentifier, curTaskIndex);
        params.clear();
        // offer does not block. While the queue is full, the producer retries every 2 seconds,
        // which holds reading back until consumers catch up.
        while (!taskQueue.offer(newTask)) {
            Thread.sleep(2000);
        }
        VoucherBreakPointUpgradeService.getLogger().info(String.format(producerLogPrefix + "producer: generate task index: %s with %s in cycle: %s, voucherBP id cursor: %s",
                produceTaskCnt.get(), voucherBpUpdateParams.size(), cycle, voucherBKIdCursor));
    }


    public String getTaskIdentifier() {
        return taskIdentifier;
    }

    public long getUpdateRowCount() {
        return totalUpdateCnt.get();
    }

    public long getDeleteRowCount() {
        return totalDeleteCnt.get();
    }



    /**
     * 获取是否强制取消标志
     */
    private static boolean isForceCancel(String key) {
        // parseBoolean is true only for "true", ignoring case. Any other value, and the "false"
        // default when the parameter is absent, leave the job running.
        return Boolean.parseBoolean(BillParamUtil.getBillParamValue("83bfebc8000017ac", key, "false"));
    }
}
