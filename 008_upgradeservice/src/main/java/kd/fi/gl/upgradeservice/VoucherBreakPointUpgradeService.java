/*
 * Runs the voucher break-point upgrade as a producer and a consumer that share a bounded task
 * queue and an abort flag. Both are started on the platform thread pool with the current request
 * context. The calling thread waits on the consumer's finish latch. The abort flag then decides
 * the result, which is either a failure or a success with the count of handled items.
 */
package kd.fi.gl.upgradeservice;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPools;
import kd.fi.gl.util.threads.Consumer;

/**
 * 凭证断点数据升级：生产者分批读取凭证断点，消费者并发执行修复任务，等待全部完成后给出结果
 */
public class VoucherBreakPointUpgradeService implements IUpgradeService {

    private static final Log LOG = LogFactory.getLog(VoucherBreakPointUpgradeService.class);

    /**
     * Gives the service's logger to the other classes in the package.
     */
    static Log getLogger() {
        return LOG;
    }

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Because it locks on the class, only one upgrade runs at a time in this JVM, and a second
        // caller waits for the first.
        synchronized (VoucherBreakPointUpgradeService.class) {
            UpgradeResult result = new UpgradeResult();
            int threadParallelism = 4;
            // Capacity is 4 * 2 * 4 = 32 tasks. The true flag makes threads blocked on the queue
            // proceed in arrival order.
            BlockingQueue<Callable> taskQueue = new ArrayBlockingQueue<>(threadParallelism * 2 * 4, true);
            // Either side can set this shared flag to stop the run, and it is read after the latch
            // to pick the result.
            AtomicBoolean isAbort = new AtomicBoolean(false);
            String taskIdentifier = "upgradeVoucherBreakPoint " + RequestContext.getOrCreate().getRequestId();
            try {
                VoucherBreakPointUpgradeProducer producer = new VoucherBreakPointUpgradeProducer(taskQueue, taskIdentifier, isAbort);
                Consumer consumer = new Consumer(taskQueue, taskIdentifier, threadParallelism, producer, isAbort);
                // The two sides refer to each other, so the producer gets the consumer only after
                // both are built and before either starts.
                producer.setConsumer(consumer);
                ThreadPools.executeOnceIncludeRequestContext("fi-gl-voucherbreakpoint-producer", producer, OperationContext.get());
                ThreadPools.executeOnceIncludeRequestContext("fi-gl-voucherbreakpoint-consumer", consumer, OperationContext.get());
                // Blocks until the consumer counts down its latch, so the result is never built
                // while tasks are still running.
                consumer.getFinishLatch().await();
                if (consumer.getIsAbort().get()) {
                    result.setSuccess(false);
                    result.setLog("voucher break point upgrade aborted.");
                } else {
                    result.setSuccess(true);
                    result.setLog(String.format("voucher break point upgrade finished, updated rows: %s",
                            consumer.getTotalHandleItemCnt().get()));
                }
            } catch (InterruptedException e) {
                // Sets the interrupt flag again so callers up the stack still see the interrupt.
                Thread.currentThread().interrupt();
                LOG.error(taskIdentifier + " interrupted: " + e.getMessage(), e);
                result.setSuccess(false);
                result.setErrorInfo(e.getMessage());
            }
            return result;
        }
    }
}
