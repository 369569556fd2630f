// Stand-in for the platform type kd.bos.threads.ThreadPools: not the real platform, only what the general ledger calls.
package kd.bos.threads;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.threads.impl.RequestContextRunnable;

public class ThreadPools {
    private static int running;

    /** Stand-in only: a task was handed to a pool (or thread) of the platform; done() when it has ended. */
    public static synchronized void started() {
        running++;
    }

    public static synchronized void done() {
        running--;
        ThreadPools.class.notifyAll();
    }

    /** Stand-in only: waits until the background work handed to the platform's pools has ended (at most ten minutes). */
    public static synchronized void awaitBackground() throws InterruptedException {
        long end = System.currentTimeMillis() + 600_000L;
        while (running > 0 && System.currentTimeMillis() < end) {
            ThreadPools.class.wait(1000L);
        }
    }

    /** Runs a task once on a new thread named by the caller, with the current request and operation contexts. */
    public static void executeOnceIncludeRequestContext(String name, Runnable task, OperationContext operationContext) {
        RequestContext rc = RequestContext.get();
        Thread t = new Thread(new RequestContextRunnable(() -> {
            OperationContext.set(operationContext);
            try {
                task.run();
            } finally {
                OperationContext.remove();
            }
        }, rc), name);
        t.setDaemon(true);
        t.start();
    }
}
