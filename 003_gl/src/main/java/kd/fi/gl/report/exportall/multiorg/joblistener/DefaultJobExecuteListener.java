/*
 * Reports how a job ended on the page that opened the dialog, and closes the dialog on completion
 * or suspension.
 */
package kd.fi.gl.report.exportall.multiorg.joblistener;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.report.exportall.multiorg.JobExecuteEdit;
import kd.fi.gl.report.exportall.multiorg.JobExecuteListener;
import kd.fi.gl.util.GLApp;

/**
 * What every job run does: tells the user how the job ended and closes the dialog when it ends.
 */
public class DefaultJobExecuteListener implements JobExecuteListener {

  /**
   * The message is shown on the parent view, which stays open when the dialog is closed. The job
   * name is formatted into the %s of the localized text.
   */
  @Override
  public void afterSuccess(JobExecuteEvent event) {
    JobExecuteEdit edit = event.getJobExecuteEdit();
    edit.getView().getParentView().showSuccessNotification(String.format(
        ResManager.loadKDString("%s已完成。", "DefaultJobExecuteListener_0", GLApp.instance.formpluginModule()),
        edit.jobMetaData().jobName()));
  }

  @Override
  public void afterFailed(JobExecuteEvent event) {
    JobExecuteEdit edit = event.getJobExecuteEdit();
    edit.getView().getParentView().showErrorNotification(String.format(
        ResManager.loadKDString("%s执行失败。", "DefaultJobExecuteListener_1", GLApp.instance.formpluginModule()),
        edit.jobMetaData().jobName()));
  }

  /**
   * Both completion and suspension close the dialog, whatever the job's result was.
   */
  @Override
  public void afterCompleted(JobExecuteEvent event) {
    event.getJobExecuteEdit().getView().close();
  }

  @Override
  public void afterSuspended(JobExecuteEvent event) {
    event.getJobExecuteEdit().getView().close();
  }
}
