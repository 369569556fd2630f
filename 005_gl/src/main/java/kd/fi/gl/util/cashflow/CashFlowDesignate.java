package kd.fi.gl.util.cashflow;

import java.math.BigDecimal;
import java.util.Set;

/**
 * A row of the cash-flow designation view: an item or dimension value (name and type), its level
 * in the tree and its superior, the amount designated to it, that amount signed by direction (dcAmt), and the
 * vouchers and sum-log records it comes from.
 */
public class CashFlowDesignate {

    private String name;

    private String type;

    private String level;

    private String superior;

    /**
     * Both amounts start at zero, not null, so sums can add to them without a null check.
     */
    private BigDecimal amt = BigDecimal.ZERO;

    private BigDecimal dcAmt = BigDecimal.ZERO;

    /**
     * The id sets stay null until they are set.
     */
    private Set<Long> vchIds;

    private Set<Long> sumLogIds;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getSuperior() {
        return superior;
    }

    public void setSuperior(String superior) {
        this.superior = superior;
    }

    public BigDecimal getAmt() {
        return amt;
    }

    public void setAmt(BigDecimal amt) {
        this.amt = amt;
    }

    public BigDecimal getDcAmt() {
        return dcAmt;
    }

    public void setDcAmt(BigDecimal dcAmt) {
        this.dcAmt = dcAmt;
    }

    public Set<Long> getVchIds() {
        return vchIds;
    }

    public void setVchIds(Set<Long> vchIds) {
        this.vchIds = vchIds;
    }

    public Set<Long> getSumLogIds() {
        return sumLogIds;
    }

    public void setSumLogIds(Set<Long> sumLogIds) {
        this.sumLogIds = sumLogIds;
    }
}
