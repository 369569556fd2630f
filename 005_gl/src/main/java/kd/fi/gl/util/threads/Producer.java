package kd.fi.gl.util.threads;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The producing side of a batch job: run() puts tasks on the queue the Consumer takes them from,
 * counts them, and marks when all are produced. The abort flag is shared with the consumer, which
 * the tasks report to.
 */
public abstract class Producer implements Runnable {

    /**
     * 任务队列
     */
    protected final BlockingQueue<Callable> taskQueue;

    /**
     * 标识
     */
    protected final String taskIdentifier;

    /**
     * 取消标识
     */
    protected final AtomicBoolean isAbort;

    /**
     * 全部任务已生产标识
     */
    protected final AtomicBoolean isAllTaskProduced = new AtomicBoolean(false);

    /**
     * 已生产的任务个数
     */
    protected final AtomicInteger produceTaskCnt = new AtomicInteger(0);

    /**
     * 开始生产的时间
     */
    protected long startTick;

    /**
     * 消费者
     */
    protected Consumer consumer;

    /**
     * The queue and the abort flag are taken as given and are shared with the consumer. Setting
     * isAbort from either side is seen by both.
     */
    protected Producer(BlockingQueue<Callable> sharedQueue, String taskIdentifier, AtomicBoolean isAbort) {
        this.taskQueue = sharedQueue;
        this.taskIdentifier = taskIdentifier;
        this.isAbort = isAbort;
    }

    public void setConsumer(Consumer consumer) {
        this.consumer = consumer;
    }

    public AtomicBoolean getIsAbort() {
        return isAbort;
    }

    /**
     * Returns the flag object itself, so callers read and set its live value.
     */
    public AtomicBoolean isAllTaskProduced() {
        return isAllTaskProduced;
    }

    public AtomicInteger getProduceTaskCnt() {
        return produceTaskCnt;
    }

    /**
     * Never set in this class. It reads 0 until a subclass sets it.
     */
    public long getStartTick() {
        return startTick;
    }
}
