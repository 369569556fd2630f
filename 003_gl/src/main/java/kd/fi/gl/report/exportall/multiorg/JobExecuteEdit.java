/*
 * Form plugin for a dialog that dispatches a scheduler job, shows its progress and lets the user
 * cancel it or move it to the background. During initialize it loads the JobExecuteInfo class and
 * listener classes named in the form's custom parameters and builds the JobInfo. In afterBindData
 * it dispatches the job and starts the progress bar. Each progress tick queries the task and fires
 * events on the JobExecuteProxy, ending with completed plus either failed or success. The task id
 * and the JobStatus are kept in the parent view's page cache rather than in fields, and the
 * buttons and the close check use that status to choose between stopping the job, prompting to
 * background it, or closing.
 */
package kd.fi.gl.report.exportall.multiorg;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.fi.bd.model.JsonObjectAdapter;
import kd.fi.gl.model.schema.JobExecuteFormSchema;
import kd.fi.gl.report.exportall.multiorg.info.JobExecuteInfo;
import kd.fi.gl.report.exportall.multiorg.info.JobFormMetaData;
import kd.fi.gl.report.exportall.multiorg.joblistener.DefaultJobExecuteListener;
import kd.fi.gl.report.exportall.multiorg.joblistener.ExecuteProgressEvent;
import kd.fi.gl.report.exportall.multiorg.joblistener.JobExecuteEvent;
import kd.fi.gl.util.GLApp;

public class JobExecuteEdit extends AbstractFormPlugin implements ProgresssListener {

  private static final Log logger = LogFactory.getLog(JobExecuteEdit.class);

  private static final JobExecuteFormSchema schema = JobExecuteFormSchema.INSTANCE;

  /** 任务执行监听. */
  private JobExecuteProxy proxy;

  /** 任务执行实例信息. */
  private JobExecuteInfo jobExecuteInfo;

  /** 任务执行表单信息. */
  private JobFormInfo jobFormInfo;

  @Override
  public void registerListener(EventObject e) {
    // 添加进度条监听
    final ProgressBar progressbar =
        (ProgressBar) this.getControl(schema.progressBar.toString());
    progressbar.addProgressListener(this);
    this.addClickListeners(new String[] {JobExecuteFormSchema.INSTANCE.Button_Cancel.toString(),
        JobExecuteFormSchema.INSTANCE.Button_ToBackGround.toString()});
  }

  /**
   * The order matters: jobFormInfo() reads jobMetaData(), which uses the jobExecuteInfo field
   * directly, so that field must be set first.
   */
  @Override
  public void initialize() {
    super.initialize();
    // 初始化任务执行信息
    this.jobExecuteInfo = this.jobExecuteInfo();
    // 任务执行监听注册
    this.proxy = jobExecuteProxy();
    // 获取任务表单信息
    this.jobFormInfo = this.jobFormInfo();
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);

    // 执行事件中心
    final JobExecuteEvent jobExecuteEvent = new JobExecuteEvent(this, null);

    // The status is set to init before dispatch, so a close or cancel during dispatch is still
    // treated as a running job.
    this.changeJobStatus(JobStatus.init);

    // 开始执行事件中心
    this.proxy.beforeExecuted(jobExecuteEvent);

    // 执行任务，返回任务id
    String taskId = ScheduleServiceHelper.dispatch(this.jobFormInfo().getJobInfo());
    // The task id goes into the parent page cache, where getTaskId and the other event handlers
    // read it back.
    this.getView().getParentView().getPageCache()
        .put(JobExecuteFormSchema.INSTANCE.Param_TaskID.toTypeName(), taskId);

    this.changeJobStatus(JobStatus.executing);
    ((ProgressBar) this.getControl(schema.progressBar.toString())).start();

