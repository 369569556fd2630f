package kd.fi.gl.acct.param;

import java.util.Map;
import java.util.Objects;

/**
 * Map key for one reclassification subtotal: account ("" when not split by account), assist values
 * (flex field -> value, or the assist group id -> null) and common-assist key ("" when none). Two keys
 * match only when all three match.
 */
public class AcctReClassAmountKey {

    private final String accountKey;

    private final Map<String, Object> assgrpMap;

    private final String comAssistKey;

    /**
     * The map is kept, not copied. Changing it while the key is in a map breaks lookup.
     */
    public AcctReClassAmountKey(String accountKey, Map<String, Object> assgrpMap, String comAssistKey) {
        this.accountKey = accountKey;
        this.assgrpMap = assgrpMap;
        this.comAssistKey = comAssistKey;
    }

    public String getAccountKey() {
        return accountKey;
    }

    public Map<String, Object> getAssgrpMap() {
        return assgrpMap;
    }

    public String getComAssistKey() {
        return comAssistKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass, not instanceof: a subclass instance never equals this key. The assist maps
        // compare by content, including entries whose value is null, so ("", {f1=7}, "") matches
        // another ("", {f1=7}, "") whatever Map class each holds.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AcctReClassAmountKey that = (AcctReClassAmountKey) o;
        return Objects.equals(accountKey, that.accountKey) && Objects.equals(assgrpMap, that.assgrpMap)
            && Objects.equals(comAssistKey, that.comAssistKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(accountKey, assgrpMap, comAssistKey);
    }

    @Override
    public String toString() {
        return "AcctReClassAmountKey{" + "accountKey='" + accountKey + '\'' + ", assgrpMap=" + assgrpMap
            + ", comAssistKey=" + comAssistKey + '}';
    }
}
