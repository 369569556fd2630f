/*
 * Hash key made of a boolean flag and a set of assist numbers. The hash is computed once in the
 * constructor and returned from hashCode. The static equals lets a caller compare an existing key
 * against raw values without building a new key.
 */
package kd.fi.gl.acctv2.business.acctfloat.batchprocess;

import java.util.Objects;
import java.util.Set;

public class BalanceKey {

    private boolean isSubPL;

    private Set<String> assistNumberSet;

    /**
     * Cached hash: the assist set must not be changed after construction, or the stored value no
     * longer agrees with equals.
     */
    private int hashcode;

    public BalanceKey(boolean isSubPL, Set<String> assistNumberSet) {
        this.isSubPL = isSubPL;
        this.assistNumberSet = assistNumberSet;
        this.hashcode = calcHashCode(isSubPL, assistNumberSet);
    }

    private static int calcHashCode(boolean isSubPL, Set<String> assistNumberSet) {
        return Objects.hash(isSubPL, assistNumberSet);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BalanceKey that = (BalanceKey) o;
        return equals(this, that.isSubPL, that.assistNumberSet);

    }

    /**
     * Set equality ignores order, so a key holding {"A","B"} matches the values true/{"B","A"}
     * only when the flags are also equal.
     */
    public static boolean equals(BalanceKey keyObject, boolean isSubPL, Set<String> assistNumberSet) {
        return Objects.equals(keyObject.isSubPL, isSubPL) &&
                Objects.equals(keyObject.assistNumberSet, assistNumberSet);
    }

    @Override
    public int hashCode() {
        return hashcode;
    }

    @Override
    public String toString() {
        return "BalanceKey{" +
                "isSubPL=" + isSubPL +
                ", assistNumberSet=" + assistNumberSet.toString() +
                '}';
    }

    public boolean isSubPL() {
        return isSubPL;
    }


    public Set<String> getAssistNumberSet() {
        return assistNumberSet;
    }
}
