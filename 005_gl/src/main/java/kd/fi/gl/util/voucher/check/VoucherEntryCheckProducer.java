/*
 * Reads voucher entries page by page in ascending entry id and splits them into CheckTask batches
 * on a shared bounded queue for the consumer thread. Each task runs the VoucherCheckType steps on
 * its batch, writes progress and errors to the cache, and then counts itself finished on the
 * producer's counter. Completion needs both sides: the producer raises isAllTaskProduced after its
 * last page, and success is set once that flag is up and the finished count equals the produced
 * count. Both the producer and each finishing task test that condition.
 */
package kd.fi.gl.util.voucher.check;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.gl.util.threads.Consumer;
import kd.fi.gl.util.threads.Producer;
import kd.fi.gl.util.voucher.check.VoucherCheckExecutor.CacheValue;
import kd.fi.gl.util.voucher.check.VoucherCheckExecutor.VoucherCheckCacheManager;

public class VoucherEntryCheckProducer extends Producer {

    private final String logPrefix;
    /**
     * Rows read per query page, and entries per task; with both at the default of 100000, one page
     * makes one task. Example: with 100000 and 30000, a full page makes tasks of 30000, 30000,
     * 30000 and 10000.
     */
    private final int produceBatchLimit;
    private final int consumeBatchLimit;
    /**
     * Entries with an id at or below this value are skipped; the default of 0 starts from the
     * first entry.
     */
    private final long beginEntryId;
    private final String pageId;
    /**
     * Incremented by tasks on the consumer thread and read by run on the producer thread, hence
     * atomic.
     */
    private final AtomicInteger finishedTaskCnt = new AtomicInteger();

    private static final Log LOG = LogFactory.getLog(VoucherEntryCheckProducer.class);
    private final PerformanceWatch watcher;

    public VoucherEntryCheckProducer(BlockingQueue<Callable> sharedQueue, String taskIdentifier, AtomicBoolean isAbort, String pageId) {
        super(sharedQueue, taskIdentifier, isAbort);
        this.pageId = pageId;
        this.logPrefix = "producer for " + taskIdentifier;
        this.watcher = new PerformanceWatch(getClass(), "ignore", false);
        String pageId1 = "83bfebc8000017ac";
        // All three settings are read from bill parameters under one key, falling back to the
        // defaults shown.
        this.produceBatchLimit = BillParamUtil.getIntegerValue(pageId1, "fi.gl.voucher.entrycheck.producelmt", 100000);
        this.consumeBatchLimit = BillParamUtil.getIntegerValue(pageId1, "fi.gl.voucher.entrycheck.consumelmt", 100000);
        this.beginEntryId = BillParamUtil.getLongValue(pageId1, "fi.gl.voucher.entrycheck.beginid", 0L);
    }

    @Override
    public void run() {

        try {
            innerRun(beginEntryId);
            isAllTaskProduced.getAndSet(true);
            // Covers a last task that finished before isAllTaskProduced was set, when that task
            // could not see both conditions true. With no entries at all, both counts are 0 and
            // success is set here.
            if (finishedTaskCnt.get() == produceTaskCnt.get()) {
                VoucherCheckCacheManager.setSuccess(pageId, Boolean.TRUE);
            }
        } catch (Exception e) {
            LOG.error(logPrefix + ":put a task error", e);
            // Any failure, including an interrupt during a queue wait, sets the abort flag through
            // the consumer.
            this.consumer.getIsAbort().getAndSet(true);
        }
    }

    private void innerRun(long beginEntryId) throws InterruptedException {
        boolean hasNextPage = true;
        // Each pass queries one page after beginEntryId; the parameter moves to the last id read,
        // so the next pass continues where this one stopped.
        while (hasNextPage) {
            hasNextPage = false;
            try (DataSet dataSet = DB.queryDataSet("VoucherEntryCheckProducer.batchLoadEntry",
                    DBRoute.of("fi"),
                    String.format("select top %s fentryid, faccountid, fassgrpid from t_gl_voucherentry where fentryid > %s order by fentryid asc", produceBatchLimit, beginEntryId))) {

                if (!dataSet.hasNext()) {
                    LOG.info("{} has produced completely, producer thread is going to terminate. cost detail:{}", logPrefix, watcher.show());
                } else {
                    watcher.start("produce task " + produceTaskCnt.get());
                    List<EntryParam> entryParams = new ArrayList<>(consumeBatchLimit);
                    for (Row row : dataSet) {
                        beginEntryId = row.getLong("fentryid");
                        entryParams.add(new EntryParam(beginEntryId, row.getLong("faccountid"), row.getLong("fassgrpid")));
                        if (entryParams.size() >= consumeBatchLimit) {
                            int curTaskIndex = produceTaskCnt.incrementAndGet();
                            // A copy is queued because entryParams is cleared and reused for the
                            // next batch right after.
                            CheckTask newTask = new CheckTask(new ArrayList<>(entryParams), consumer, this, taskIdentifier, curTaskIndex, pageId);
                            // offer does not block; on a full queue the producer sleeps two
                            // seconds and retries for as long as the consumer lags.
                            while (!taskQueue.offer(newTask)) {
                                TimeUnit.SECONDS.sleep(2L);
                            }

                            LOG.info("{} put a new task into queue, task index:{}, task size:{}", logPrefix, curTaskIndex, entryParams.size());
                            entryParams.clear();
                        }
                    }

                    // The remainder, smaller than consumeBatchLimit, becomes its own task; the
                    // list is new for each page, so it is passed without a copy.
                    if (!entryParams.isEmpty()) {
                        int curTaskIndex = produceTaskCnt.incrementAndGet();
                        CheckTask newTask = new CheckTask(entryParams, consumer, this, taskIdentifier, curTaskIndex, pageId);
                        while (!taskQueue.offer(newTask)) {
                            TimeUnit.SECONDS.sleep(2L);
                        }

                        LOG.info("{} put a new task into queue, task index:{}, task size:{}", logPrefix, curTaskIndex, entryParams.size());
                    }
                    watcher.stop();
                    // Any non-empty page asks for another pass, even a short one; the loop ends on
                    // the next empty query or once abort is set.
                    hasNextPage = !isAbort.get();

                }
            }
        }
    }

