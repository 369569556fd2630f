package kd.fi.gl.formplugin.finalprocess.breakpoint;

import java.io.Serializable;

/**
 * One org of a close-period voucher number break check: the org, its name for the result and the
 * period checked. The no-arg constructor and setters exist for JSON deserialization.
 */
public class VchBreakCheckOrgParam implements Serializable {

    /**
     * Needs raising if the fields change in a way that breaks reading older serialized instances.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Ids are held as strings; nothing here parses or checks them.
     */
    private String orgId;
    private String orgName;
    private String periodId;

    public VchBreakCheckOrgParam() {
    }

    public VchBreakCheckOrgParam(String orgId, String orgName, String periodId) {
        this.orgId = orgId;
        this.orgName = orgName;
        this.periodId = periodId;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getPeriodId() {
        return periodId;
    }

    public void setPeriodId(String periodId) {
        this.periodId = periodId;
    }
}
