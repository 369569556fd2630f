/*
 * Hash key for a formula, built from organization, currency, cash-flow item id and two assist
 * wraps. The hash is computed once in the constructor. Equality compares the ids first, then the
 * wraps' hash codes, and only then the wraps' full equality.
 */
package kd.fi.gl.acctv2.business.acctcffloat.batchprocess;

import java.util.Objects;

import kd.fi.gl.acctv2.dto.AssistWrap;

public class FormulaKey {

    private long orgId;

    private long currencyId;

    private AssistWrap assist;

    private AssistWrap comAssist;

    private long cfItemId;

    private int hashcode;

    private static int calcHashCode(long orgId, long currencyId, long accountId, AssistWrap assist,
                             AssistWrap comAssist) {
        // The cash-flow item id is passed in the accountId position, so it is part of the hash.
        return Objects.hash(orgId, currencyId, accountId, assist, comAssist);
    }


    public FormulaKey(long orgId, long currencyId, long cfItemId, AssistWrap assist, AssistWrap comAssist) {
        this.orgId = orgId;
        this.currencyId = currencyId;
        this.cfItemId = cfItemId;
        this.assist = assist;
        this.comAssist = comAssist;
        this.hashcode = calcHashCode(orgId, currencyId, cfItemId, assist, comAssist);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FormulaKey that = (FormulaKey) o;
        return equals(this, that.orgId, that.currencyId, that.cfItemId, that.assist, that.comAssist);
    }

    /**
     * Lets a caller test a key against raw field values without building a new key. Comparing the
     * wraps' hash codes first cheaply rejects most mismatches. Both sides' assist and comAssist
     * must be non-null, because hashCode is called on them directly.
     */
    public static boolean equals(FormulaKey keyObject, long orgId, long currencyId, long accountId, AssistWrap assist,
                          AssistWrap comAssist) {
        return Objects.equals(keyObject.orgId, orgId) &&
                Objects.equals(keyObject.currencyId, currencyId) &&
                Objects.equals(keyObject.cfItemId, accountId) &&
                keyObject.assist.hashCode() == assist.hashCode() &&
                keyObject.comAssist.hashCode() == comAssist.hashCode() &&
                Objects.equals(keyObject.assist, assist) &&
                Objects.equals(keyObject.comAssist, comAssist);
    }

    @Override
    public int hashCode() {
        return this.hashcode;
    }

    @Override
    public String toString() {
        return "FormulaKey{" +
                "orgId=" + orgId +
                ", currencyId=" + currencyId +
                ", accountId=" + cfItemId +
                ", assist=" + assist.toString() +
                ", comAssist=" + comAssist.toString() +
                '}';
    }
}
