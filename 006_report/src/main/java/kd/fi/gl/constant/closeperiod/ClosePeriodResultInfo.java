/*
 * Holds the outcome of closing the period for one org and book type. The org, book type, target
 * period, request id and close info are fixed when the object is built. Success and the period
 * actually reached are filled in later through their setters. Until they are set, isSuccess gives
 * false and getReachPeriodId gives null.
 */
package kd.fi.gl.constant.closeperiod;

import java.io.Serializable;

/**
 * 一个组织+账簿类型的批量结账结果：是否成功、结账到达的期间，随结账请求序列化缓存
 */
public class ClosePeriodResultInfo implements Serializable {

    /**
     * Fixed serial version, so a serialized copy stays readable while the fields keep their shape.
     */
    private static final long serialVersionUID = 1L;

    private final Long org;
    private final Long booksType;
    private final Long period;
    private final String requestId;
    private final ClosePeriodInfo closePeriodInfo;
    /**
     * Stays false unless setSuccess(true) is called.
     */
    private boolean success;
    /**
     * Null until the period reached is set; it can differ from the target period.
     */
    private Long reachPeriodId;

    public ClosePeriodResultInfo(Long org, Long booksType, Long period, String requestId, ClosePeriodInfo closePeriodInfo) {
        this.org = org;
        this.booksType = booksType;
        this.period = period;
        this.requestId = requestId;
        this.closePeriodInfo = closePeriodInfo;
    }

    public Long getOrg() {
        return org;
    }

    public Long getBooksType() {
        return booksType;
    }

    /**
     * 待结账（目标）期间
     */
    public Long getPeriod() {
        return period;
    }

    public String getRequestId() {
        return requestId;
    }

    public ClosePeriodInfo getClosePeriodInfo() {
        return closePeriodInfo;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Long getReachPeriodId() {
        return reachPeriodId;
    }

    public void setReachPeriodId(Long reachPeriodId) {
        this.reachPeriodId = reachPeriodId;
    }

    @Override
    public String toString() {
        return "ClosePeriodResultInfo{org=" + org + ", booksType=" + booksType + ", period=" + period
                + ", requestId=" + requestId + ", success=" + success + ", reachPeriodId=" + reachPeriodId + '}';
    }
}
