/*
 * Drives the modal progress dialog of a report "export all". On the first progress tick with no
 * task id, it builds and dispatches a realtime job whose task class depends on the report entity.
 * Later ticks poll the task, hold its progress below 100 and show counts from the task's JSON
 * data. Completion takes two ticks after the task ends: the first shows 99, and the next downloads
 * the files, closes the dialog and notifies the parent page. Cancel leaves a stop marker in the
 * entity's app cache; OK hands the running task to the background list, whose clicks
 * ReportExportTaskClick handles, while the start, finish and task-id flags live in the page cache.
 */
package kd.fi.gl.report.exportall;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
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
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * 报表全部导出进度表单
 */
public class SubsidiaryReportExportAllFormPlugin extends AbstractFormPlugin implements ProgresssListener {
    
    private static final String LISTNAME = "listname";
    private static final String ENTITYNUMBER = "entitynumber";
    private static final String ENTITYNAME = "entityname";
    private static final String QUERYPARAM = "queryparam";
    private static final String SELECTOBJ = "selectobj";
    
    @Override
    public void registerListener(EventObject e) {
        // The progress bar's ticks call onProgress, which does all dispatching and polling for
        // this dialog.
        ProgressBar progressbar = getControl("progressbarap");
        progressbar.addProgressListener(this);
        this.addClickListeners("btncancel", "btnok");
    }
    
