// Stand-in for the platform type kd.bos.threads.ThreadPool: not the real platform, only what the general ledger calls.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

/** A pool of threads; tasks run with the request context they are given. */
public interface ThreadPool {
    void execute(Runnable task);

    void execute(Runnable task, RequestContext context);

    <T> Future<T> submit(Callable<T> task);

    <T> Future<T> submit(Callable<T> task, RequestContext context);

    void close();
}
