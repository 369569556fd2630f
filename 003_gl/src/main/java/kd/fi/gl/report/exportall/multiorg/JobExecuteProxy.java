/*
 * Acts as one listener for the job dialog while forwarding to many. Listeners are registered
 * first, and each stage method then hands the same event to every registered listener through
 * fire.
 */
package kd.fi.gl.report.exportall.multiorg;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.fi.gl.report.exportall.multiorg.joblistener.ExecuteProgressEvent;
import kd.fi.gl.report.exportall.multiorg.joblistener.JobExecuteEvent;

/**
 * Passes each stage of a job run on to the registered listeners, in registration order.
 */
public class JobExecuteProxy implements JobExecuteListener {

  /**
   * Keeps registration order, and a listener registered twice is called twice per stage.
   */
  private final List<JobExecuteListener> listeners = new ArrayList<>(4);

  /**
   * Null is ignored, so fire never calls a null listener.
   */
  public void registerListener(JobExecuteListener listener) {
    if (listener != null) {
      listeners.add(listener);
    }
  }

  /**
   * If a listener throws, the later listeners miss that stage and the exception reaches the
   * caller.
   */
  private void fire(Consumer<JobExecuteListener> call) {
    for (JobExecuteListener listener : listeners) {
      call.accept(listener);
    }
  }

  /**
   * Each override forwards only its own stage, so a new stage method on JobExecuteListener must be
   * added here too, or its default no-op is used.
   */
  @Override
  public void beforeExecuted(JobExecuteEvent event) {
    fire(l -> l.beforeExecuted(event));
  }

  @Override
  public void afterExecuted(JobExecuteEvent event) {
    fire(l -> l.afterExecuted(event));
  }

  @Override
  public void onExecuteProgress(ExecuteProgressEvent event) {
    fire(l -> l.onExecuteProgress(event));
  }

  @Override
  public void afterCompleted(JobExecuteEvent event) {
    fire(l -> l.afterCompleted(event));
  }

  @Override
  public void afterSuccess(JobExecuteEvent event) {
    fire(l -> l.afterSuccess(event));
  }

  @Override
  public void afterFailed(JobExecuteEvent event) {
    fire(l -> l.afterFailed(event));
  }

  @Override
  public void beforeSuspended(JobExecuteEvent event) {
    fire(l -> l.beforeSuspended(event));
  }

  @Override
  public void afterSuspended(JobExecuteEvent event) {
    fire(l -> l.afterSuspended(event));
  }

  @Override
  public void beforeBackgrounded(JobExecuteEvent event) {
    fire(l -> l.beforeBackgrounded(event));
  }

  @Override
  public void afterBackgrounded(JobExecuteEvent event) {
    fire(l -> l.afterBackgrounded(event));
  }
}
