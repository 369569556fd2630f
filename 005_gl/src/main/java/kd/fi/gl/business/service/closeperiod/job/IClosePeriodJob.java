/*
 * Minimum identity every closing job exposes: a job ID and an application number, kept
 * serializable along with the job.
 */
package kd.fi.gl.business.service.closeperiod.job;

import java.io.Serializable;

public interface IClosePeriodJob extends Serializable {
    /**
     * 任务ID
     */
    String getJobId();

    /**
     * 应用标识
     */
    String getAppNumber();
}
