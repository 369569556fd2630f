// Stand-in for the platform type kd.bos.threads.impl.ThreadPoolImpl: not the real platform, only what the general ledger calls.
package kd.bos.threads.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPool;

/** A thread pool over an executor service. */
public class ThreadPoolImpl implements ThreadPool {
    private final ExecutorService executor;

    public ThreadPoolImpl(ExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public void execute(Runnable task) {
        execute(task, RequestContext.get());
    }

    @Override
    public void execute(Runnable task, RequestContext context) {
        RequestContextRunnable run = new RequestContextRunnable(task, context);
        try {
            executor.execute(run);
        } catch (RuntimeException e) { // refused: it will not run
            kd.bos.threads.ThreadPools.done();
            throw e;
        }
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return submit(task, RequestContext.get());
    }

    @Override
    public <T> Future<T> submit(Callable<T> task, RequestContext context) {
        kd.bos.threads.ThreadPools.started();
        try {
            return executor.submit(() -> {
                RequestContext previous = RequestContext.get();
                if (context != null) {
                    RequestContext.set(context);
                }
                try {
                    return task.call();
                } finally {
                    if (previous != null) {
                        RequestContext.set(previous);
                    } else {
                        RequestContext.remove();
                    }
                    kd.bos.threads.ThreadPools.done();
                }
            });
        } catch (RuntimeException e) { // refused: it will not run
            kd.bos.threads.ThreadPools.done();
            throw e;
        }
    }

    @Override
    public void close() {
        executor.shutdown();
    }
}
