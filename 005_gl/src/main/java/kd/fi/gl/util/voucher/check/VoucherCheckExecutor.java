/*
 * Runs a background check of voucher entries for one page and passes its results back to that
 * page's progress bar through a distributed cache. execute links a producer thread and a consumer
 * thread through a shared bounded queue and abort flag. Tasks taken from the queue write progress
 * text, a success flag and error rows under cache keys built from the page id. onProgress reads
 * those keys on each poll, adds new error rows to the page's grid and consumes the success flag.
 */
package kd.fi.gl.util.voucher.check;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.mvc.SessionManager;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.util.threads.Consumer;

public class VoucherCheckExecutor implements ProgresssListener {

    /**
     * Selects both the view whose model receives error rows and the cache keys of this run; the
     * producer and every task carry the same value.
     */
    private final String pageId;

    public VoucherCheckExecutor(String pageId) {
        this.pageId = pageId;
    }

    /** 启动凭证分录检查的生产者线程和消费者线程 */
    public void execute() {
        // Capacity 40 limits how many batches wait unconsumed; while the queue is full the
        // producer retries every two seconds.
        BlockingQueue<Callable> taskQueue = new ArrayBlockingQueue<>(40);
        AtomicBoolean isAbort = new AtomicBoolean(false);
        // Both threads prefix their log lines with this, which keeps concurrent runs apart in the
        // logs.
        String taskIdentifier = "checkVoucher-" + RequestContext.getOrCreate().getTraceId();
        VoucherEntryCheckProducer producer = new VoucherEntryCheckProducer(taskQueue, taskIdentifier, isAbort, this.pageId);
        Consumer consumer = new Consumer(taskQueue, taskIdentifier, 1, producer, isAbort);
        // Must happen before the producer starts, because each CheckTask is built with the
        // producer's consumer reference and the producer's error path sets the abort flag through
        // it.
        producer.setConsumer(consumer);
        ThreadService.execute(producer, TaskType.GL_CHECK_VOUCHER_PRODUCER,null, OperationContext.get());
        ThreadService.execute(consumer, TaskType.GL_CHECK_VOUCHER_CONSUMER, null, OperationContext.get());
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {

        // The bar stays at 50 until the run is reported done; the real position is given only by
        // the text.
        progressEvent.setProgress(50);
        // The text is the last finished task's index over the tasks produced so far, for example
        // 3/5, or null before any task finishes.
        String progress = VoucherCheckCacheManager.getProgress(this.pageId);
        progressEvent.setText(progress);

        // Success is a one-shot signal: resetting it to false after showing 100 means later polls
        // start from false again.
        if (VoucherCheckCacheManager.isSuccess(this.pageId)) {
            progressEvent.setProgress(100);
            VoucherCheckCacheManager.setSuccess(pageId, Boolean.FALSE);
        }

        // The list is drained rather than read, so each error row reaches the grid only once
        // across polls.
        List<CacheValue> errorDatas = VoucherCheckCacheManager.getAndClearErrorDatas(this.pageId);
        if (CollectionUtils.isNotEmpty(errorDatas)) {
            AbstractFormDataModel model = (AbstractFormDataModel)SessionManager.getCurrent().getView(this.pageId).getModel();
            TableValueSetter valueSetter = new TableValueSetter(new String[]{"voucherid","errortype"});
            // Each error becomes one row, with the entry id in voucherid and the message in
            // errortype; task failures show id -1 and a stack trace.
            errorDatas.forEach(data -> valueSetter.addRow(new Object[]{data.entryId,data.errorInfo}));

            model.batchCreateNewEntryRow("entryentity1", valueSetter);
        }
    }

    //缓存检查结果，以 pageId 区分检查任务
    public static class VoucherCheckCacheManager {
        /**
         * All keys end with the pageId, so checks on different pages do not mix; the lock prefix
         * guards only the error list.
         */
        private static final String DATA_PREFIX = "VoucherChecker$ErrorData$";
        private static final String PROGRESS_PREFIX = "VoucherChecker$Progress$";
        private static final String FLAG_PREFIX = "VoucherChecker$Success$";
        private static final String LOCK_PREFIX = "fi/gl/VoucherChecker/ErrorData/";

        public static void setSuccess(String pageId, Boolean flag) {
            getCache().put(FLAG_PREFIX + pageId, flag.toString());
        }

        public static Boolean isSuccess(String pageId) {
            String flag = (String)getCache().get(FLAG_PREFIX + pageId);
            // A missing key, as before the first setSuccess, reads as false.
            return flag == null ? Boolean.FALSE : Boolean.parseBoolean(flag);
        }

        public static void addErrorData(String pageId, CacheValue... cacheValue) {
            // Values are serialized before the lock is taken, so the locked section holds only the
            // append.
            String[] values = Arrays.stream(cacheValue).map(SerializationUtils::toJsonString).toArray(String[]::new);
            try (DLock lock = DLock.create(LOCK_PREFIX + pageId)) {
                lock.lock();
                getCache().addList(DATA_PREFIX + pageId, values);
            }
        }

        public static List<CacheValue> getAndClearErrorDatas(String pageId) {
            String[] list;
            try (DLock lock = DLock.create(LOCK_PREFIX + pageId)) {
                lock.lock();
                list = getCache().getList(DATA_PREFIX + pageId);
                getCache().remove(DATA_PREFIX + pageId);
            }
            // Reading and removing happen under the same lock as appending, so no entry is added
            // between getList and remove.
            return Arrays.stream(list).map(v -> SerializationUtils.fromJsonString(v, CacheValue.class)).collect(Collectors.toList());
        }

        public static void setProgress(String pageId, String val) {
            getCache().put(PROGRESS_PREFIX + pageId, val);
        }

        public static String getProgress(String pageId) {
            return getCache().get(PROGRESS_PREFIX + pageId);
        }

        private static DistributeSessionlessCache getCache() {
            // The cache region is named per account id, so pageId keys need to be unique only
            // within one account.
            return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CacheKeyUtil.getAcctId() + "VoucherCheckCacheManager");
        }

    }

    /**
     * Carries one error row from a check task to the page; it is stored in the cache as JSON and
     * read back on poll.
     */
    protected static class CacheValue implements Serializable {
        private static final long serialVersionUID = -1L;
        private Long entryId;
        private String errorInfo;

        public CacheValue() {
        }

        public CacheValue(Long entryId, String errorInfo) {
            this.entryId = entryId;
            this.errorInfo = errorInfo;
        }

        public Long getEntryId() {
            return entryId;
        }

        public String getErrorInfo() {
            return errorInfo;
        }
    }

}
