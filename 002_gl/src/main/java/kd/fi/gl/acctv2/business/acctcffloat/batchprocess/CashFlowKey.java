/*
 * Wraps a set of assist numbers as a hash key that compares by set equality and reuses a hash
 * computed once in the constructor.
 */
package kd.fi.gl.acctv2.business.acctcffloat.batchprocess;

import java.util.Objects;
import java.util.Set;

public class CashFlowKey {

    private Set<String> assistNumberSet;

    /**
     * Because this is computed only once, the set must not change while the key sits in a
     * hash-based collection.
     */
    private int hashcode;

    public CashFlowKey(Set<String> assistNumberSet) {
        this.assistNumberSet = assistNumberSet;
        this.hashcode = calcHashCode(assistNumberSet);
    }

    private static int calcHashCode(Set<String> assistNumberSet) {
        // Objects.hash wraps the set in a one-element array, so the value is 31 plus the set's own
        // hash code. Equal sets therefore give the same value whatever their iteration order, and
        // a null set gives 31.
        return Objects.hash(assistNumberSet);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CashFlowKey that = (CashFlowKey) o;
        return Objects.equals(assistNumberSet, that.assistNumberSet);
    }

    @Override
    public int hashCode() {
        return hashcode;
    }

    @Override
    public String toString() {
        return "CashFlowKey{" +
                ", assistNumberSet=" + assistNumberSet.toString() +
                '}';
    }

    public Set<String> getAssistNumberSet() {
        return assistNumberSet;
    }
}
