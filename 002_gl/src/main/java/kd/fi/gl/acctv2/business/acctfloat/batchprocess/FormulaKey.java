/*
 * Hash key for a formula lookup, built from org id, currency id, account id, an assist wrapper and
 * a common-assist wrapper. The hash is computed once in the constructor and returned from
 * hashCode. The static equals compares a key against loose values without allocating a new key.
 */
package kd.fi.gl.acctv2.business.acctfloat.batchprocess;

import java.util.Objects;

import kd.fi.gl.acctv2.dto.AssistWrap;

public class FormulaKey {

    private long orgId;
    private long currencyId;
    private AssistWrap assist;
    private AssistWrap comAssist;
    private long accountId;

    /**
     * Cached at construction, so neither wrapper may change its equality after the key is built.
     */
    private int hashcode;

    public FormulaKey(long orgId, long currencyId, long accountId, AssistWrap assist, AssistWrap comAssist) {
        this.orgId = orgId;
        this.currencyId = currencyId;
        this.accountId = accountId;
        this.assist = assist;
        this.comAssist = comAssist;
        this.hashcode = calcHashCode(orgId, currencyId, accountId, assist, comAssist);
    }

    private static int calcHashCode(long orgId, long currencyId, long accountId, AssistWrap assist, AssistWrap comAssist) {
        return Objects.hash(orgId, currencyId, accountId, assist, comAssist);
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
        return equals(this, that.orgId, that.currencyId, that.accountId, that.assist, that.comAssist);

    }

    /**
     * Compares the long fields first, then the wrappers' hash codes as a quick mismatch test, and
     * only then full equals. Both wrappers must be non-null on each side, because hashCode is
     * called on them directly.
     */
    public static boolean equals(FormulaKey keyObject, long orgId, long currencyId, long accountId, AssistWrap assist, AssistWrap comAssist) {
        return Objects.equals(keyObject.orgId, orgId) &&
                Objects.equals(keyObject.currencyId, currencyId) &&
                Objects.equals(keyObject.accountId, accountId) &&
                keyObject.assist.hashCode() == assist.hashCode() &&
                keyObject.comAssist.hashCode() == comAssist.hashCode() &&
                Objects.equals(keyObject.assist, assist) &&
                Objects.equals(keyObject.comAssist, comAssist);
    }

    @Override
    public int hashCode() {
        return hashcode;
    }

    @Override
    public String toString() {
        // Like hashCode, this dereferences both wrappers, so they must be non-null.
        return "FormulaKey{" +
                "orgId=" + orgId +
                ", currencyId=" + currencyId +
                ", accountId=" + accountId +
                ", assist=" + assist.toString() +
                ", comAssist=" + comAssist.toString() +
                '}';
    }
}
