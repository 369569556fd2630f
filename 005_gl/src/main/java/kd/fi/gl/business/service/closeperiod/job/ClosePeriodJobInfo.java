/*
 * Serializable status record for a period-closing job, with an immutable job ID, a completion flag
 * and the per-check-group sub-job details.
 */
package kd.fi.gl.business.service.closeperiod.job;

import java.io.Serializable;
import java.util.List;

/**
 * 结账任务信息
 */
public class ClosePeriodJobInfo implements Serializable {

    private static final long serialVersionUID = -8689585855353231034L;

    // 任务ID
    private final String jobId;
    /**
     * 是否已完成，若有检查组执行则完成时刻只代表检查已完成，结账未完成。
     */
    private boolean finish = true;
    // 检查组的任务信息
    private List<ClosePeriodSubJobInfo> subJobInfos;

    public ClosePeriodJobInfo(String jobId) {
        this.jobId = jobId;
    }

    public String getJobId() {
        return jobId;
    }

    public boolean isFinish() {
        return finish;
    }

    /**
     * A new record reports finished until a caller sets this to false.
     */
    public void setFinish(boolean finish) {
        this.finish = finish;
    }

    /**
     * Null until setSubJobInfos is called. The list is stored and returned as given, not copied.
     */
    public List<ClosePeriodSubJobInfo> getSubJobInfos() {
        return subJobInfos;
    }

    public void setSubJobInfos(List<ClosePeriodSubJobInfo> subJobInfos) {
        this.subJobInfos = subJobInfos;
    }
}
