/*
 * Static entry points that route submitting, reading and clearing a closing job to the adapter,
 * and to its job service, chosen by the given job type.
 */
package kd.fi.gl.business.service.closeperiod.job;

/**
 * 结账任务服务帮助类
 */
public class ClosePeriodJobServiceHelper {

    public static String asyncCommit(ClosePeriodJobType type, String jobId, String appNumber, Object... params) {
        return type.getAdapter().asyncCommit(jobId, appNumber, params);
    }

    public static ClosePeriodJobInfo getJobInfo(ClosePeriodJobType type, String jobId) {
        return type.getAdapter().getJobService().getJobInfo(jobId);
    }

    public static void clearJobInfo(ClosePeriodJobType type, String jobId) {
        type.getAdapter().getJobService().clearJobInfo(jobId);
    }
}
