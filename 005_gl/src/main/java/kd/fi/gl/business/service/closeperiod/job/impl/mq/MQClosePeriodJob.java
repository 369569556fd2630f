/*
 * Holds the settings for one message-queue period-close job, which MQClosePeriodJobService reads
 * when it publishes the job. The job id and app number are fixed when the object is built. The
 * organisations, book type and await period are set afterwards through setters, and asyncCommit
 * needs them in place before it runs.
 */
package kd.fi.gl.business.service.closeperiod.job.impl.mq;

import java.util.List;

import kd.fi.gl.business.service.closeperiod.job.IClosePeriodJob;

/**
 * 基于MQ及一个缓存即可实现消息的发送、消费及进度跟踪
 */
public class MQClosePeriodJob implements IClosePeriodJob {

    private static final long serialVersionUID = -3574691312592991908L;

    private final String jobId;
    private final String appNumber;

    /**
     * One org id per sub-job: asyncCommit creates a sub-job state for each id here and splits
     * these ids into batches, one message per batch, so the list must not be null.
     */
    private List<Long> closeOrgIds;
    private Long bookTypeId;
    private Long awaitPeriodId;

    public MQClosePeriodJob(String jobId, String appNumber) {
        this.jobId = jobId;
        this.appNumber = appNumber;
    }

    @Override
    public String getJobId() {
        return jobId;
    }

    @Override
    public String getAppNumber() {
        return appNumber;
    }

    public List<Long> getCloseOrgIds() {
        return closeOrgIds;
    }

    public void setCloseOrgIds(List<Long> closeOrgIds) {
        this.closeOrgIds = closeOrgIds;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public Long getAwaitPeriodId() {
        return awaitPeriodId;
    }

    public void setAwaitPeriodId(Long awaitPeriodId) {
        this.awaitPeriodId = awaitPeriodId;
    }
}
