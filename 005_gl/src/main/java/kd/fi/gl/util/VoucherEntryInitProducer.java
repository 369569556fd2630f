/*
 * Writes each voucher's org and period ids onto every entry row whose fid is that voucher id. A
 * producer thread pages through vouchers in ascending id order, groups each page into
 * VoucherEntryUpdateTask objects of a configured size and offers them to a shared queue. Each task
 * updates its batch in a new transaction, adds the affected row count to the consumer's total, and
 * counts down the consumer's finish latch on abort or when it is the final task. Producer and
 * tasks coordinate through the abort flag, the all-produced flag and the produced and consumed
 * task counters.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.util.threads.Consumer;
import kd.fi.gl.util.threads.Producer;

public class VoucherEntryInitProducer extends Producer {
    private static final Log LOG = LogFactory.getLog(VoucherEntryInitProducer.class);

    public VoucherEntryInitProducer(BlockingQueue<Callable> sharedQueue, String taskIdentifier, AtomicBoolean isAbort) {
        super(sharedQueue, taskIdentifier, isAbort);
    }

    @Override
    public void run() {
        String logPrefix = "producer for " + taskIdentifier;
        this.startTick = System.currentTimeMillis();
        // The cursor is the highest voucher id already turned into tasks. With the default of -1,
        // the first query takes every voucher with an id above -1, and each later query resumes
        // after the last id of the previous page.
        long voucherIdCursor = BillParamUtil.getLongValue("83bfebc8000017ac", "fi.gl.voucher.entryredundant.initstartid", -1L);
        int cycle = 0;
        try {
            while (true) {

                // The cancel flag is read again on every cycle, so setting this task-specific
                // parameter to true stops production before the next page is queried. Tasks
                // already queued are not withdrawn here.
                String keyOfForceCancel = String.format("fi.gl.batchprocess.%s.iscancel", taskIdentifier);
                LOG.info(logPrefix + ", force cancel property key:" + keyOfForceCancel);

                boolean isForceCancel = Boolean.parseBoolean(BillParamUtil.getBillParamValue("83bfebc8000017ac", keyOfForceCancel, "false"));
                if (isForceCancel) {
                    LOG.error(logPrefix + "producer: ABORT on force cancel");
                    this.isAllTaskProduced.getAndSet(true);
                    return;
                }
                // Both sizes are read again each cycle. With the defaults, one query pulls up to
                // 100000 voucher ids and splits them into tasks of 10000. For example, a final
                // page of 25000 ids yields two full tasks inside the loop and one task of 5000
                // after it.
                int pullIdBatchSize = BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.voucher.entryredundant.batchidcnt", 100000);
                int taskIdBatchSize = BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.voucher.entryredundant.taskidcnt", 10000);
                // Paging is by id rather than by offset. The query is ordered by id and filtered
                // to ids above the cursor, so rows are not revisited, and an empty page ends
                // production normally.
                QFilter filterVoucherId = new QFilter("id", ">", voucherIdCursor);
                // 全量更新数据
                try (DataSet entryDs = QueryServiceHelper.queryDataSet(Producer.class + ".fullBatchUpdate", "gl_voucher", "id,org,period", filterVoucherId.toArray(), "id", pullIdBatchSize)) {
                    cycle++;
                    // An empty page means every voucher past the cursor has already been turned
                    // into a task. Raising the all-produced flag here lets a task tell whether it
                    // is the final one.
                    if (!entryDs.hasNext()) {
                        LOG.info(logPrefix + "producer: end, cost:" + (System.currentTimeMillis() - this.startTick));
                        this.isAllTaskProduced.getAndSet(true);
                        return;
                    }
                    if (DebugTrace.enable()) {
                        LOG.info(logPrefix + "producer: batch:" + cycle);
                    }
                    Map<Long, VoucherUpdateParam> params = new HashMap<>(taskIdBatchSize);
                    while (entryDs.hasNext()) {
                        Row row = entryDs.next();
                        long vid = row.getLong("id");
                        params.put(vid, new VoucherUpdateParam(vid, row.getLong("org"), row.getLong("period")));
                        if (vid > voucherIdCursor) {
                            voucherIdCursor = vid;
                        }
                        if (params.size() >= taskIdBatchSize && !params.isEmpty()) {
                            int curTaskIndex = this.produceTaskCnt.incrementAndGet();
                            // The values are copied into a new list before params is cleared, so
                            // the task keeps its own list while the map is reused for the next
                            // batch.
                            List<VoucherUpdateParam> voucherUpdateParams = new ArrayList<>(params.values());
                            VoucherEntryUpdateTask newTask = new VoucherEntryUpdateTask(voucherUpdateParams, curTaskIndex, this.consumer, this, taskIdentifier);
                            params.clear();
                            // offer returns false instead of blocking when the queue has no room,
                            // so the producer retries every two seconds. An interrupt during the
                            // sleep reaches the catch block below and aborts the whole job.
                            while (!this.taskQueue.offer(newTask)) {
                                Thread.sleep(2000L);
                            }
                            if (DebugTrace.enable()) {
                                LOG.info(String.format(logPrefix + "producer: generate task index: %s with %s in cycle: %s, voucher id cursor: %s", this.produceTaskCnt.get(), voucherUpdateParams.size(), cycle, voucherIdCursor));
                            }
                        }
                    }
                    // Parameters left over from a page that is not an exact multiple of the task
                    // size become one smaller task, so no voucher of the page is skipped before
                    // the cursor moves on.
                    if (!params.isEmpty()) {
                        int curTaskIndex = this.produceTaskCnt.incrementAndGet();
                        List<VoucherUpdateParam> voucherUpdateParams = new ArrayList<>(params.values());
                        while (!this.taskQueue.offer(new VoucherEntryUpdateTask(voucherUpdateParams, curTaskIndex, this.consumer, this, taskIdentifier))) {
                            Thread.sleep(2000L);
                        }
                        if (DebugTrace.enable()) {
                            LOG.info(String.format(logPrefix + "producer: generate task index: %s with %s in cycle: %s, voucher id cursor: %s", this.produceTaskCnt.get(), params.size(), cycle, voucherIdCursor));
                        }
                    }
                }
            }

        } catch (Exception e) {
            // An exception ends production and raises the abort and all-produced flags.
            LOG.error(logPrefix + "producer: ABORT on error:" + e.getMessage(), e);
            this.consumer.getIsAbort().getAndSet(true);
            this.isAllTaskProduced.getAndSet(true);
        } finally {
            LOG.info(logPrefix + "producer keep alive during: " + (System.currentTimeMillis() - this.startTick));
        }

    }

    /**
     * Sends one batched statement with a parameter row per voucher; build orders the values to
     * match the three placeholders. The result sums the affected counts, so it counts entry rows,
     * not vouchers: two vouchers with three and four entries give 7. An empty collection returns 0
     * without touching the database.
     */
    private static int batchUpdateEntry(Collection<VoucherUpdateParam> params) {
        if(CollectionUtils.isEmpty(params)) {
            return 0;
        }
        final int[] updateRowCnts = DB.executeBatch(DBRoute.of("gl"),
                "update t_gl_voucherentry set forgid = ? , fperiodid = ? where fid = ? ",
                params.stream().map(x -> x.build()).collect(Collectors.toList()));
        return Arrays.stream(updateRowCnts).sum();
    }

    public static class VoucherEntryUpdateTask implements Callable {
        private final Collection<VoucherUpdateParam> batchUpdateParams;
        private final Consumer consumer;
        private final Producer producer;
        private final String taskIdentifier;
        private final int curTaskIndex;

        public VoucherEntryUpdateTask(Collection<VoucherUpdateParam> batchUpdateParams, int curTaskIndex,
                                      Consumer consumer,
                                      Producer producer, String taskIdentifier) {
            this.batchUpdateParams = batchUpdateParams;
            this.consumer = consumer;
            this.producer = producer;
            this.taskIdentifier = taskIdentifier;
            this.curTaskIndex = curTaskIndex;
        }

        @Override
        public Object call() throws Exception {
            String logPrefix = "VoucherEntryUpdateTask_" + taskIdentifier;
            long taskTick = System.currentTimeMillis();
            try {
                // When the parameter fi.gl.voucher.entryredundant.iscancel is true, the shared
                // abort flag is raised, so this task and any task started later return without
                // updating.
                boolean isForceCancel = BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.voucher.entryredundant.iscancel", false);
                if (isForceCancel) {
                    LOG.error(logPrefix + "consumer,ABORT on force cancel");
                    consumer.getIsAbort().getAndSet(true);
                }
                if (this.consumer.getIsAbort().get()) {
                    LOG.info(logPrefix + "consumer,worker aborted.");
                    return null;
                }
                // Each task commits in its own new transaction, so a failure rolls back only this
                // batch and leaves batches committed earlier in place.
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        // 更新数据
                        int updateRowsCnt = batchUpdateEntry(this.batchUpdateParams);
                        consumer.getTotalHandleItemCnt().getAndAdd(updateRowsCnt);
                        LOG.info(logPrefix + String.format("consumer,worker task index: %s, update voucher size: %s, update entry rows: %s, cost: %s.",
                                curTaskIndex, batchUpdateParams.size(), updateRowsCnt, System.currentTimeMillis() - taskTick));
                        this.batchUpdateParams.clear();
                    } catch (Exception e) {
                        // The exception is not rethrown. The batch is rolled back, the shared
                        // abort flag stops later tasks, and call still returns null after the
                        // finally block.
                        tx.markRollback();
                        this.consumer.getIsAbort().getAndSet(true);
                        LOG.error(logPrefix + String.format("consumer,worker update voucher size: %s, failed on : %s", batchUpdateParams.size(), e.getMessage()), e);
                    }
                }
            } finally {
                // The latch is released on abort, or when every task is produced and all the others
                // are consumed, so this task is the last to finish.
                boolean isFullSuccess = !this.consumer.getIsAbort().get() && this.producer.isAllTaskProduced().get()
                        && this.consumer.getConsumedTaskCnt().get() + 1 == this.producer.getProduceTaskCnt().get();
                // After an abort, every task that reaches this point counts the latch down, not
                // just one.
                if (this.consumer.getIsAbort().get() || isFullSuccess) {
                    if (DebugTrace.enable()) {
                        LOG.info(logPrefix + "consumer, all tasks are processed or is abort, close thread pool, cost:" + (System.currentTimeMillis() - this.producer.getStartTick()));
                        LOG.info(logPrefix + String.format("consumer,SUMMARY: submitted task: %s, consumed task: %s, is Abort:%s", this.consumer.getSubmittedTaskCnt().get(), this.consumer.getConsumedTaskCnt().get(), this.consumer.getIsAbort().get()));
                    }
                    this.consumer.getFinishLatch().countDown();
                }
            }
            return null;
        }
    }

    public static class VoucherUpdateParam {
        private long voucherId;
        private long orgId;
        private long periodId;
        public VoucherUpdateParam(long voucherId, long orgId, long periodId) {
            this.voucherId = voucherId;
            this.orgId = orgId;
            this.periodId = periodId;
        }
        /**
         * The order must match the update statement's placeholders: org, then period, then voucher
         * id for the where clause.
         */
        public Object[] build() {
            return new Object[]{this.orgId, this.periodId, this.voucherId};
        }
        public long getVoucherId() {
            return voucherId;
        }
    }
}
