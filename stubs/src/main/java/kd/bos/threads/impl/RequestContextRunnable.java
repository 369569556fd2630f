// Stand-in for the platform type kd.bos.threads.impl.RequestContextRunnable: not the real platform, only what the general ledger calls.
package kd.bos.threads.impl;

import kd.bos.context.RequestContext;

/** Runs a task with a request context set on the running thread, then puts the previous one back; counted as background work from its creation until it has run. */
public class RequestContextRunnable implements Runnable {
    private final Runnable task;
    private final RequestContext context;

    public RequestContextRunnable(Runnable task, RequestContext context) {
        this.task = task;
        this.context = context;
        kd.bos.threads.ThreadPools.started();
    }

    @Override
    public void run() {
        RequestContext previous = RequestContext.get();
        if (context != null) {
            RequestContext.set(context);
        }
        try {
            task.run();
        } finally {
            if (previous != null) {
                RequestContext.set(previous);
            } else {
                RequestContext.remove();
            }
            kd.bos.threads.ThreadPools.done();
        }
    }
}
