// Stand-in for the platform type kd.bos.ext.fi.fatvs.skilldata.SkillRunContext: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.fatvs.skilldata;

import java.util.*;
import java.math.BigDecimal;

public class SkillRunContext implements java.io.Serializable {
    private String skillNum;
    private Date startTime;
    private Date endTime;
    private SkillRunResult skillResult = new SkillRunResult();
    private Map<String, Object> params = new HashMap<>();

    public String getSkillNum() {
        return skillNum;
    }

    public void setSkillNum(String skillNum) {
        this.skillNum = skillNum;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public SkillRunResult getSkillResult() {
        return skillResult;
    }

    public void setSkillResult(SkillRunResult skillResult) {
        this.skillResult = skillResult;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

}
