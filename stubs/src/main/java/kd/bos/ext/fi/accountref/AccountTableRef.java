// Stand-in for the platform type kd.bos.ext.fi.accountref.AccountTableRef: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.accountref;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** The account mapping of an account table switch: old table accounts to new table accounts. */
public class AccountTableRef implements Serializable {
    private static final long serialVersionUID = 1L;
    private final long orgId;
    private final long oldAccountTableId;
    private final long newAccountTableId;
    private final AccountRef accountRef;
    private final Map<Long, AssGrpDefaultVal> defaultAssgrps = new HashMap<>();

    public AccountTableRef(long orgId, long oldAccountTableId, long newAccountTableId) {
        this.orgId = orgId;
        this.oldAccountTableId = oldAccountTableId;
        this.newAccountTableId = newAccountTableId;
        this.accountRef = new AccountRef();
    }

    public AccountTableRef(long oldAccountTableId, long newAccountTableId, AccountRef accountRef) {
        this.orgId = 0L;
        this.oldAccountTableId = oldAccountTableId;
        this.newAccountTableId = newAccountTableId;
        this.accountRef = accountRef == null ? new AccountRef() : accountRef;
        this.accountRef.getOldAccountAssgrpRef().forEach((old, ref) -> {
            AssGrpDefaultVal v = new AssGrpDefaultVal();
            v.setAssgrpRef(ref);
            defaultAssgrps.put(old, v);
        });
    }

    public void addRef(long oldAccountId, long newAccountId, AssGrpDefaultVal defaultAssgrp) {
        accountRef.addAccountRef(newAccountId, oldAccountId, defaultAssgrp == null ? null : defaultAssgrp.getAssgrpRef());
        if (defaultAssgrp != null) {
            defaultAssgrps.put(oldAccountId, defaultAssgrp);
        }
    }

    public long getOrgId() {
        return orgId;
    }

    public long getOldAccountTableId() {
        return oldAccountTableId;
    }

    public long getNewAccountTableId() {
        return newAccountTableId;
    }

    public AccountRef getAccountRef() {
        return accountRef;
    }

    public Long getNewAccountId(Long oldAccountId) {
        return accountRef.getOldAndNewAccountRef().get(oldAccountId);
    }

    public Set<Long> getOldAccountIds(Long newAccountId) {
        Set<Long> ids = new LinkedHashSet<>();
        accountRef.getOldAndNewAccountRef().forEach((o, n) -> {
            if (n.equals(newAccountId)) {
                ids.add(o);
            }
        });
        return ids;
    }

    public Set<Long> getOldAccountIdSet() {
        return new HashSet<>(accountRef.getOldAndNewAccountRef().keySet());
    }

    public Set<Long> getNewAccountIdSet() {
        return new HashSet<>(accountRef.getOldAndNewAccountRef().values());
    }

    public AssGrpDefaultVal getNewDefaultAssgrp(Long oldAccountId) {
        AssGrpDefaultVal v = defaultAssgrps.get(oldAccountId);
        return v == null ? new AssGrpDefaultVal() : v;
    }
}
