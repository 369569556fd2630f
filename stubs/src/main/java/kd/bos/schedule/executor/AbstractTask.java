// Stand-in for the platform type kd.bos.schedule.executor.AbstractTask: not the real platform, only what the general ledger calls.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTask {
    protected String taskId;
    protected RequestContext requestContext;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public MessageHandler getMessageHandle() {
        return null;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void feedbackProgress(int progress) {
        feedbackProgress(progress, null, null);
    }

    public void feedbackProgress(int progress, String desc, Map<String, ?> customData) {
        TaskInfo info = TaskRunner.queryTask(taskId);
        if (info != null) {
            info.setProgress(progress);
            info.setDesc(desc);
        }
        if (customData != null) {
            feedbackCustomdata(customData);
        }
    }

    public void feedbackCustomdata(Map<String, ?> data) {
        TaskRunner.setData(taskId, data);
    }

    public boolean isStop() {
        TaskInfo info = TaskRunner.queryTask(taskId);
        return info != null && (info.isStop() || TaskRunner.isStopRequested(taskId));
    }

    public void stop() {
        throw new StopTaskException(taskId);
    }
}
