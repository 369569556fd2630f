package kd.fi.gl.common;

import kd.bos.context.RequestContext;

/**
 * A piece of work handed to another thread that runs under the request context of the thread
 * that made it.
 */
public class Task implements Runnable {

    private final Runnable runnable;

    private final RequestContext requestContext;

    public Task(Runnable runnable) {
        this.runnable = runnable;
        // Captured on the thread that builds the task, not the one that runs it.
        this.requestContext = RequestContext.get();
    }

    @Override
    public void run() {
        // Set before the work runs so it sees the creator's context.
        RequestContext.copyAndSet(requestContext);
        runnable.run();
    }
}
