package kd.fi.gl.report.exportall.multiorg.info;

/**
 * How a job presents itself in the job execution dialog.
 */
public class JobFormMetaData {

  private final String jobName;

  public JobFormMetaData(String jobName) {
    this.jobName = jobName;
  }

  /**
   * Shown in the default listener's success and failure notifications.
   */
  public String jobName() {
    return jobName;
  }
}
