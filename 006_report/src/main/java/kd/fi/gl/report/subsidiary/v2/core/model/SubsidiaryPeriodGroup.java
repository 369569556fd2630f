/*
 * Adds an accounting period to a SubsidiaryGroup so that rows can be grouped and ordered per group
 * and per period. The order follows the group first and then the period id, smaller first;
 * equality and the hash code use both fields.
 */
package kd.fi.gl.report.subsidiary.v2.core.model;

import java.io.Serializable;
import java.util.Objects;

import kd.fi.gl.util.GLUtil;

/**
 * 分组对象本身外又对期间分组
 * 可以通过{@link #subsidiaryGroup 分组对象}继续根据分组维度精确分组或者比较
 */
public class SubsidiaryPeriodGroup implements Comparable<SubsidiaryPeriodGroup>,Serializable {
    private static final long serialVersionUID = 6256177236831420825L;
    private SubsidiaryGroup subsidiaryGroup;
    private Long period;

    public SubsidiaryPeriodGroup(SubsidiaryGroup subsidiaryGroup, Long period) {
        this.subsidiaryGroup = subsidiaryGroup;
        this.period = period;
    }

    public SubsidiaryPeriodGroup() {
    }

    public SubsidiaryGroup getSubsidiaryGroup() {
        return subsidiaryGroup;
    }

    public Long getPeriod() {
        return period;
    }

    /**
     * Changing the period changes hashCode, so this must not be called while the object is a key
     * in a hash map or set; every row that shares this object sees the new period.
     */
    public void setPeriod(Long period) {
        this.period = period;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SubsidiaryPeriodGroup that = (SubsidiaryPeriodGroup) o;
        return Objects.equals(period, that.period) &&
                Objects.equals(subsidiaryGroup, that.subsidiaryGroup);
    }

    @Override
    public int hashCode() {
        return Objects.hash(subsidiaryGroup, period);
    }

    @Override
    public int compareTo(SubsidiaryPeriodGroup o) {
        int res = this.subsidiaryGroup.compareTo(o.subsidiaryGroup);
        if(res==0){
            // When the groups tie, the period id decides, smaller first.
            res = this.period.compareTo(o.period);
        }
        return res;
    }

    @Override
    public String toString() {
        return GLUtil.toJsonStr(this);
    }
}
