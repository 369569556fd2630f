// Stand-in for the platform type kd.bos.ext.fi.fatvs.skilldata.SkillRunResult: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.fatvs.skilldata;

import java.util.*;
import java.math.BigDecimal;

public class SkillRunResult implements java.io.Serializable {
    private String skillNum;
    private Date date;
    private int totalCount;
    private int failCount;
    private List<Map<String, String>> data = new ArrayList<>();

    public String getSkillNum() {
        return skillNum;
    }

    public void setSkillNum(String skillNum) {
        this.skillNum = skillNum;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public List<Map<String, String>> getData() {
        return data;
    }

    public void setData(List<Map<String, String>> data) {
        this.data = data;
    }

}
