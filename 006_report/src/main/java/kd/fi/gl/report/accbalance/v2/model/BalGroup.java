/*
 * Combines a BalSumGroup (org, account, currency) and a BalDetailGroup (measure unit, assgrp,
 * common assists) into one full balance grouping key, with both parts obtained through the context
 * cache. The org and account long numbers serve only for ordering. equals and hashCode use the two
 * sub-groups alone, while COMPARATOR orders first by the account long number. createGrp builds a
 * key straight from an IBalanceRow and leaves both long numbers empty.
 */
package kd.fi.gl.report.accbalance.v2.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import kd.fi.gl.report.accbalance.v2.AccBalQueryContext;
import kd.fi.gl.util.GLUtil;

public class BalGroup implements Serializable {
    private static final transient long serialVersionUID = 1764751411967174429L;
    private final BalSumGroup balSumGroup;
    private final BalDetailGroup balDetailGroup;
    private final String orgLongNum;
    private final String acctLongNum;

    public BalGroup(AccBalQueryContext context, long orgId, String orgLongNum, long accountId, String acctLongNum,
        long currencyId, long measureUnit, long assgrpId, long[] comAssistIds) {
        this.balSumGroup = BalSumGroup.createGrp(context, orgId, accountId, currencyId);
        this.balDetailGroup = BalDetailGroup.createGrp(context, measureUnit, assgrpId, comAssistIds);
        // Null long numbers become empty strings, so the string comparisons in COMPARATOR never
        // meet a null.
        this.acctLongNum = acctLongNum == null ? "" : acctLongNum;
        this.orgLongNum = orgLongNum == null ? "" : orgLongNum;
    }

    /**
     * Takes a ready-made detail group, so a caller that already holds one skips a second cache
     * lookup for it.
     */
    public BalGroup(AccBalQueryContext context, long orgId, String orgLongNum, long accountId, String acctLongNum,
        long currencyId, BalDetailGroup balDetailGroup) {
        this.balSumGroup = BalSumGroup.createGrp(context, orgId, accountId, currencyId);
        this.balDetailGroup = balDetailGroup;
        this.acctLongNum = acctLongNum == null ? "" : acctLongNum;
        this.orgLongNum = orgLongNum == null ? "" : orgLongNum;
    }

    public static BalGroup createGrp(AccBalQueryContext context, IBalanceRow balRow) {
        // With both long numbers empty, groups made here tie on those keys and sort by currency,
        // then measure unit, assgrp and common assists.
        return new BalGroup(context, balRow.getOrgId(), "", balRow.getAccountMid(), "", balRow.getCurrencyId(),
            balRow.getMeasureUnit(), balRow.getAssgrpId(), balRow.getComAssistIds());
    }

    public String getOrgLongNum() {
        return orgLongNum;
    }

    /**
     * The id getters are hidden from JSON because the same ids already appear through the nested
     * sum and detail groups.
     */
    @JsonIgnore
    public long getOrgId() {
        return balSumGroup.getOrgId();
    }

    @JsonIgnore
    public long getAccountId() {
        return balSumGroup.getAccountId();
    }

    @JsonIgnore
    public long getCurrencyId() {
        return balSumGroup.getCurrencyId();
    }

    @JsonIgnore
    public long getMeasureUnit() {
        return balDetailGroup.getMeasureUnit();
    }

    @JsonIgnore
    public long getAssgrpId() {
        return balDetailGroup.getAssgrpId();
    }

    @JsonIgnore
    public long[] getComAssistIds() {
        return balDetailGroup.getComAssistIds();
    }

    public BalSumGroup getBalSumGroup() {
        return balSumGroup;
    }

    public BalDetailGroup getBalDetailGroup() {
        return balDetailGroup;
    }

    public String getAcctLongNum() {
        return acctLongNum;
    }

    /**
     * Example: account numbers "1001" and "1002" put "1001" first whatever the currencies; with
     * equal account numbers, currency id 1 sorts before 2, and only after that does the org number
     * decide.
     */
    public final static transient Comparator<BalGroup> COMPARATOR =
        Comparator.comparing(BalGroup::getAcctLongNum).thenComparing(BalGroup::getCurrencyId)
            .thenComparing(BalGroup::getOrgLongNum).thenComparing(BalGroup::getMeasureUnit)
            .thenComparing(BalGroup::getAssgrpId)
            .thenComparing(GLUtil.longArrComparator(BalGroup::getComAssistIds));

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BalGroup balGroup = (BalGroup) o;
        return Objects.equals(balSumGroup, balGroup.balSumGroup)
            && Objects.equals(balDetailGroup, balGroup.balDetailGroup);
    }

    @Override
    public int hashCode() {
        // Hashing only the two sub-groups keeps this consistent with equals, so two keys that
        // differ only in their long numbers count as the same key.
        return Objects.hash(balSumGroup, balDetailGroup);
    }

    @Override
    public String toString() {
        return GLUtil.toJsonStr(this);
    }
}
