// Stand-in for the platform type kd.bos.ext.fi.thread.ThreadService: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;

/** Runs tasks on a shared pool; each task runs with the caller's request (and operation) context. */
public class ThreadService {
    private static final AtomicInteger COUNTER = new AtomicInteger();
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "fi-thread-" + COUNTER.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    public static <T> Future<T> submit(Callable<T> task, TaskType type) {
        return submit(task, type, RequestContextCreator.createForThreadPool());
    }

    public static <T> Future<T> submit(Callable<T> task, TaskType type, RequestContext rc) {
        OperationContext oc = OperationContext.get();
        kd.bos.threads.ThreadPools.started(); // background work until it has run
        return POOL.submit(() -> {
            RequestContext.set(rc);
            OperationContext.set(oc);
            try {
                return task.call();
            } finally {
                RequestContext.remove();
                OperationContext.remove();
                kd.bos.threads.ThreadPools.done();
            }
        });
    }

    public static void execute(Runnable task, TaskType type) {
        execute(task, type, RequestContextCreator.createForThreadPool(), OperationContext.get());
    }

    public static void execute(Runnable task, TaskType type, RequestContext rc) {
        execute(task, type, rc, OperationContext.get());
    }

    public static void execute(Runnable task, TaskType type, RequestContext rc, OperationContext oc) {
        final RequestContext ctx = rc != null ? rc : RequestContextCreator.createForThreadPool();
        kd.bos.threads.ThreadPools.started(); // background work until it has run
        POOL.execute(() -> {
            RequestContext.set(ctx);
            OperationContext.set(oc);
            try {
                task.run();
            } finally {
                RequestContext.remove();
                OperationContext.remove();
                kd.bos.threads.ThreadPools.done();
            }
        });
    }
}
