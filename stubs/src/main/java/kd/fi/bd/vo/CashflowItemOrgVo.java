// Stand-in for the platform type kd.fi.bd.vo.CashflowItemOrgVo: not the real platform, only what the general ledger calls.
package kd.fi.bd.vo;

import java.io.Serializable;
import java.util.Objects;

public class CashflowItemOrgVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String itemNumber;
    private Long orgId;
    private Long itemId;
    private String orgName;

    public CashflowItemOrgVo() {
    }

    public CashflowItemOrgVo(String itemNumber, Long orgId) {
        this.itemNumber = itemNumber;
        this.orgId = orgId;
    }

    public String getItemNumber() {
        return itemNumber;
    }

    public void setItemNumber(String itemNumber) {
        this.itemNumber = itemNumber;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CashflowItemOrgVo)) {
            return false;
        }
        CashflowItemOrgVo that = (CashflowItemOrgVo) o;
        return Objects.equals(itemNumber, that.itemNumber) && Objects.equals(orgId, that.orgId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(itemNumber, orgId);
    }

    @Override
    public String toString() {
        return "(" + orgId + ", " + itemNumber + ")";
    }
}
