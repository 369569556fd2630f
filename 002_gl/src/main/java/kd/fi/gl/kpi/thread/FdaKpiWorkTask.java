package kd.fi.gl.kpi.thread;

import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;

/**
 * 财务分析指标计算任务: one unit of KPI work run on the FDA task pool by FdaWorkTaskManager. The request
 * context of the thread that creates the task is kept, so the work runs for the same user and account.
 */
public abstract class FdaKpiWorkTask<V> implements Callable<V> {

    private final RequestContext requestContext;

    protected FdaKpiWorkTask() {
        // The context is captured on the creating thread. Reading it later in call would give the
        // pool thread's context instead of the caller's.
        this.requestContext = RequestContext.get();
    }

    public RequestContext getRequestContext() {
        return requestContext;
    }

    @Override
    public V call() throws Exception {
        return doWork();
    }

    /**
     * 指标计算
     */
    protected abstract V doWork() throws Exception;
}
