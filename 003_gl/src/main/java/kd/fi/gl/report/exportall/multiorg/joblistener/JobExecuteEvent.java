package kd.fi.gl.report.exportall.multiorg.joblistener;

import java.util.EventObject;

import kd.bos.schedule.api.TaskInfo;
import kd.fi.gl.report.exportall.multiorg.JobExecuteEdit;

/**
 * A stage of a job run: the job execution dialog and the scheduled task (none before dispatch).
 */
public class JobExecuteEvent extends EventObject {

  private static final long serialVersionUID = 1L;

  /**
   * Transient, so this is null on a deserialized copy as well as before dispatch.
   */
  private final transient TaskInfo taskInfo;

  public JobExecuteEvent(JobExecuteEdit source, TaskInfo taskInfo) {
    super(source);
    this.taskInfo = taskInfo;
  }

  public JobExecuteEdit getJobExecuteEdit() {
    // The constructor accepts only a JobExecuteEdit as source, so this cast holds.
    return (JobExecuteEdit) getSource();
  }

  public TaskInfo getTaskInfo() {
    return taskInfo;
  }
}
