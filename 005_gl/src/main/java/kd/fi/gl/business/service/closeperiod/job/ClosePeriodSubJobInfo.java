/*
 * Serializable record of one sub-job inside a closing job. It holds the sub-job's ID, its closing
 * state, free-form string data and the check item results it produced.
 */
package kd.fi.gl.business.service.closeperiod.job;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.ext.fi.operation.closeperiod.result.CloseCheckItemResult;

public class ClosePeriodSubJobInfo implements Serializable {
    private static final long serialVersionUID = 2355170286042583583L;

    // 任务ID
    private String subJobId;
    // 本任务结账状态
    private String state;
    // 本任务的自定义数据
    private Map<String, String> customInfos;
    // 子任务的检查结果
    private List<CloseCheckItemResult> itemResults;

    /**
     * Every field stays null until its setter is called.
     */
    public String getSubJobId() {
        return subJobId;
    }

    public void setSubJobId(String subJobId) {
        this.subJobId = subJobId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * The getter and setter hand the same map instance back and forth without copying it, so
     * changes made by a caller show up here.
     */
    public Map<String, String> getCustomInfos() {
        return customInfos;
    }

    public void setCustomInfos(Map<String, String> customInfos) {
        this.customInfos = customInfos;
    }

    public List<CloseCheckItemResult> getItemResults() {
        return itemResults;
    }

    public void setItemResults(List<CloseCheckItemResult> itemResults) {
        this.itemResults = itemResults;
    }
}
