/*
 * Turns raw closing arguments into a typed job and hands it to that job's service. An
 * implementation supplies only buildJob and getJobService.
 */
package kd.fi.gl.business.service.closeperiod.job;

/**
 * 结账Mq接口适配器
 * @param <JOB> 任务类型
 */
public interface IClosePeriodJobAdapter<JOB extends IClosePeriodJob> {

    default String asyncCommit(String jobId,String appNumber, Object... params) {
        return getJobService().asyncCommit(buildJob(jobId,appNumber,params));
    }

    JOB buildJob(String jobId,String appNumber,Object... params);
    
    IClosePeriodJobService<JOB> getJobService();
}