    @Override
    public void onProgress(ProgressEvent e) {
        String taskId = this.getTaskId();
        boolean isStart = this.isStart();
        // A dialog reopened from the task list carries export_taskid in its custom params, so it
        // polls the existing task instead of dispatching, even though its isstart flag is unset.
        if (!isStart && StringUtils.isEmpty(taskId)) {
            this.setQueryTask();
        } else {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            if (taskInfo.isTaskEnd()) {
                this.complete(taskInfo, e);
            } else {
                int progress = taskInfo.getProgress();
                // While the task runs, the bar is held between 0 and 99, e.g. a reported 100 shows
                // as 99 and -5 as 0, so 100 is set only in complete after the files are handled.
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
    
    private void complete(TaskInfo taskInfo, ProgressEvent e) {
        // The old flag is read before it is set to true, so the first tick after the task ends
        // only shows 99 and the final details, and the next tick takes the download branch. For
        // example, if the task ends at tick 7, tick 7 shows 99 and tick 8 downloads and closes.
        boolean isFinished = this.isFinish();
        this.setFinish(true);
        // Missing task data becomes an empty map. downloadFile compares missing counts as null.
        Map<String, Object> taskData = taskInfo.getData() == null ? new HashMap<>(0)
                : (Map<String, Object>) SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
        // A failed status is checked before the finish flag, so a failed task disables OK and
        // stops the bar without any download.
        if (StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) {
            String errMsg = ResManager.loadKDString("导出失败，请查日志分析。",
                    "ReportExportAllProcessFormPlugin_0",
                    "fi-gl-formplugin");
            this.getView().setEnable(false, "btnok");
            this.getView().showErrorNotification(errMsg);
            this.stopBar();
        } else if (!isFinished) {
            e.setProgress(99);
            this.showExportDetails(taskInfo);
        } else {
            this.getView().setEnable(false, "btnok");
            // Messages and downloads go to the page that opened this dialog, found by its parent
            // page id, because this dialog closes a few steps later.
            IFormView parentView = this.getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
            if (taskData.containsKey("failReason")) {
                parentView.showTipNotification(taskData.get("failReason").toString());
            }
            this.downloadFile(parentView, taskData);
            this.getView().sendFormAction(parentView);
            e.setProgress(100);
            this.stopBar();
            this.close();
            // Clears this dialog's stop marker from the app cache.
            this.getCurrentAppCache().remove(this.getCurrentAppCacheKey());
        }
    }
    
    private void close() {
        // Clears the progress page id that ReportExportTaskClick records when it reopens this form
        // for the task.
        TaskClientProxy.setProgressPageId(this.getTaskId(), "");
        this.getView().close();
        // 明细账导出时同时关闭父页面
        if (getEntityID().equals("gl_rpt_subsidiaryledger")) {
            IFormView parentView = this.getView().getParentView();
            parentView.close();
            this.getView().sendFormAction(parentView);
        }
    }
    
    private void downloadFile(IFormView view, Map<String, Object> taskData) {
        // Unequal processed and total counts mean the task stopped early, e.g. complete 40 of
        // total 100 shows the stopped tip and downloads nothing.
        if (!Objects.equals(taskData.get("complete"), taskData.get("total"))) {// 终止
            this.showTipNotification(view);
        } else if (this.getCurrentAppCache().get(this.getCurrentAppCacheKey(), String.class) != null) {// 已请求终止
            this.showTipNotification(view);
            this.getCurrentAppCache().remove(this.getCurrentAppCacheKey());
        } else if (taskData.containsKey("downloadurl")) {
            @SuppressWarnings("unchecked")
            List<String> urls = (List<String>) taskData.get("downloadurl");
            // Each URL is downloaded on the given view; for the subsidiary ledger that view is
            // then closed.
            urls.stream().forEach(url -> view.download(url));
            if (getEntityID().equals("gl_rpt_subsidiaryledger")) {
                view.close();
            }
        }
    }
    
    private void showTipNotification(IFormView view) {
        // Hides the loading mask on the given view and resets the page-cache suspending flag to
        // false before the stopped tip appears.
        view.hideLoading();
        this.setSuspending(false);
        String msg = ResManager.loadKDString("导出数据已被中止。",
                "ReportExportAllProcessFormPlugin_6",
                "fi-gl-formplugin");
        view.showTipNotification(msg);
    }
    
    private String getEntityID() {
        return (String) getView().getFormShowParameter().getCustomParam("entityid");
    }
    
    private void setQueryTask() {
        JobFormInfo info = this.buildJobInfo();
        // The task id is stored and the start flag set; either one alone makes later ticks poll
        // instead of dispatching again.
        String taskId = ScheduleServiceHelper.dispatch(info.getJobInfo());
        this.putTaskId(taskId);
        this.setStart(true);
    }
    
    private JobFormInfo buildJobInfo() {
        String taskClazz = "kd.fi.gl.report.exportall.SubsidiaryReportExportAllTask";
        // gl_rpt_subledger uses the subledger task; gl_rpt_assistbalance and any entity id
        // starting with gl_rpt_accountbalance use the assist balance task; every other entity id
        // keeps the subsidiary report task.
        if ("gl_rpt_subledger".equals(this.getEntityID())) {
            taskClazz = "kd.fi.gl.report.subledger.export.SubLedgerExportAllTask";
        } else if ("gl_rpt_assistbalance".equals(this.getEntityID())
                || this.getEntityID().startsWith("gl_rpt_accountbalance")) {
            taskClazz = "kd.fi.gl.report.assistbalance.export.AssistBalReportExportAllTask";
        }
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(RequestContext.get().getLang());
        jobInfo.setName(String.format(ResManager.loadKDString("报表导出-%s",
                "ReportExportAllProcessFormPlugin_1", "fi-gl-formplugin"),
                this.getEntityName()));
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setAppId(getView().getFormShowParameter().getServiceAppId());
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setTaskClassname(taskClazz);
        // Parameters the job task receives; requestcontext passes the caller's request context
        // along with the report's query inputs.
        Map<String, Object> param = new HashMap<>(5);
        param.put("parentpageid", getView().getFormShowParameter().getParentPageId());// 父页面id
        param.put("entitynumber", this.getEntityNumber());// 实体number
        param.put("entityname", this.getEntityName());// 实体name
        param.put("queryparam", this.getQueryParam());// 查询参数
        param.put("selectobj", this.getSelectObj());// 查询辅助核算对象
        param.put("requestcontext", RequestContext.get());
        param.put("exportAssist", this.getExportAssist());// 输出辅助核算视图
        jobInfo.setParams(param);
        
        JobFormInfo info = new JobFormInfo();
        info.setCanBackground(true);
        String rootPageId = getView().getFormShowParameter().getRootPageId();
        info.setRootPageId(rootPageId);
        // The root page id also serves as the job form's parent, rather than this dialog's page,
        // which close() shuts when the task moves to the background.
        info.setParentPageId(rootPageId);
        info.setJobInfo(jobInfo);
        info.setTimeout(300);
        // Copying all of this dialog's custom params lets ReportExportTaskClick reopen the
        // progress form with the same entityid, entitynumber and query parameters.
        info.getParams().putAll(getView().getFormShowParameter().getCustomParams());
        if (getView().getFormShowParameter().getCloseCallBack() != null) {
            info.setCloseCallBack(getView().getFormShowParameter().getCloseCallBack());
        } else {
            CloseCallBack closeCallBack = new CloseCallBack("kd.fi.gl.report.exportall.ExportAllCallBack",
                    "background_actionid");
            info.setCloseCallBack(closeCallBack);
        }
        // Clicks on this job in the background task list are routed to ReportExportTaskClick.
        info.setClickClassName("kd.fi.gl.report.exportall.ReportExportTaskClick");
        return info;
    }
    
    @Override
    public void click(EventObject evt) {
        String controlKey = ((Control) evt.getSource()).getKey();
        if ("btncancel".equals(controlKey)) {
            String msg = ResManager.loadKDString("导出正在终止，请稍等。",
                    "ReportExportAllProcessFormPlugin_2",
                    "fi-gl-formplugin");
            // Cancel only leaves a marker in the app cache, keyed by this dialog's page, for the
            // running task to check. Actual termination depends on the task noticing it.
            this.getView().showLoading(new LocaleString(msg));
            this.getView().setVisible(false,"exportpanel");
            // 如果终止，需要在应用缓存留下标记，用于正在跑的线程检测，以退出
            this.getCurrentAppCache().put(this.getCurrentAppCacheKey(), this.getCurrentAppCacheKey());
            this.setSuspending(true);
        } else if ("btnok".equals(controlKey)) {
            this.toBackground();
        }
    }
    
    private void toBackground() {
        String taskId = this.getTaskId();
        // Without a task id the job has not been dispatched yet, so the dialog stays open and
        // shows a please-wait tip.
        if (!StringUtils.isBlank(taskId)) {
            this.stopBar();
            this.close();
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            // The task is registered only once, so moving it to the background again adds no entry
            // and starts no second subscriber. buildJobInfo here only rebuilds the descriptor and
            // does not dispatch again.
            if (!TaskClientProxy.isExistTask(taskId)) {
                JobFormInfo jobFormInfo = this.buildJobInfo();
                TaskClientProxy.addTask(getView(), jobFormInfo, taskInfo);
                BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(),
                        jobFormInfo, taskId);
                // The subscriber follows the task with the same job form info and runs through
                // ThreadService under the GL export background-monitor task type.
                ThreadService.execute(subscriber, TaskType.GL_SUBSIDIARY_REPORT_EXPORT_ALL_BACKGROUND_MONITOR);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("正在创建导出任务，请稍候。",
                    "SubsidiaryReportExportAllFormPlugin_11",
                    "fi-gl-formplugin"));
        }
    }
    
    private IAppCache getCurrentAppCache() {
        // The cache belongs to the app that owns the report entity, looked up from the entity's
        // metadata by its number.
        return AppCache.get(EntityMetadataCache.getDataEntityType(this.getEntityNumber()).getAppId());
    }
    
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 暂不处理
    }
    
    private boolean isSuspending() {
        // Uses the same key as the app-cache stop marker, but in the page cache; a missing or
        // blank value reads as false.
        String suspending = this.getPageCache().get(this.getCurrentAppCacheKey());
        return StringUtils.isBlank(suspending) ? false : Boolean.parseBoolean(suspending);
    }
    
    private void setSuspending(boolean suspending) {
        this.getPageCache().put(this.getCurrentAppCacheKey(), String.valueOf(suspending));
    }
    
    /**
     * One key per export dialog, by its page id, so concurrent exports of the same report each
     * keep their own stop marker.
     */
    private String getCurrentAppCacheKey() {
        return "EXPT_SUSPEND_" + this.getEntityNumber() + "_" + this.getView().getPageId();
    }
    
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Label title = this.getControl(LISTNAME);
        String text = String.format(ResManager.loadKDString("正在导出%s，完成后将自动下载",
                "ReportExportAllProcessFormPlugin_4", "fi-gl-formplugin"),
                this.getEntityName());
        title.setText(text);
        this.startBar();
        // 如果是重新进入了进度窗口，还得把进度重新填写上去
        String taskId = this.getTaskId();
        // A task id here means the dialog was reopened for a running task, so the bar jumps to the
        // task's current progress, capped at 99, and the details show at once instead of on the
        // next tick.
        if (StringUtils.isNotBlank(taskId)) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            int progress = taskInfo.getProgress();
            if (progress >= 100) {
                progress = 99;
            }
            ProgressBar bar = getView().getControl("progressbarap");
            bar.setPercent(progress);
            showExportDetails(taskInfo);
        }
    }
    
    private void showExportDetails(TaskInfo taskInfo) {
        final String strData = taskInfo.getData();
        // Blank task data leaves every label unchanged.
        if (!StringUtils.isBlank(strData)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) SerializationUtils.fromJsonString(strData, Map.class);
            // 显示总数
            final String unKnown = ResManager.loadKDString("未知", "ReportExportAllProcessFormPlugin_5",
                    "fi-gl-formplugin");
            String totalCount;
            if (data.containsKey("total")) {
                totalCount = String.valueOf(data.get("total"));
            } else {
                // A missing total shows the localized unknown text.
                totalCount = unKnown;
            }
            Label totalLabel = this.getControl("total");
            if (Objects.nonNull(totalLabel)) {
                totalLabel.setText(totalCount);
            }
            // 初始化时。已处理数量不显示
            Label inittipsLabel = this.getControl("inittips");
            // A complete count of 0 shows the preparing message, with the org name when one is
            // given; a missing complete key goes to the branch below.
            if (data.containsKey("complete") && Integer.parseInt(String.valueOf(data.get("complete"))) == 0) {// 初始化时
                String inittips = ResManager.loadKDString(
                        "正在处理核算组织：%s，数据准备中。", "ReportExportAllProcessFormPlugin_9", "fi-gl-formplugin");
                String orgName = (String) data.get("orgName");
                if (StringUtils.isEmpty(orgName)) {
                    inittips = ResManager.loadKDString("数据准备中",
                            "ReportExportAllProcessFormPlugin_10", "fi-gl-formplugin");
                }
                // With no org name, the chosen text has no placeholder, so String.format ignores
                // the extra argument.
                inittipsLabel.setText(String.format(inittips, orgName));
            } else {
                // Counts appear only once batchSeq is present, e.g. orgName A with complete 250
                // shows org A with 250 processed. A blank org name replaces that text with the
                // processed-documents count.
                if (data.containsKey("batchSeq")) {
                    String inittips = ResManager.loadKDString("正在处理核算组织“%1$s”，"
                            + "已处理数量：%2$s", "ReportExportAllProcessFormPlugin_8",
                            "fi-gl-formplugin");
                    inittipsLabel.setText(String.format(inittips, data.get("orgName"), data.get("complete")));
                    String orgName = (String) data.get("orgName");
                    if (StringUtils.isEmpty(orgName)) {
                        inittips = String.format(ResManager.loadKDString(
                                "已处理 %s 张单据", "ReportExportAllProcessFormPlugin_7", "fi-gl-formplugin"),
                                data.get("complete"));
                        inittipsLabel.setText(inittips);
                    }
                }
            }
        }
    }
    
    private boolean isStart() {
        // A missing key reads as not started.
        return this.getPageCache().get("isstart") == null ? false
                : Boolean.parseBoolean(this.getPageCache().get("isstart"));
    }
    
    private void setStart(boolean isStart) {
        this.getPageCache().put("isstart", String.valueOf(isStart));
    }
    
    private boolean isFinish() {
        return this.getPageCache().get("isfinish") == null ? false
                : Boolean.parseBoolean(this.getPageCache().get("isfinish"));
    }
    
    private void setFinish(boolean isFinish) {
        this.getPageCache().put("isfinish", String.valueOf(isFinish));
    }
    
    private void putTaskId(String taskId) {
        this.getPageCache().put("export_taskid", taskId);
    }
    
    private String getTaskId() {
        // The custom param set by ReportExportTaskClick on reopening takes precedence over the id
        // that setQueryTask stored in the page cache.
        return getView().getFormShowParameter().getCustomParams().containsKey("export_taskid")
                ? (String) getView().getFormShowParameter().getCustomParam("export_taskid")
                : this.getPageCache().get("export_taskid");
    }
    
    private void startBar(){
        ProgressBar bar = this.getControl("progressbarap");
        bar.start();
    }
    
    private void stopBar(){
        ProgressBar bar = this.getControl("progressbarap");
        bar.stop();
    }
    
    private String getEntityName() {
        return (String) getView().getFormShowParameter().getCustomParam(ENTITYNAME);
    }
    
    private String getEntityNumber() {
        return (String) getView().getFormShowParameter().getCustomParam(ENTITYNUMBER);
    }

    private Object getQueryParam() {
        return getView().getFormShowParameter().getCustomParam(QUERYPARAM);
    }
    
    private Object getSelectObj() {
        return getView().getFormShowParameter().getCustomParam(SELECTOBJ);
    }

    private Object getExportAssist() {
        return getView().getFormShowParameter().getCustomParam("exportAssist");
    }
}