    public static class CheckTask implements Callable {

        public final List<EntryParam> entryParams;

        public final Consumer consumer;

        public final Producer producer;

        public final int curTaskIndex;

        public final String logPrefix;

        public int checkValue = VoucherCheckType.JUST_FOR_DB.getValue() + VoucherCheckType.ASSGRP_NOT_MATCH_ACCOUNT.getValue() + VoucherCheckType.ASSIST_NOT_USE_MASTERID.getValue();
        public final String pageId;

        public final CheckContext checkContext;

        public CheckTask(List<EntryParam> entryParams, Consumer consumer, Producer producer, String taskIdentifier, int curTaskIndex, String pageId) {
            this.entryParams = entryParams;
            this.consumer = consumer;
            this.producer = producer;
            this.curTaskIndex = curTaskIndex;
            this.logPrefix = "consumer for " + taskIdentifier;
            this.pageId = pageId;
            this.checkContext = new CheckContext();
        }

        @Override
        public Void call() throws Exception {
            try {
                // Runs the steps in declaration order, so JUST_FOR_DB fills checkContext before
                // the two checks read it.
                VoucherCheckType.getCheckTypes(checkValue).stream().map(VoucherCheckType::getConsumer).forEach(c -> c.accept(this));
                // The second number is the count produced so far, so it can still grow while the
                // producer is paging.
                VoucherCheckCacheManager.setProgress(this.pageId, String.format("%s/%s", this.curTaskIndex, this.producer.getProduceTaskCnt()));
                // Success is set by whichever of the last finishing task and the producer sees
                // every task finished once producing has finished.
                int finishedCnt = ((VoucherEntryCheckProducer) this.producer).finishedTaskCnt.incrementAndGet();
                if (this.producer.isAllTaskProduced().get() && finishedCnt == this.producer.getProduceTaskCnt().get()) {
                    VoucherCheckCacheManager.setSuccess(this.pageId, Boolean.TRUE);
                }
                LOG.info("{} consumes a task successfully, task index:{}", logPrefix, curTaskIndex);
                return null;

            } catch (Exception e) {
                // A failure becomes an error row with entry id -1 and the stack trace text before
                // it is rethrown; such a task never increments finishedTaskCnt.
                VoucherCheckCacheManager.addErrorData(this.pageId, new CacheValue(-1L, ExceptionUtils.getExceptionStackTraceMessage(e)));
                throw e;
            }
        }
    }

    /**
     * Per-task state passed between the check steps: empty when the task is built and filled by
     * JUST_FOR_DB.
     */
    public static class CheckContext {

        private Map<Object, DynamicObject> accountId2Dyn;

        //hgid , flex , value
        private Table<Long, String, Object> assgrpId2Flex2Value;

        public Map<Object, DynamicObject> getAccountId2Dyn() {
            return accountId2Dyn;
        }

        public void setAccountId2Dyn(Map<Object, DynamicObject> accountId2Dyn) {
            this.accountId2Dyn = accountId2Dyn;
        }

        public Table<Long, String, Object> getAssgrpId2Flex2Value() {
            return assgrpId2Flex2Value;
        }

        public void setAssgrpId2Flex2Value(Table<Long, String, Object> assgrpId2Flex2Value) {
            this.assgrpId2Flex2Value = assgrpId2Flex2Value;
        }
    }

    /**
     * One voucher entry as read from t_gl_voucherentry: its entry id, account id and assist group
     * id.
     */
    public static class EntryParam {
        private final long entryId;

        private final long accountId;

        private final long assgrpId;

        public EntryParam(long entryId, long accountId, long assgrpId) {
            this.entryId = entryId;
            this.accountId = accountId;
            this.assgrpId = assgrpId;
        }

        public long getAccountId() {
            return accountId;
        }

        public long getAssgrpId() {
            return assgrpId;
        }

        public long getEntryId() {
            return entryId;
        }
    }

}
