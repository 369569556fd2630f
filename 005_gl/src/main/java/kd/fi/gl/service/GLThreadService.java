/*
 * Runs general-ledger background work on five named thread pools, each built on an unbounded-queue
 * ThreadPoolExecutor whose raw instance is kept in a shared map keyed by pool name. The static
 * block builds the pools first. It then registers one configuration listener per map entry, so
 * each pool's thread count can be changed at runtime. Every public entry point wraps the caller's
 * task so that the caller's trace id follows it onto the worker thread, and passes the caller's
 * request context with it. The wrappers log each task's start, log and rethrow failures, and log
 * tasks that run past a time threshold. monitor writes the live counters of every registered pool
 * to the log.
 */
package kd.fi.gl.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.impl.ThreadPoolImpl;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;
import kd.fi.gl.util.DataSetHelper;
import kd.sdk.annotation.SdkDeprecated;

@Deprecated
public class GLThreadService {

    private static final Log LOG = LogFactory.getLog(GLThreadService.class);
    /**
     * genThreadPoolExecutor fills this map as each pool is built, and the resize listeners and
     * monitor read it. It holds the raw executor rather than the wrapped ThreadPool, so resizing
     * and the counters act on the real pool. Static initializers run in textual order, so this
     * field exists before the static block below uses it.
     */
    private static final Map<String, ThreadPoolExecutor> ThreadPoolExecutorHolder = new ConcurrentHashMap<>(16);
    private static ThreadPool BALANCE_CALCULATED;
    private static ThreadPool ACCT_CALCULATED;
    private static ThreadPool COMMON_ASYNC_TASK;
    private static ThreadPool PAGE_ASYNC_TASK;
    private static ThreadPool PARELLEL_COMPUTE;

    static {
        // The numbers are core and maximum threads. With the unbounded queue only the core count
        // takes effect, so this pool runs at most 6 tasks at once until reconfigured, and further
        // tasks wait in the queue.
        BALANCE_CALCULATED = GLThreadPool.createCachedExecutorService("fi.gl.calculate_balance", 6, 12);
        ACCT_CALCULATED = GLThreadPool.createCachedExecutorService("fi.gl.calculate_acct", 5, 8);
        COMMON_ASYNC_TASK = GLThreadPool.createCachedExecutorService("fi.gl.common_async", 6, 10);
        PAGE_ASYNC_TASK = GLThreadPool.createCachedExecutorService("fi.gl.page_async", 4, 6);
        PARELLEL_COMPUTE = GLThreadPool.createCachedExecutorService("fi.gl.paralleling_compute", 8, 10);
        // This runs only after all five pools exist, because only then does the map hold every
        // pool. Each pool listens to a key built from its own name, e.g.
        // fi.gl.calculate_acct.pool_maxthread.
        ThreadPoolExecutorHolder.entrySet().forEach(p -> ConfigurationUtil.observeChange(p.getKey() + ".pool_maxthread",
                new ConfigurationChangeListener() {
                    @Override
                    public void onChange(Object key, Object newValue) {
                        //更新线程池的大小
                        LOG.info("update thread pool thread size to {}", newValue);
                        Integer newMaxThread = null;
                        try {
                            // Surrounding spaces are trimmed, so " 15 " becomes 15. A non-numeric
                            // value leaves newMaxThread null, and the change is then ignored.
                            newMaxThread = Integer.valueOf(newValue.toString().trim());
                        } catch (NumberFormatException e) {
                            newMaxThread = null;
                        }
                        // Zero and negative counts are ignored too. Example: a pool at core 6, max
                        // 12 gets the value 20, so max becomes 20 and then core becomes 20. A
                        // later value of 4 sets core to 4 and leaves max at 20.
                        if (newMaxThread != null && newMaxThread > 0) {
                            LOG.info("updated thread pool thread size to {}", newMaxThread);
                            // The max size is raised only when needed to fit the new core size.
                            // With an unbounded queue, threads above the core size are only
                            // created when the queue is full, which never happens, so the core
                            // size is the number of threads that actually run.
                            if (newMaxThread > p.getValue().getMaximumPoolSize()) {
                                // Max is raised before core is set, so the core size never exceeds
                                // the max while the two change.
                                p.getValue().setMaximumPoolSize(newMaxThread);
                            }
                            p.getValue().setCorePoolSize(newMaxThread);
                        }
                    }
                }));
    }

