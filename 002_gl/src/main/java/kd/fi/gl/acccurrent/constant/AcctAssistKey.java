/*
 * Map key combining an account master id with an accounting-item value map and a common-assist
 * group. The hash is computed once in the constructor from the maps' contents at that moment.
 */
package kd.fi.gl.acccurrent.constant;

import java.util.Map;

public class AcctAssistKey {
    private Long acctId;
    private Map<String, Object> assistGroup;
    private Map<String, Long> comAssistGroup;
    /**
     * Cached result of calcHashCode; if either map changes after construction, the stored hash no
     * longer matches its contents and lookups for this key fail.
     */
    private int hashcode = 0;

    public AcctAssistKey(Long acctId, Map<String, Object> assistGroup, Map<String, Long> comAssistGroup) {
        this.acctId = acctId;
        this.assistGroup = assistGroup;
        this.comAssistGroup = comAssistGroup;
        this.hashcode = calcHashCode();
    }

    private int calcHashCode() {
        int result = 1;
        // acctId must be non-null, because hashCode is called on it.
        result = 31 * result + this.acctId.hashCode();
        result = 31 * result + (this.assistGroup == null ? 0 : this.assistGroup.hashCode());
        result = 31 * result + (this.comAssistGroup == null ? 0 : this.comAssistGroup.hashCode());
        return result;
    }

    @Override
    public int hashCode() {
        return this.hashcode;
    }

    @Override
    public boolean equals(Object obj) {
        if (null == obj)
            return false;
        if (!(obj instanceof AcctAssistKey))
            return false;
        AcctAssistKey e = (AcctAssistKey) obj;
        // Equality compares the id numerically and both maps by content, the same fields that make
        // up the hash.
        return e.acctId.compareTo(this.acctId) == 0 && e.assistGroup.equals(this.assistGroup)
            && e.comAssistGroup.equals(this.comAssistGroup);
    }

    @Override
    public String toString() {
        return "AcctAssistKey{" + "acctId=" + acctId + ", assistGroup=" + assistGroup + ", comAssistGroup="
            + comAssistGroup + '}';
    }
}