    TaskInfo taskInfo = ScheduleServiceHelper.queryTask(this.getTaskId());
    this.proxy.afterExecuted(new JobExecuteEvent(this, taskInfo));
  }

  /**
   * 进度条刷新回调.
   */
  @Override
  public void onProgress(final ProgressEvent e) {
    // Each progress tick re-queries the scheduler, and the bar shows the task's own progress
    // value.
    final TaskInfo taskInfo = ScheduleServiceHelper.queryTask(this.getTaskId());
    e.setProgress(taskInfo.getProgress());

    this.proxy.onExecuteProgress(new ExecuteProgressEvent(this, taskInfo, e));

    final JobExecuteEvent jobExecuteEvent = new JobExecuteEvent(this, taskInfo);

    if (taskInfo.isTaskEnd()) {
      // 任务结束触发事件：完成
      this.changeJobStatus(JobStatus.ended);
      // afterCompleted always fires first, then exactly one of afterFailed or afterSuccess.
      this.proxy.afterCompleted(jobExecuteEvent);

      if (taskInfo.isFailure()) {
        // 任务失败触发
        this.proxy.afterFailed(jobExecuteEvent);
      } else {
        this.proxy.afterSuccess(jobExecuteEvent);
      }
    }
  }

  /**
   * 按钮点击事件.
   */
  @Override
  public void click(final EventObject evt) {
    final TaskInfo taskInfo = ScheduleServiceHelper.queryTask(this.getTaskId());

    final JobExecuteEvent jobExecuteEvent = new JobExecuteEvent(this, taskInfo);

    final JobStatus status = this.jobStatus();

    final String controlKey = ((Control) evt.getSource()).getKey();
    if (JobExecuteFormSchema.INSTANCE.Button_Cancel.toString().equals(controlKey)) {
      // A running or not-yet-started job is stopped. In any other state the dialog just closes,
      // and beforeClosed lets it through.
      if (status == JobStatus.executing || status == JobStatus.init) {
        this.stopJob(jobExecuteEvent);
      } else {
        this.getView().close();
      }
    } else if (JobExecuteFormSchema.INSTANCE.Button_ToBackGround.toString().equals(controlKey)) {
      // 任务转为后台执行事件
      this.showConfirmOnBackground();
    }
  }

  /**
   * 销毁前进行操作拦截，确定是否销毁.
   */
  @Override
  public void beforeClosed(final BeforeClosedEvent e) {
    // While the job is init or executing, closing is refused and the user is asked to background
    // it instead. While stopping, closing is refused silently. Backgrounded and ended let the
    // dialog close.
    switch (this.jobStatus()) {
      case init:
      case executing:
        e.setCancel(true);
        // 转为后台执行
        this.showConfirmOnBackground();
        break;
      case stopping:
        e.setCancel(true);
        break;
      default:
        break;
    }
  }

  /**
   * 监听弹窗.
   */
  @Override
  public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {

    final String callBackId = messageBoxClosedEvent.getCallBackId();
    if (schema.CallBack_Background.toString().equals(callBackId)) {
      // Only an explicit Yes moves the job to the background; any other answer leaves the dialog
      // open.
      if (!MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
        return;
      }

      final TaskInfo taskInfo = ScheduleServiceHelper.queryTask(this.getTaskId());

      final JobExecuteEvent jobExecuteEvent = new JobExecuteEvent(this, taskInfo);

      this.proxy.beforeBackgrounded(jobExecuteEvent);
      this.toBackground(taskInfo);
      // The status becomes backgrounded before close() is called, so beforeClosed lets the dialog
      // close instead of prompting again.
      this.changeJobStatus(JobStatus.backgrounded);

      this.proxy.afterBackgrounded(jobExecuteEvent);
      this.getView().close();
    }
  }

  public JobFormMetaData jobMetaData() {
    return jobExecuteInfo.jobMetaData();
  }

  /**
   * 获取任务信息.
   */
  public JobFormInfo jobFormInfo() {
    // Builds a new JobFormInfo on every call until the field is set; initialize stores the result.
    // The job runs in the current user's language and user id, uses the task class from
    // JobExecuteInfo, and takes its params from the form's custom parameter.
    if (this.jobFormInfo == null) {
      final JobInfo jobInfo = new JobInfo();
      jobInfo.setRunByLang(RequestContext.get().getLang());
      jobInfo.setName(this.jobMetaData().jobName());
      jobInfo.setJobType(JobType.BIZ);
      jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
      jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
      // 设置任务类路径
      jobInfo.setTaskClassname(this.jobExecuteInfo().taskClazz().getTypeName());
      // 设置任务参数
      jobInfo.setParams((JSONObject)
          formShowParam().query(JobExecuteFormSchema.INSTANCE.Param_ContextForTaskExecute));

      final JobFormInfo info = new JobFormInfo();
      // Allows this job to be moved to the background.
      info.setCanBackground(true);
      info.setParentPageId(this.getView().getParentView().getPageId());
      info.setRootPageId(this.getView().getFormShowParameter().getRootPageId());
      info.setJobInfo(jobInfo);
      return info;
    }
    return this.jobFormInfo;
  }

  public JsonObjectAdapter formShowParam() {
    return JsonObjectAdapter.fromMap(this.getView().getFormShowParameter().getCustomParams());
  }

  public JobExecuteInfo jobExecuteInfo() {
    // Until initialize assigns the field, each call creates a new instance from the class name in
    // the custom parameters. A class that cannot be found or is not a JobExecuteInfo aborts with a
    // business exception.
    if (jobExecuteInfo == null) {
      final String jobExecuteInfoTypeName =
          formShowParam().query(JobExecuteFormSchema.INSTANCE.Param_JobExecuteInfo).toString();
      try {
        // 加载任务执行信息
        final Class<?> jobExecuteInfoClazz = Class.forName(jobExecuteInfoTypeName);
        return (JobExecuteInfo) TypesContainer.createInstance(jobExecuteInfoClazz);
      } catch (ClassNotFoundException | ClassCastException e) {
        logger.error("job execute info instance create error.", e);
        throw new KDBizException(ResManager.loadKDString("任务初始化异常，请联系开发人员查看。",
            "JobExecuteEdit_5", GLApp.instance.formpluginModule()));
      }
    }
    return this.jobExecuteInfo;
  }

  /**
   * 停止任务.
   */
  private void stopJob(final JobExecuteEvent jobExecuteEvent) {
    // 停止任务
    this.changeJobStatus(JobStatus.stopping);
    // The status changes to stopping before the stop request and to ended after it, with the
    // suspend events around the stop call.
    this.proxy.beforeSuspended(jobExecuteEvent);
    ScheduleServiceHelper.stopTask(this.getTaskId());
    this.changeJobStatus(JobStatus.ended);
    this.proxy.afterSuspended(jobExecuteEvent);
  }

  /**
   * 后台执行.
   */
  private void toBackground(final TaskInfo taskInfo) {
    final JobFormInfo jobFormInfo = this.jobFormInfo();
    // Hands the task to the client task list and starts a BackgroundTaskSubscriber on the GL
    // background monitor thread type to keep tracking it after this dialog closes.
    TaskClientProxy.addTask(this.getView(), jobFormInfo, taskInfo);
    final BackgroundTaskSubscriber subscriber =
        new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, taskInfo.getId());
    ThreadService.execute(subscriber, TaskType.GL_JOB_EXECUTOR_BACKGROUND_MONITOR);
  }

  private void showConfirmOnBackground() {
    // The prompt names the job using jobName from the metadata. The callback id is what lets
    // confirmCallBack recognise the answer.
    this.getView().showConfirm(String.format(ResManager.loadKDString("您确认要把%s转为后台执行？",
        "JobExecuteEdit_0", GLApp.instance.formpluginModule()), this.jobMetaData().jobName()),
        MessageBoxOptions.OKCancel,
        new ConfirmCallBackListener(schema.CallBack_Background.toString(), this));
  }

  private JobExecuteProxy jobExecuteProxy() {
    // The default listener is registered first, then one listener for each class name in the
    // custom parameter array, in array order. Any name that cannot be loaded or is not a
    // JobExecuteListener aborts the setup with a business exception.
    if (this.proxy == null) {
      final JobExecuteProxy jobExecuteProxy = new JobExecuteProxy();
      // 注册默认监听
      jobExecuteProxy.registerListener(new DefaultJobExecuteListener());
      final JSONArray listeners = (JSONArray) formShowParam()
          .query(JobExecuteFormSchema.INSTANCE.Param_JobExecuteListener);
      listeners.forEach(listener -> {
         try {
           final Class<?> listenerClazz = Class.forName(listener.toString());
           jobExecuteProxy.registerListener(
               (JobExecuteListener) TypesContainer.createInstance(listenerClazz));
         } catch (ClassNotFoundException | ClassCastException e) {
           logger.error("job execute info instance create error.", e);
           throw new KDBizException(ResManager.loadKDString("任务初始化异常，请联系开发人员查看。",
               "JobExecuteEdit_5", GLApp.instance.formpluginModule()));
         }
      });
      return jobExecuteProxy;
    }
    return this.proxy;
  }

  public String getTaskId() {
    return this.getView().getParentView().getPageCache()
        .get(JobExecuteFormSchema.INSTANCE.Param_TaskID.toTypeName());
  }

  public JobStatus jobStatus() {
    return JobStatus.jobStatus(this.getView().getParentView().getPageCache());
  }

  private void changeJobStatus(final JobStatus status) {
    JobStatus.changeJobStatus(this.getView().getParentView().getPageCache(), status);
  }

  /**
   * Lifecycle of the job as this dialog sees it, stored in the parent page cache by name.
   */
  public static enum JobStatus {
    /** init. */
    init,
     /** executing. */
    executing,
     /** backgrounded. */
    backgrounded,
     /** stopping. */
    stopping,
    /** ended. */
    ended;

    public static void changeJobStatus(IPageCache cache, JobStatus jobStatus) {
      cache.put(JobExecuteFormSchema.INSTANCE.Flag_JobStatus.toTypeName(), jobStatus.name());
    }

    public static JobStatus jobStatus(final IPageCache cache) {
      final String jobStatus =
          cache.get(JobExecuteFormSchema.INSTANCE.Flag_JobStatus.toTypeName());

      // A missing entry reads as init, which is the state before dispatch. Any other string must
      // be an exact constant name, or valueOf throws.
      return jobStatus == null ? JobStatus.init : JobStatus.valueOf(jobStatus);
    }
  }
}
