/*
 * Takes Callables from a queue shared with a Producer and hands each one to ThreadService. It
 * throttles so that at most about twice the parallelism are submitted but unfinished. One
 * AtomicBoolean is shared with the producer, and a task failure, the force-cancel parameter or an
 * error in the loop sets it, stopping both sides. finishLatch is released when the last produced
 * task finishes, on abort, or when run ends, and callers wait on it through getFinishLatch. The
 * loop exits once the producer is done and the consumed count equals the produced count.
 */
package kd.fi.gl.util.threads;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.util.BillParamUtil;

public class Consumer implements Runnable {

    /**
     * 日志
     */
    private static final Log LOG = LogFactory.getLog(Consumer.class);

    /**
     * 任务队列
     */
    private final BlockingQueue<Callable> taskQueue;

    /**
     * 标识
     */
    private final String taskIdentifier;

    /**
     * 并行度
     */
    private final int threadParallelism;

    /**
     * 任务完成标识
     */
    private final CountDownLatch finishLatch;

    /**
     * 生产者
     */
    private Producer producer;

    /**
     * 全部已提交标识
     */
    private final AtomicBoolean isAllSubmitted = new AtomicBoolean(false);

    /**
     * 提交任务数
     */
    private AtomicInteger submittedTaskCnt = new AtomicInteger(0);

    /**
     * 取消标识
     */
    private final AtomicBoolean isAbort;

    /**
     * 消费的任务个数
     */
    private AtomicInteger consumedTaskCnt = new AtomicInteger(0);

    /**
     * Read here only for the completion log; callers reach it through getTotalHandleItemCnt.
     */
    private AtomicLong totalHandleItemCnt = new AtomicLong(0);

    public AtomicLong getTotalHandleItemCnt() {
        return totalHandleItemCnt;
    }

    public Consumer(BlockingQueue<Callable> sharedQueue, String taskIdentifier, int threadParallelism, Producer producer, AtomicBoolean isAbort) {
        this.taskQueue = sharedQueue;
        this.taskIdentifier = taskIdentifier;
        this.threadParallelism = threadParallelism;
        this.producer = producer;
        // With a count of 1, the first countDown releases the waiters and later calls have no
        // effect.
        this.finishLatch = new CountDownLatch(1);
        this.isAbort = isAbort;

        // This is a reference comparison: both sides must hold the very same AtomicBoolean so that
        // an abort on either side is seen by the other.
        if (producer.getIsAbort() != this.isAbort) {
            throw new IllegalStateException("tha variable isAbort must be in the same on producer and consumer.");
        }
    }

    @Override
    public void run() {

        final String logPrefix = taskIdentifier;

        // For identifier T, the key is "fi.gl.batchprocess.T.iscancel". It is read before each
        // task is submitted.
        final String keyOfForceCancel = String.format("fi.gl.batchprocess.%s.iscancel", taskIdentifier);
        LOG.info(logPrefix + ", force cancel property key:" + keyOfForceCancel);

        long startConsumeTick = System.currentTimeMillis();

        try {
            while (!this.isAbort.get()) {
                // 消费者提交的任务数超过 2*线程并行度后，休眠
                if ((this.submittedTaskCnt.get() - this.consumedTaskCnt.get()) >= this.threadParallelism * 2) {
                    // For example, with parallelism 4 the loop pauses while 8 or more submitted
                    // tasks are still unfinished.
                    Thread.sleep(1000L);
                    continue;
                }

                try {
                    // The producer's done flag is read before polling, so an empty poll with the
                    // flag set means nothing more will be enqueued.
                    boolean hadProducerStop = this.producer.isAllTaskProduced().get();
                    // The bounded wait makes the loop recheck isAbort at least once a second.
                    final Callable headTask = taskQueue.poll(1, TimeUnit.SECONDS);
                    if (null == headTask) {
                        if (hadProducerStop) {
                            this.isAllSubmitted.getAndSet(true);

                            // 生产者已停止且所有任务都已消费完，才退出
                            if (this.consumedTaskCnt.get() == this.producer.getProduceTaskCnt().get()) {
                                LOG.info(logPrefix + "consumer, all task had been submitted:" + this.submittedTaskCnt.get());
                                break;
                            }

                            // All tasks are submitted but some are still running, so the loop
                            // waits and rechecks.
                            Thread.sleep(1_000L);
                        }
                    } else {
                        final boolean isForceCancel = Boolean.parseBoolean(BillParamUtil.getBillParamValue("83bfebc8000017ac", keyOfForceCancel, "false"));
                        if (isForceCancel) {
                            LOG.error(logPrefix + "consumer, ABORT on force cancel");
                            // Setting the shared flag also stops the producer; the task just
                            // polled is dropped without running.
                            this.isAbort.getAndSet(true);
                            break;
                        }

                        ThreadService.execute(() -> {
                            long oneTaskTick = System.currentTimeMillis();
                            try {
                                headTask.call();
                            } catch (Exception e) {
                                // A single failing task aborts the whole batch.
                                this.isAbort.getAndSet(true);
                                LOG.error(logPrefix + "failed on: " + e.getMessage(), e);
                            } finally {
                                // The count is incremented in finally so that failed tasks still
                                // advance the throttle and the exit check.
                                int curTaskIndex = this.consumedTaskCnt.incrementAndGet();
                                LOG.info(logPrefix + "consumer, task " + curTaskIndex + " consumed, cost:" + (System.currentTimeMillis() - oneTaskTick));

                                // For example, if the producer finished with 10 tasks, the task
                                // whose increment returns 10 is the last one and releases the
                                // latch.
                                boolean isFullSuccess = (!isAbort.get()) && this.producer.isAllTaskProduced().get() && (curTaskIndex == this.producer.getProduceTaskCnt().get());

                                if (isAbort.get() || isFullSuccess) {
                                    LOG.info(logPrefix + String.format("consumer, all tasks are processed successfully: %s, subitem processed: %s, cost: %s",
                                            !isAbort.get(), totalHandleItemCnt.get(), (System.currentTimeMillis() - startConsumeTick)));
                                    finishLatch.countDown();
                                }
                            }
                        }, TaskType.GL_BATCH_PROCESS_PRODUCER_CONSUMER);

                        // The count is incremented only after the hand-off; if execute throws, the
                        // outer catch aborts without counting the task.
                        this.submittedTaskCnt.getAndIncrement();
                    }
                } catch (Exception e) {
                    this.isAbort.getAndSet(true);
                    LOG.error(logPrefix + "consumer,ABNORMAL ABORT, produce task: " + producer.getProduceTaskCnt().get() + ", consumed task: " + this.consumedTaskCnt.get());
                    break;
                }
            }
        } catch (Exception e) {
            LOG.error(logPrefix + "consumer, give up all tasks on " + e.getMessage(), e);
        } finally {
            LOG.info(logPrefix + "consumer_exit, cost:" + (System.currentTimeMillis() - startConsumeTick));
            // Releases waiters however the loop ends, including aborts where submitted tasks may
            // still be running.
            this.finishLatch.countDown();
        }
    }

    public CountDownLatch getFinishLatch() {
        return this.finishLatch;
    }

    public AtomicInteger getConsumedTaskCnt() {
        return consumedTaskCnt;
    }

    public AtomicBoolean getIsAbort() {
        return isAbort;
    }

    public AtomicBoolean getIsAllSubmitted() {
        return isAllSubmitted;
    }

    public AtomicInteger getSubmittedTaskCnt() {
        return submittedTaskCnt;
    }
}
