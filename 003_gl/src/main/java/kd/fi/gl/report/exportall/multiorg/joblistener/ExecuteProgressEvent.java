package kd.fi.gl.report.exportall.multiorg.joblistener;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.schedule.api.TaskInfo;
import kd.fi.gl.report.exportall.multiorg.JobExecuteEdit;

/**
 * A progress tick of a running job, with the progress bar event that asked for it.
 */
public class ExecuteProgressEvent extends JobExecuteEvent {

  private static final long serialVersionUID = 1L;

  /**
   * Transient, so the progress event is not serialized and is null on a deserialized copy.
   */
  private final transient ProgressEvent progressEvent;

  public ExecuteProgressEvent(JobExecuteEdit source, TaskInfo taskInfo, ProgressEvent progressEvent) {
    super(source, taskInfo);
    this.progressEvent = progressEvent;
  }

  public ProgressEvent getProgressEvent() {
    return progressEvent;
  }
}
