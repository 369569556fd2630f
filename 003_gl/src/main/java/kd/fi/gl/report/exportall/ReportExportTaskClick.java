/*
 * Handles a click on a report export job in the background task list. click looks the task up;
 * while it is still running, it reopens the modal progress form with the job's parameters and task
 * id. Once the task has ended, click shows either the platform failure or the failure flag in the
 * task's data, or else opens the export detail form and removes the task from the client list.
 * After either branch, a form action is sent to the parent view when that view is a different page
 * from the main view.
 */
package kd.fi.gl.report.exportall;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.fi.gl.util.GLApp;

/**
 * 报表导出-后台任务列表相关事件处理
 */
public class ReportExportTaskClick extends AbstractTaskClick {
    
    @Override
    public void click(ClickEventArgs e) {
        super.click(e);
        TaskInfo taskInfo = queryTask();
        // An unknown task ends the handler here: no form is shown and no action is sent to the
        // parent.
        if (taskInfo == null) {
            return;
        }
        if (!taskInfo.isTaskEnd()) {
            showProgress();
        } else {
            complete(taskInfo);
        }
        sendActionToParent();
    }
    
    void sendActionToParent() {
        IFormView view = getParentView();
        // The page-id check stops the main view from sending an action to its own page when the
        // parent is the main view itself.
        if (view != null && !StringUtils.equals(getMainView().getPageId(), view.getPageId())) {
            getMainView().sendFormAction(view);
        }
    }
    
    void showProgress() {
        if (isExistProgressForm()) {
            return;
        }
        IFormView view = getParentView();
        JobFormInfo jobFormInfo = getJobFormInfo();
        if (view != null && jobFormInfo != null) {
            FormShowParameter showParameter = newProgressFormShowParam(jobFormInfo);
            view.showForm(showParameter);
            setProgressPageId(showParameter.getPageId());
        } else {
            getMainView().showMessage(ResManager.loadKDString("启动引出任务的列表界面已关闭，无法再打开引出进度界面。",//
                    "ReportExportTaskClick_0", //
                    GLApp.instance.formpluginModule()));
        }
    }
    
    FormShowParameter newProgressFormShowParam(JobFormInfo jobFormInfo) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("gl_reportexportall_subsi");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The job's params go in first and the two export_ keys after, so these keys override job
        // params of the same name. The progress plugin reads export_taskid before its page cache,
        // which makes it poll this task rather than dispatch a new one.
        showParameter.getCustomParams().putAll(jobFormInfo.getParams());
        showParameter.getCustomParams().put("export_jobforminfo",
                SerializationUtils.toJsonString(jobFormInfo));
        showParameter.getCustomParams().put("export_taskid", getTaskId());
        return showParameter;
    }
    
    void complete(TaskInfo taskInfo) {
        IFormView view = getParentView();
        if (view == null) {
            view = getMainView();
        }
        final String strData = taskInfo.getData();
        
        if (taskInfo.isFailure() || StringUtils.isBlank(strData)) {
            showFailMessage(view, taskInfo);
        } else {
            // 任务返回失败标记时显示失败信息
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) SerializationUtils.fromJsonString(strData, Map.class);
            // A task can end without a platform failure yet still report one in its data, e.g.
            // {"fail":true,"failmessage":"..."}. That message is shown, and no detail form opens.
            // Both keys must be present; a false flag or a blank message falls through to the
            // detail form.
            if (data.containsKey("fail") && data.containsKey("failmessage")) {
                boolean fail = ((Boolean) data.get("fail")).booleanValue();
                String failmessage = (String) data.get("failmessage");
                if (fail && StringUtils.isNotBlank(failmessage)) {
                    view.showErrMessage(failmessage, "");
                    return;
                }
            }
            showExportDetailForm(view);
        }
    }
    
    void showFailMessage(IFormView view, TaskInfo taskInfo) {
        String failureReason = taskInfo.getFailureReason();
        if (StringUtils.isNotBlank(failureReason)) {
            view.showErrMessage(failureReason, "");
        } else {
            view.showTipNotification(ResManager.loadKDString("后台任务已终止，请刷新页面。",//
                    "ReportExportTaskClick_1", //
                    GLApp.instance.formpluginModule()));
        }
    }
    
    void showExportDetailForm(IFormView view) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("gl_report_export_task");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("taskId", getTaskId());
        
        view.showForm(showParameter);
        TaskClientProxy.delTask(getMainView(), getTaskId());
    }
    
}
