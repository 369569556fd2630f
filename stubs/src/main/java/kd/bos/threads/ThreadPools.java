// Stand-in for the platform type kd.bos.threads.ThreadPools: not the real platform, only what the general ledger calls.
package kd.bos.threads;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.threads.impl.RequestContextRunnable;

public class ThreadPools {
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
