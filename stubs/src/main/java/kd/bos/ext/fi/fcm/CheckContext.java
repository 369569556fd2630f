// Stand-in for the platform type kd.bos.ext.fi.fcm.CheckContext: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.fcm;

import java.util.*;
import java.math.BigDecimal;

public class CheckContext implements java.io.Serializable {
    private String bizAppId;
    private String subBizAppId;
    private Long orgId;
    private Long periodId;
    private Date periodStartDate;
    private Date periodEndDate;
    private Map<String, Object> customParams = new HashMap<>();

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getSubBizAppId() {
        return subBizAppId;
    }

    public void setSubBizAppId(String subBizAppId) {
        this.subBizAppId = subBizAppId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Date getPeriodStartDate() {
        return periodStartDate;
    }

    public void setPeriodStartDate(Date periodStartDate) {
        this.periodStartDate = periodStartDate;
    }

    public Date getPeriodEndDate() {
        return periodEndDate;
    }

    public void setPeriodEndDate(Date periodEndDate) {
        this.periodEndDate = periodEndDate;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

}
