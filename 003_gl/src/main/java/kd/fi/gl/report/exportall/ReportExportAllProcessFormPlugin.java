/*
 * Shows a progress dialog for a full report export and drives the export job from the browser
 * side. On first bind it dispatches a realtime schedule job that runs ReportExportAllTask with the
 * parent report's parameters. Each progress-bar tick then polls the task and shows the total and
 * complete counts from the task's JSON data. Once the task ends, it downloads the file into the
 * parent view and closes. Page-cache entries hold the started and finished flags, the task id and
 * a suspending flag, while an app-cache entry carries the cancel request that downloadFile checks.
 * Closing early, or pressing OK, hands the task to a background monitor instead.
 */
package kd.fi.gl.report.exportall;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class ReportExportAllProcessFormPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final String LISTNAME = "listname";
    private static final String ENTITYNUMBER = "entitynumber";
    private static final String ENTITYNAME = "entityname";
    private static final String QUERYPARAM = "queryparam";
    private static final String SELECTOBJ = "selectobj";
    /**
     * Set only by close(), so that beforeClosed lets a close started by the code through instead
     * of asking whether to go to background.
     */
    private boolean canClose = false;

    @Override
    public void registerListener(EventObject e) {
        // Every tick of this bar calls onProgress, which is the only polling loop for the task's
        // state.
        ProgressBar progressbar = this.getControl("progressbarap");
        progressbar.addProgressListener(this);
        this.addClickListeners("btncancel", "btnok");
    }

    @Override
    public void onProgress(ProgressEvent e) {
        String taskId = this.getTaskId();
        boolean isStart = isStart();
        // Polling waits until setQueryTask has stored a task id and raised the isstart flag, so
        // ticks before dispatch do nothing.
        if (isStart && !StringUtils.isEmpty(taskId)) {
            int progress;
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            if (taskInfo.isTaskEnd()) {
                this.complete(taskInfo, e);
            } else {
                progress = taskInfo.getProgress();
                // The bar is held between 0 and 99 while the task runs, so 100 appears only from
                // complete(). For example, a task reporting 100 but not yet ended shows 99, and
                // one reporting -1 shows 0.
                if (progress >= 100) {
                    progress = 99;
                } else if (progress < 0) {
                    progress = 0;
                }

                this.showExportDetails(taskInfo);
                e.setProgress(progress);
            }

        }
    }


    /**
     * Completion takes two ticks once the task has ended: the first sets the finish flag and shows
     * 99, and the next one downloads and closes. A failed task is handled on the first tick and
     * leaves the dialog open with OK disabled.
     */
    private void complete(TaskInfo taskInfo, ProgressEvent e) {
        boolean isFinished = isFinish();
        this.setFinish(true);
        // Task data without JSON becomes an empty map, so the later containsKey checks and count
        // comparison find nothing.
        Map<String, Object> taskData = taskInfo.getData() == null ? new HashMap(0) : SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
        if (StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) {
            String errMsg = ResManager.loadKDString("导出失败，请查日志分析。", "ReportExportAllProcessFormPlugin_0", "fi-gl-formplugin", new Object[0]);
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"btnok"});
            this.getView().showErrorNotification(errMsg);
            this.stopBar();
        } else if (!isFinished) {
            e.setProgress(99);
            this.showExportDetails(taskInfo);
        } else {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"btnok"});
            // The report page that opened this dialog receives the tip and the download, because
            // this dialog closes right after.
            IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
            if (taskData.containsKey("failReason")) {
                parentView.showTipNotification(taskData.get("failReason").toString());
            }

            this.downloadFile(parentView, taskData);
            // Sends the actions queued on the parent view, such as the download and tip, along
            // with this dialog's response.
            this.getView().sendFormAction(parentView);
            e.setProgress(100);
            this.stopBar();
            // This dialog's suspend flag in the app cache is cleared after closing.
            this.close();
            this.getCurrentAppCache().remove(this.getCurrentAppCacheKey());
        }

    }

    /**
     * Clears the progress page id registered for the task before closing this view.
     */
    private void close() {
        this.canClose = true;
        TaskClientProxy.setProgressPageId(this.getTaskId(), "");
        this.getView().close();
    }

    /**
     * Has three outcomes: unequal counts report an abort, a cancel flag reports an abort and
     * clears the flag, and otherwise a non-blank download url is downloaded.
     */
    private void downloadFile(IFormView view, Map<String, Object> taskData) {
        // This compares "complete" and "total" from the task data. Missing counts compare as null.
        if (!Objects.equals(taskData.get("complete"), taskData.get("total"))) {
            this.showTipNotification(view);
        } else if (this.getCurrentAppCache().get(this.getCurrentAppCacheKey(), String.class) != null) {
            this.showTipNotification(view);
            this.getCurrentAppCache().remove(this.getCurrentAppCacheKey());
        } else {
            String url;
            if (taskData.containsKey("downloadurl")) {
                url = (String) taskData.get("downloadurl");
                if (StringUtils.isNotBlank(url)) {
                    view.download(url);
                }
            }
        }

    }

    /**
     * Resetting the suspending flag here matters because complete() calls close() next, and
     * beforeClosed cancels any close while that flag is true.
     */
    private void showTipNotification(IFormView view) {
        view.hideLoading();
        this.setSuspending(false);
        String msg = ResManager.loadKDString("导出数据已被中止。", "ReportExportAllProcessFormPlugin_6", "fi-gl-formplugin", new Object[0]);
        view.showTipNotification(msg);
    }

    /**
     * The task id is stored before isstart is raised, so onProgress never sees a started dialog
     * without an id.
     */
    private void setQueryTask() {
        JobFormInfo info = this.buildJobInfo();
        String taskId = ScheduleServiceHelper.dispatch(info.getJobInfo());
        this.putTaskId(taskId);
        this.setStart(true);
    }

    /**
     * Used both to dispatch the job and, in toBackground, to register the running task with the
     * background monitor.
     */
    private JobFormInfo buildJobInfo() {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setName(String.format(ResManager.loadKDString("报表导出-%s", "ReportExportAllProcessFormPlugin_1", "fi-gl-formplugin", new Object[0]), this.getEntityName()));
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setTaskClassname(ReportExportAllTask.class.getName());
        // ReportExportAllTask reads these keys. It casts queryparam to a String and decodes it
        // from Base64, decodes selectobj the same way when present, and uses parentpageid to find
        // the report view in the session.
        Map<String, Object> param = new HashMap<>(5);
        param.put("parentpageid", this.getView().getFormShowParameter().getParentPageId());
        param.put("entitynumber", this.getEntityNumber());
        param.put("entityname", this.getEntityName());
        param.put("queryparam", this.getQueryParam());
        param.put("selectobj", this.getSelectObj());
        param.put("requestcontext", RequestContext.get());
        jobInfo.setParams(param);
        JobFormInfo info = new JobFormInfo();
        info.setCanBackground(true);
        info.setParentPageId(this.getView().getParentView().getPageId());
        info.setRootPageId(this.getView().getFormShowParameter().getRootPageId());
        info.setParentPageId(this.getView().getParentView().getPageId());
        info.setJobInfo(jobInfo);
        // The dialog's own custom params, including entity name and number, go along with the job
        // form info for the background handlers.
        info.getParams().putAll(this.getView().getFormShowParameter().getCustomParams());
        // A close callback given by the opener wins. Otherwise a default export callback with the
        // background action id is used.
        if (this.getView().getFormShowParameter().getCloseCallBack() != null) {
            info.setCloseCallBack(this.getView().getFormShowParameter().getCloseCallBack());
        } else {
            CloseCallBack closeCallBack = new CloseCallBack("kd.bos.form.plugin.expt.ExportCallBack", "background_actionid");
            info.setCloseCallBack(closeCallBack);
        }
        info.setClickClassName("kd.bos.form.plugin.report.ReportExportTaskClick");
        return info;
    }

    @Override
    public void click(EventObject evt) {
        // Cancel only hides the panel, shows a loading message and raises the flags. The dialog
        // stays open until complete() handles the ended task.
        String controlKey = ((Control) evt.getSource()).getKey();
        if ("btncancel".equals(controlKey)) {
            String msg = ResManager.loadKDString("导出正在终止，请稍等。", "ReportExportAllProcessFormPlugin_2", "fi-gl-formplugin", new Object[0]);
            this.getView().showLoading(new LocaleString(msg));
            this.getView().setVisible(Boolean.FALSE, new String[]{"exportpanel"});
            // Cancel only raises a flag in the app cache, keyed by this dialog's page. The running
            // export is not stopped here. downloadFile later sees the flag, and the mismatch
            // between complete and total reports the abort.
            this.getCurrentAppCache().put(this.getCurrentAppCacheKey(), this.getCurrentAppCacheKey());
            // While this page flag is true, beforeClosed cancels every close, so the dialog cannot
            // be dismissed mid-abort.
            this.setSuspending(true);

        } else if ("btnok".equals(controlKey)) {
            // Stopping the bar ends polling from this dialog before the task is handed to the
            // background monitor.
            this.stopBar();
            this.toBackground();
        }
    }

    /**
     * The dialog closes first. A task already known to the client proxy gets no second
     * registration or monitor thread.
     */
    private void toBackground() {
        this.close();
        String taskId = this.getTaskId();
        if (!StringUtils.isBlank(taskId)) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            if (!TaskClientProxy.isExistTask(taskId)) {
                JobFormInfo jobFormInfo = this.buildJobInfo();
                TaskClientProxy.addTask(this.getView(), jobFormInfo, taskInfo);
                BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, taskId);
                // The subscriber runs on a separate thread, so this request returns while the task
                // is still being watched.
                ThreadService.execute(subscriber, TaskType.GL_REPORT_EXPORT_ALL_BACKGROUND_MONITOR);
            }
        }

    }

    /**
     * The cache belongs to the entity's app. The cancel flag's key holds this dialog's page id, so
     * other pages exporting that entity do not see it.
     */
    private IAppCache getCurrentAppCache() {
        return AppCache.get(EntityMetadataCache.getDataEntityType(this.getEntityNumber()).getAppId());
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // A close is always cancelled before the export starts or while an abort is pending.
        if (this.isStart() && !this.isSuspending()) {
            // A user-started close of a running, unfinished task becomes a prompt to go to
            // background. Closes after close() set canClose, and closes of finished tasks, pass
            // through.
            if (!this.canClose && !this.isFinish() && StringUtils.isNotBlank(this.getTaskId())) {
                this.getView().showConfirm(ResManager.loadKDString("您确认要把导出转为后台执行？", "ReportExportAllProcessFormPlugin_3", "fi-gl-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CLOSE_CONFIRMED", this));
                this.stopBar();
                e.setCancel(true);

            }
        } else {
            e.setCancel(true);
        }
    }

    private boolean isSuspending() {
        // Uses the same key as the app-cache cancel flag, but stores "true" or "false" in the page
        // cache. A missing or blank value counts as false.
        String suspending = this.getPageCache().get(this.getCurrentAppCacheKey());
        return StringUtils.isBlank(suspending) ? false : Boolean.parseBoolean(suspending);
    }

    private void setSuspending(boolean suspending) {
        this.getPageCache().put(this.getCurrentAppCacheKey(), String.valueOf(suspending));
    }

    /**
     * For entity number "gl_rpt" on page "p1" the key is "EXPT_SUSPEND_gl_rpt_p1", so each dialog
     * page has its own flag.
     */
    private String getCurrentAppCacheKey() {
        return "EXPT_SUSPEND_" + this.getEntityNumber() + "_" + this.getView().getPageId();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Label title = this.getControl("listname");
        String text = String.format(ResManager.loadKDString("正在导出%s，完成后将自动下载", "ReportExportAllProcessFormPlugin_4", "fi-gl-formplugin", new Object[0]), this.getEntityName());
        title.setText(text);
        this.startBar();
        String taskId = this.getTaskId();
        boolean isStart = isStart();
        // The task id is read before dispatch, so on the first bind the progress block below is
        // skipped and the first tick does the first query.
        if (!isStart && StringUtils.isEmpty(taskId)) {
            this.setQueryTask();
        }

        // A dialog reopened with export_taskid in its custom params resumes showing that task's
        // progress instead of dispatching a new job.
        if (StringUtils.isNotBlank(taskId)) {
            int progress;
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            progress = taskInfo.getProgress();
            // As in onProgress, a finished percentage is held at 99 until complete() runs.
            if (progress >= 100) {
                progress = 99;
            }

            ProgressBar bar = this.getView().getControl("progressbarap");
            bar.setPercent(progress);
            this.showExportDetails(taskInfo);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (e.getCallBackId().equals("CLOSE_CONFIRMED")) {
            int result = e.getResult().getValue();
            // Any other answer restarts the bar that beforeClosed stopped, so polling resumes in
            // this dialog.
            if (result == MessageBoxResult.Yes.getValue()) {
                this.toBackground();
            } else {
                this.startBar();

            }
        }


    }

    /**
     * Blank task data leaves the labels unchanged, and a missing count is shown as the localized
     * unknown text.
     */
    private void showExportDetails(TaskInfo taskInfo) {
        String strData = taskInfo.getData();
        if (!StringUtils.isBlank(strData)) {
            Map<String, Object> data = SerializationUtils.fromJsonString(strData, Map.class);
            String unKnown = ResManager.loadKDString("未知", "ReportExportAllProcessFormPlugin_5", "fi-gl-formplugin", new Object[0]);
            String totalCount = data.containsKey("total") ? String.valueOf(data.get("total")) : unKnown;
            String completeCount = data.containsKey("complete") ? String.valueOf(data.get("complete")) : unKnown;
            Label totalLabel = this.getControl("total");
            totalLabel.setText(totalCount);
            Label completeLabel = this.getControl("complete");
            completeLabel.setText(completeCount);
            // Once a total is known, the initial tips are hidden and the "gr" metadata of
            // "progressdatas" is set to 1.
            if (data.containsKey("total")) {
                this.getView().setVisible(false, new String[]{"inittips"});
                Map<String, Object> notHidden = new HashMap();
                notHidden.put("gr", 1);
                this.getView().updateControlMetadata("progressdatas", notHidden);
            }
        }

    }

    private boolean isStart() {
        // A missing entry reads as false. Otherwise the stored "true" or "false" string is parsed.
        return this.getPageCache().get("isstart") == null ? false : Boolean.parseBoolean(this.getPageCache().get("isstart"));
    }

    private void setStart(boolean isStart) {
        this.getPageCache().put("isstart", String.valueOf(isStart));
    }

    private boolean isFinish() {
        return this.getPageCache().get("isfinish") == null ? false : Boolean.parseBoolean(this.getPageCache().get("isfinish"));
    }

    private void setFinish(boolean isFinish) {
        this.getPageCache().put("isfinish", String.valueOf(isFinish));
    }

    private void putTaskId(String taskId) {
        this.getPageCache().put("export_taskid", taskId);
    }

    private String getTaskId() {
        // A task id passed in the custom params takes precedence over the one stored by putTaskId.
        return this.getView().getFormShowParameter().getCustomParams().containsKey("export_taskid") ? (String) this.getView().getFormShowParameter().getCustomParam("export_taskid") : this.getPageCache().get("export_taskid");
    }

    private void startBar() {
        ProgressBar bar = this.getControl("progressbarap");
        bar.start();
    }

    private void stopBar() {
        ProgressBar bar = this.getControl("progressbarap");
        bar.stop();
    }

    private String getEntityName() {
        return (String) this.getView().getFormShowParameter().getCustomParam("entityname");
    }

    private String getEntityNumber() {
        return (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
    }

    private Object getQueryParam() {
        return this.getView().getFormShowParameter().getCustomParam("queryparam");
    }

    private Object getSelectObj() {
        return this.getView().getFormShowParameter().getCustomParam("selectobj");
    }
}