    public static void ayncCallBalance(String taskName, Runnable runnable) {
        // The request context and the trace id are both taken on the calling thread, and the
        // method returns without waiting for the task.
        BALANCE_CALCULATED.execute(new RunnableEnhance(taskName, runnable), RequestContext.getOrCreate());
    }

    public static <T> Future<T> computeAcct(Callable<T> task) {
        // Every task on this pool is logged under the fixed name acct. The Future yields the
        // callable's result or the exception it threw.
        return ACCT_CALCULATED.submit(new CallableEnhance<>("acct", task), RequestContext.getOrCreate());
    }

    public static void ayncCommonTask(String taskName, Runnable runnable) {
        COMMON_ASYNC_TASK.execute(new RunnableEnhance(taskName, runnable), RequestContext.getOrCreate());
    }

    @SdkDeprecated
    public static void ayncPageLoadingTask(String taskName, Runnable runnable) {
        PAGE_ASYNC_TASK.execute(new RunnableEnhance(taskName, runnable), RequestContext.getOrCreate());
    }

    /**
     * This shares the parallel-compute pool with submit, so both kinds of task compete for its 8
     * core threads.
     */
    public static <T> Future<T> submitAndGetResult(String taskName, Callable<T> task) {
        return PARELLEL_COMPUTE.submit(new CallableEnhance<>(taskName, task), RequestContext.getOrCreate());
    }

    public static void submit(String taskName, Runnable task) {
        PARELLEL_COMPUTE.execute(new RunnableEnhance(taskName, task), RequestContext.getOrCreate());
    }

    /**
     * Builds a nine-column table with one row per registered pool, in map iteration order, and
     * writes it as a single warn-level log entry. Each counter is read separately, so a row is not
     * one consistent snapshot.
     */
    public static void monitor() {
        List<String> fields = new ArrayList<>(8);
        fields.add("PoolName");
        fields.add("CorePoolSize");
        fields.add("MaximumPoolSize");
        fields.add("PoolSize");
        fields.add("LargestPoolSize");
        fields.add("ActiveCount");
        fields.add("CompletedTaskCount");
        fields.add("TaskCount");
        fields.add("Queue_size");
        List<DataType> dataTypes = new ArrayList<>(8);
        // One type per field keeps the type list the same length as the field list.
        for (int i = 0; i < fields.size(); i++) {
            dataTypes.add(DataType.StringType);
        }
        List<List<Object>> values = new ArrayList<>(8);
        ThreadPoolExecutorHolder.entrySet().forEach(kv -> {
            List<Object> row = new ArrayList<>(8);
            String poolName = kv.getKey();
            ThreadPoolExecutor executor = kv.getValue();
            row.add(poolName);
            row.add(executor.getCorePoolSize());
            row.add(executor.getMaximumPoolSize());
            row.add(executor.getPoolSize());
            row.add(executor.getLargestPoolSize());
            row.add(executor.getActiveCount());
            row.add(executor.getCompletedTaskCount());
            row.add(executor.getTaskCount());
            row.add(executor.getQueue().size());
            values.add(row);
        });
        DataSet infoDS = DataSetHelper.createDatSet(GLThreadService.class, fields, dataTypes, values);
        LOG.warn("gl_thread_monitor:\n" + String.join("\n", DataSetHelper.printDataSet(infoDS, 1000, null)));
    }

    private static class GLThreadPool {
        private static ThreadPool createCachedExecutorService(String poolName, int coreThread, int maxThread) {
            // The holder gets the raw executor inside genThreadPoolExecutor, and callers get the
            // wrapped platform ThreadPool.
            return new ThreadPoolImpl(ThreadLifeCycleManager.wrapExecutorService(genThreadPoolExecutor(poolName, coreThread, maxThread)));
        }

