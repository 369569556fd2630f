package kd.fi.gl.report.exportall.multiorg.joblistener;

import kd.bos.form.IFormView;
import kd.bos.form.control.ProgressBar;
import kd.fi.gl.model.schema.report.SubLedgerSchema;
import kd.fi.gl.report.exportall.multiorg.JobExecuteListener;
import kd.fi.gl.report.exportall.multiorg.task.MultipleOrgReportExportTask;

/**
 * Hands the files of a multi-org export to the report page that started it: every link the task
 * has produced is downloaded as the task ends, or as it progresses; once the job is in the
 * background, those ready are downloaded and the page's export bar takes the ones still to come.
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

  @Override
  public void afterBackgrounded(JobExecuteEvent event) {
    // Links that are ready now are downloaded first. The page's export bar then takes those the
    // task still produces.
    download(event);
    // The control under that key must be a ProgressBar.
    IFormView parentView = event.getJobExecuteEdit().getView().getParentView();
    ((ProgressBar) parentView.getControl(SubLedgerSchema.INSTANCE.multiOrgsExportBar.toString())).start();
  }

  private void download(JobExecuteEvent event) {
    String taskId = event.getJobExecuteEdit().getTaskId();
    // Downloads go through the parent page, the report that started the export, not through the
    // dialog.
    IFormView parentView = event.getJobExecuteEdit().getView().getParentView();
    for (String url : MultipleOrgReportExportTask.UrlManager.consumeAll(taskId)) {
      parentView.download(url);
    }
  }
}
