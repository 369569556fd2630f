/*
 * Records the progress of one sub-job of an MQ period-close job. The helper stores it as JSON in
 * the cache and reads it back from there. MQClosePeriodJobService uses the sub-job id as an
 * organisation id, and it passes openedPeriodId on to callers as a custom info entry.
 */
package kd.fi.gl.business.service.closeperiod.job.impl.mq;

import java.io.Serializable;

import kd.fi.gl.enums.ClosePeriodStateEnum;

public class MQClosePeriodSubJobState implements Serializable {

    private static final long serialVersionUID = 2001040266081099583L;

    /**
     * @see kd.fi.gl.enums.ClosePeriodStateEnum
     */
    private String state;
    /**
     * Holds the org id as a string; asyncCommit builds it with String.valueOf.
     */
    private String subJobId;
    private String openedPeriodId;

    /**
     * Starting state for a sub-job: unfinished, with no opened period yet.
     */
    public static MQClosePeriodSubJobState empty(String subJobId) {
        return new MQClosePeriodSubJobState(ClosePeriodStateEnum.UNFINISHED.getCode(),
                subJobId);
    }

    public MQClosePeriodSubJobState() {

    }

    public MQClosePeriodSubJobState(String state, String subJobId) {
        this.state = state;
        this.subJobId = subJobId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getSubJobId() {
        return subJobId;
    }

    public void setSubJobId(String subJobId) {
        this.subJobId = subJobId;
    }

    public String getOpenedPeriodId() {
        return openedPeriodId;
    }

    public void setOpenedPeriodId(String openedPeriodId) {
        this.openedPeriodId = openedPeriodId;
    }
}
