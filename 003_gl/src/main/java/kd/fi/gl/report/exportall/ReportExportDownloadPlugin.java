/*
 * Backs a form, opened with a taskId, that offers the files of a finished report export for
 * download. Before binding, it loads the schedule task and its job and fills the end time and job
 * name. It shows the download panel only when the current user ran the job, the task did not fail
 * and the task data holds a non-empty downloadurl list. That data is kept in the page cache, and
 * the export button turns each url in it into a client download action.
 */
package kd.fi.gl.report.exportall;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.util.GLApp;

public class ReportExportDownloadPlugin extends AbstractBillPlugIn {
    private static final String DOWNLOAD_PANEL = "downloadpanel";
    private static final String BTN_EXPORT = "btnexport";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_EXPORT);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The fields are filled by code rather than typed in, so closing skips the unsaved-changes
        // check.
        e.setCheckDataChange(false);
    }

    @Override
    public void beforeBindData(EventObject e) {
        Object taskId = this.getView().getFormShowParameter().getCustomParam("taskId");
        // Without a task id the form binds with empty fields and the download panel is left as it
        // is.
        if (StringUtils.isBlank(taskId)) {
            return;
        }
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId.toString());
        this.getView().getModel().setValue("endtime", new Date(taskInfo.getEndTime()));
        String dataStr = taskInfo.getData();
        String jobId = taskInfo.getJobId();
        DynamicObject jobInfo = BusinessDataServiceHelper.loadSingle(jobId,"sch_job","name, runbyuser");
        if (jobInfo == null) {
            return;
        }
        this.getView().getModel().setValue("name", jobInfo.get("name"));
        DynamicObject creator = jobInfo.getDynamicObject("runbyuser");
        String createId = creator.getString("id");
        // The job's runbyuser id is compared with the current user id, and a mismatch hides the
        // panel so only the user who ran the export can download.
        if (!StringUtils.equals(createId, RequestContext.get().getUserId())) {
            this.getView().setVisible(false, DOWNLOAD_PANEL);
            this.getView().showMessage(ResManager.loadKDString("非当前用户导出文件，无权下载。", "ReportExportDownloadPlugin_0", GLApp.instance.formpluginModule()));
            return;
        }
        if (taskInfo.isFailure()) {
            this.getView().setVisible(false, DOWNLOAD_PANEL);
            this.getView().showTipNotification(ResManager.loadKDString("报表导出任务失败，无法下载文件。", "ReportExportDownloadPlugin_1", GLApp.instance.formpluginModule()));
            return;
        }
        Map<String, Object> data = SerializationUtils.fromJsonString(dataStr, Map.class);
        // Here downloadurl is read as a list of url strings, and an empty or missing list hides
        // the panel.
        List<String> urls = (List<String>)data.get("downloadurl");
        if (CollectionUtils.isEmpty(urls)) {
            this.getView().setVisible(false, DOWNLOAD_PANEL);
            this.getView().showTipNotification(ResManager.loadKDString("文件路径为空，无法下载文件。", "ReportExportDownloadPlugin_2", GLApp.instance.formpluginModule()));
            return;
        }
        this.getView().setVisible(true, DOWNLOAD_PANEL);
        // Cached only when every check passed, so the button's handler always finds data from a
        // task this user can download.
        this.getPageCache().put("finishdata", dataStr);
    }

    @Override
    public void click(EventObject evt) {
        if (BTN_EXPORT.equals(((Control) evt.getSource()).getKey())) {
            String dataStr = this.getPageCache().get("finishdata");
            Map<String, Object> data = SerializationUtils.fromJsonString(dataStr, Map.class);
            List<String> urls = (List<String>) data.get("downloadurl");
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            // One download action is queued per url, so an export with several files triggers
            // several downloads from a single click.
            for (String url: urls) {
                proxy.addAction("download", url);
            }
        }
    }
}
