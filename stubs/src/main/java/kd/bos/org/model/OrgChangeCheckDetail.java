// Stand-in for the platform type kd.bos.org.model.OrgChangeCheckDetail: not the real platform, only what the general ledger calls.
package kd.bos.org.model;

import java.util.*;
import java.math.BigDecimal;

public class OrgChangeCheckDetail implements java.io.Serializable {
    private String entity;
    private String bdNumber;
    private String reason;
    private String solution;

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getBdNumber() {
        return bdNumber;
    }

    public void setBdNumber(String bdNumber) {
        this.bdNumber = bdNumber;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getSolution() {
        return solution;
    }

    public void setSolution(String solution) {
        this.solution = solution;
    }

}
