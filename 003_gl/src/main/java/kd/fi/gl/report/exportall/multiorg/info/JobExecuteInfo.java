package kd.fi.gl.report.exportall.multiorg.info;

/**
 * A kind of job the job execution dialog can run: its presentation and the scheduled task class
 * doing the work. Implementations are created by reflection, so they need a no-argument
 * constructor.
 */
public interface JobExecuteInfo {

  JobFormMetaData jobMetaData();

  /**
   * The scheduled task class that the dialog dispatches for this job.
   */
  Class<?> taskClazz();
}
