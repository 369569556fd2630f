// Stand-in for the platform type kd.bos.schedule.form.AbstractTaskClick: not the real platform, only what the general ledger calls.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.TaskRunner;
import kd.bos.schedule.form.event.ClickEventArgs;

public abstract class AbstractTaskClick {
    private String taskId;
    private JobFormInfo jobFormInfo;
    private IFormView mainView;
    private IFormView parentView;

    public void click(ClickEventArgs e) {
    }

    public void init(String taskId, JobFormInfo jobFormInfo, IFormView mainView, IFormView parentView) {
        this.taskId = taskId;
        this.jobFormInfo = jobFormInfo;
        this.mainView = mainView;
        this.parentView = parentView;
    }

    public String getTaskId() {
        return taskId;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public IFormView getMainView() {
        return mainView;
    }

    public IFormView getParentView() {
        return parentView;
    }

    public TaskInfo queryTask() {
        return TaskRunner.queryTask(taskId);
    }

    public void setProgressPageId(String pageId) {
        TaskClientProxy.setProgressPageId(taskId, pageId);
    }

    public boolean isExistProgressForm() {
        String pageId = TaskClientProxy.getProgressPageId(taskId);
        return pageId != null && !pageId.isEmpty();
    }


}
