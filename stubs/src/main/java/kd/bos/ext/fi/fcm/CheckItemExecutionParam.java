// Stand-in for the platform type kd.bos.ext.fi.fcm.CheckItemExecutionParam: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.fcm;

import java.util.*;
import java.math.BigDecimal;

public class CheckItemExecutionParam implements java.io.Serializable {
    private String bizAppId;
    private String subBizAppId;
    private Long orgId;
    private Long periodId;
    private List<String> checkItemNumbers;
    private String extParam;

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

    public List<String> getCheckItemNumbers() {
        return checkItemNumbers;
    }

    public void setCheckItemNumbers(List<String> checkItemNumbers) {
        this.checkItemNumbers = checkItemNumbers;
    }

    public String getExtParam() {
        return extParam;
    }

    public void setExtParam(String extParam) {
        this.extParam = extParam;
    }

    public CheckItemExecutionParam() {
    }

    public CheckItemExecutionParam(String bizAppId, String subBizAppId, Long orgId, Long periodId, List<String> checkItemNumbers, String extParam) {
        this.bizAppId = bizAppId;
        this.subBizAppId = subBizAppId;
        this.orgId = orgId;
        this.periodId = periodId;
        this.checkItemNumbers = checkItemNumbers;
        this.extParam = extParam;
    }
}
