package kd.fi.gl.report.exportall.multiorg.joblistener;

import kd.bos.form.IFormView;
import kd.fi.gl.report.exportall.multiorg.JobExecuteListener;
import kd.fi.gl.report.exportall.multiorg.task.MultipleOrgReportExportTask;

/**
 * Hands the files of a multi-org export to the report page that started it: every link the task
 * has produced is downloaded as the task ends, or as it progresses.
 */
public class MultiOrgExportJobListener implements JobExecuteListener {

  @Override
  public void onExecuteProgress(ExecuteProgressEvent event) {
    download(event);
  }

  @Override
  public void afterCompleted(JobExecuteEvent event) {
    download(event);
  }

  private void download(JobExecuteEvent event) {
    String taskId = event.getJobExecuteEdit().getTaskId();
    IFormView parentView = event.getJobExecuteEdit().getView().getParentView();
    for (String url : MultipleOrgReportExportTask.UrlManager.consumeAll(taskId)) {
      parentView.download(url);
    }
  }
}
