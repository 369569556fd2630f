package kd.fi.gl.report.exportall.multiorg;

import kd.fi.gl.report.exportall.multiorg.joblistener.ExecuteProgressEvent;
import kd.fi.gl.report.exportall.multiorg.joblistener.JobExecuteEvent;

/**
 * Told of the stages of a job run from the job execution dialog; every stage is optional.
 */
public interface JobExecuteListener {

  /**
   * The defaults do nothing, so an implementation overrides only the stages it needs.
   */
  default void beforeExecuted(JobExecuteEvent event) {
  }

  default void afterExecuted(JobExecuteEvent event) {
  }

  /**
   * Called on each progress tick while the job runs.
   */
  default void onExecuteProgress(ExecuteProgressEvent event) {
  }

  default void afterCompleted(JobExecuteEvent event) {
  }

  default void afterSuccess(JobExecuteEvent event) {
  }

  default void afterFailed(JobExecuteEvent event) {
  }

  default void beforeSuspended(JobExecuteEvent event) {
  }

  default void afterSuspended(JobExecuteEvent event) {
  }

  default void beforeBackgrounded(JobExecuteEvent event) {
  }

  default void afterBackgrounded(JobExecuteEvent event) {
  }
}
