// Stand-in for the platform type kd.bos.schedule.form.BackgroundTaskSubscriber: not the real platform, only what the general ledger calls.
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.TaskRunner;

/** Watches a background task until it ends; the ended task stays in the background task list until the user clicks it. */
public class BackgroundTaskSubscriber implements Runnable {
    private final RequestContext requestContext;
    private final JobFormInfo jobFormInfo;
    private final String taskId;

    public BackgroundTaskSubscriber(RequestContext requestContext, JobFormInfo jobFormInfo, String taskId) {
        this.requestContext = requestContext;
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
    }

    @Override
    public void run() {
        RequestContext.set(requestContext);
        TaskInfo info = TaskRunner.queryTask(taskId);
        while (info != null && !info.isTaskEnd()) {
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            info = TaskRunner.queryTask(taskId);
        }
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }
}
