// Stand-in for the platform type kd.bos.ext.fi.accountref.AccountRef: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.accountref;

import java.util.*;
import java.math.BigDecimal;

public class AccountRef implements java.io.Serializable {
    private Map<Long, Long> oldAndNewAccountRef = new HashMap<>();
    private Map<Long, Map<String, Object>> oldAccountAssgrpRef = new HashMap<>();

    public Map<Long, Long> getOldAndNewAccountRef() {
        return oldAndNewAccountRef;
    }

    public void setOldAndNewAccountRef(Map<Long, Long> oldAndNewAccountRef) {
        this.oldAndNewAccountRef = oldAndNewAccountRef;
    }

    public Map<Long, Map<String, Object>> getOldAccountAssgrpRef() {
        return oldAccountAssgrpRef;
    }

    public void setOldAccountAssgrpRef(Map<Long, Map<String, Object>> oldAccountAssgrpRef) {
        this.oldAccountAssgrpRef = oldAccountAssgrpRef;
    }

    public void addAccountRef(long newAccountId, long oldAccountId, Map<String, Object> assgrpRef) {
        oldAndNewAccountRef.put(oldAccountId, newAccountId);
        if (assgrpRef != null) {
            oldAccountAssgrpRef.put(oldAccountId, assgrpRef);
        }
    }

}