        private static ThreadPoolExecutor genThreadPoolExecutor(String poolName, int coreThread, int maxThread) {
            // The 10-second keep-alive combined with allowCoreThreadTimeOut below means idle
            // threads, core ones included, exit after 10 seconds. An idle pool therefore shrinks
            // to zero threads and starts new ones on demand.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(coreThread, maxThread, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new ThreadFactory() {
                private AtomicInteger atomicInteger = new AtomicInteger(0);

                @Override
                public Thread newThread(Runnable r) {
                    // The counter is per pool and never reset, so names run
                    // fi.gl.calculate_acct-1, -2 and keep climbing as timed-out threads are
                    // replaced.
                    return new Thread(r, poolName + "-" + atomicInteger.incrementAndGet());
                }
            });
            executor.allowCoreThreadTimeOut(true);
            // A second pool built under the same name would replace the first in the map.
            ThreadPoolExecutorHolder.put(poolName, executor);
            return executor;
        }
    }

    /**
     * The constructor runs on the submitting thread and captures its trace id. run reapplies that
     * id on the worker, so log lines from both threads share one trace.
     */
    private static class RunnableEnhance implements Runnable {
        private final String parentTraceId;
        private final String taskName;
        private final Runnable runnable;

        public RunnableEnhance(String taskName, Runnable runnable) {
            super();
            this.taskName = taskName;
            this.parentTraceId = TraceIdUtil.getCurrentTraceIdString();
            this.runnable = runnable;
        }

        @Override
        public void run() {
            // Skipped when the caller had no trace id, which leaves whatever id the worker thread
            // already holds.
            if (StringUtils.isNotEmpty(parentTraceId)) {
                TraceIdUtil.setCurrentTraceId(parentTraceId);
            }
            LOG.info("start GL_thread_bind, thread name:{}, name: {}, traceid: {}", Thread.currentThread().getName(),
                    this.taskName, RequestContext.getOrCreate().getTraceId());
            long tick = System.currentTimeMillis();
            try {
                this.runnable.run();
            } catch (Exception e) {
                LOG.error(String.format("thread name: %s, task: %s, execution error: %s", Thread.currentThread().getName(),
                        this.taskName, e.getMessage()), e);
                // Only unchecked exceptions can reach this point, so the rethrow needs no throws
                // clause.
                throw e;
            } finally {
                // Runs on success and failure alike. A task taking 2500 ms is logged, one taking
                // exactly 2000 ms is not.
                if ((System.currentTimeMillis() - tick) > PERFORMANCE_THRESHOLD) {
                    LOG.info("performance monitor GL_thread_bind, thread name:{}, name: {}, traceid: {}, cost time: {}", Thread.currentThread().getName(),
                            this.taskName, RequestContext.getOrCreate().getTraceId(), System.currentTimeMillis() - tick);
                }
            }
        }
    }

    /**
     * Works like RunnableEnhance for callables, but also copies the trace id into the worker's
     * request context and logs the operation context at start.
     */
    private static class CallableEnhance<V> implements Callable<V> {
        private final String parentTraceId;
        private final String taskName;
        private final Callable<V> callable;

        public CallableEnhance(String taskName, Callable<V> callable) {
            super();
            this.taskName = taskName;
            this.parentTraceId = TraceIdUtil.getCurrentTraceIdString();
            this.callable = callable;
        }

        @Override
        public V call() throws Exception {
            if (StringUtils.isNotEmpty(this.parentTraceId)) {
                TraceIdUtil.setCurrentTraceId(this.parentTraceId);
                RequestContext.get().setTraceId(this.parentTraceId);
            }
            LOG.info("start GL_thread_bind, thread name:{}, name: {}, traceid: {}, OperationContext: {}", Thread.currentThread().getName(),
                    this.taskName, RequestContext.getOrCreate().getTraceId(), OperationContext.get());
            long tick = System.currentTimeMillis();
            try {
                return this.callable.call();
            } catch (Exception e) {
                LOG.error(String.format("thread name: %s, task: %s, execution error: %s", Thread.currentThread().getName(),
                        this.taskName, e.getMessage()), e);
                // The rethrown exception reaches the caller through the Future.
                throw e;
            } finally {
                if ((System.currentTimeMillis() - tick) > PERFORMANCE_THRESHOLD) {
                    LOG.info("performance monitor GL_thread_bind, thread name:{}, name: {}, traceid: {}, cost time: {}", Thread.currentThread().getName(),
                            this.taskName, RequestContext.getOrCreate().getTraceId(), System.currentTimeMillis() - tick);
                }
            }
        }
    }

    /**
     * Milliseconds, compared with the elapsed System.currentTimeMillis time in both wrappers.
     */
    private static final long PERFORMANCE_THRESHOLD = 2000;
}
