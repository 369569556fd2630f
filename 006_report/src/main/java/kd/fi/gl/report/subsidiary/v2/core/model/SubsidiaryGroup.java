/*
 * Key that groups ledger rows by assist values, account number, currency and measurement unit, and
 * orders those groups for the report. equals and hashCode use all four fields, so the key can be
 * used in a hash map, and compareTo sorts by the same four fields in that order.
 */
package kd.fi.gl.report.subsidiary.v2.core.model;

import java.io.Serializable;
import java.util.Objects;

import kd.fi.gl.util.GLUtil;

public class SubsidiaryGroup implements Comparable<SubsidiaryGroup>,Serializable {
    private static final long serialVersionUID = 9050428888537034091L;
    /**
     * Taken as given, and it may be the shared EMPTY group, in which case all groups tie on this
     * field.
     */
    private AssistValueGroup assistValueGroup;
    private String acctNum;
    private Long currency;
    private Long measureUnit;

    public SubsidiaryGroup(AssistValueGroup assistValueGroup, String acctNum, Long currency, Long measureUnit) {
        this.assistValueGroup = assistValueGroup;
        this.acctNum = acctNum;
        this.currency = currency;
        this.measureUnit = measureUnit;
    }

    public SubsidiaryGroup(){}

    public AssistValueGroup getAssistValueGroup() {
        return assistValueGroup;
    }

    public String getAcctNum() {
        return acctNum;
    }

    public Long getCurrency() {
        return currency;
    }

    public Long getMeasureUnit() {
        return measureUnit;
    }

    @Override
    public int compareTo(SubsidiaryGroup o) {
        // Assist values decide first, in the descending, empty-last order of AssistValueGroup.
        int res = this.assistValueGroup.compareTo(o.assistValueGroup);
        if(res==0){
            res = this.acctNum.compareTo(o.acctNum);
            // An empty account number goes last: "" compared with "1001" gives a negative result,
            // which is replaced by 1 so the empty one sorts after.
            if(res!=0 && ("".equals(this.acctNum) ||  "".equals(o.acctNum))){
                res = "".equals(this.acctNum) ? 1 : -1;
            }
        }
        if(res==0){
            // Currency ids and then unit ids sort ascending, and both must be non-null here.
            res = this.currency.compareTo(o.currency);
        }
        if(res==0){
            res = this.measureUnit.compareTo(o.measureUnit);
        }
        return res;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SubsidiaryGroup that = (SubsidiaryGroup) o;
        return Objects.equals(currency, that.currency) &&
                Objects.equals(measureUnit, that.measureUnit) &&
                Objects.equals(assistValueGroup, that.assistValueGroup) &&
                Objects.equals(acctNum, that.acctNum);
    }

    @Override
    public int hashCode() {
        return Objects.hash(assistValueGroup, acctNum, currency, measureUnit);
    }

    @Override
    public String toString() {
        return GLUtil.toJsonStr(this);
    }
}
