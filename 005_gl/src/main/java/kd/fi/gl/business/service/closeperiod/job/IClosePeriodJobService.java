package kd.fi.gl.business.service.closeperiod.job;

/**
 * 检查异步任务接口
 */
public interface IClosePeriodJobService<JOB extends IClosePeriodJob> {
    /**
     * 异步执行检查
     *
     * @param para 检查参数
     * @return 任务ID
     */
    String asyncCommit(JOB para);

    /**
     * 获取任务信息
     *
     * @param jobId 任务ID
     * @return 任务信息
     */
    ClosePeriodJobInfo getJobInfo(String jobId);

    /**
     * 清理任务信息
     *
     * @param jobId 任务ID
     */
    void clearJobInfo(String jobId);
}
