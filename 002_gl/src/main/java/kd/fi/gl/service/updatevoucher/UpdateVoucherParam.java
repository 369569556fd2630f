/*
 * Carries one account replacement request: org and account table as primitives, plus collections
 * that start empty, so each getter returns non-null unless a setter stored null. Setters keep the
 * given collection itself rather than a copy, so later changes by the caller show through.
 */
package kd.fi.gl.service.updatevoucher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 凭证科目替换参数 (json bean): the using org and account table, the replacement accounts, their ids and
 * master ids, and the map from account master id to the replacement account id.
 */
public class UpdateVoucherParam {
    /**
     * Primitive fields default to 0 when the JSON leaves them out.
     */
    private long org;
    private long accountTable;
    /**
     * Each element describes one replacement account with its assist defaults.
     */
    private List<AccountReplace> accounts = new ArrayList<>();
    /**
     * The id and master id sets are filled apart from the accounts list; nothing here keeps the
     * three in step.
     */
    private Set<Long> accountIdSet = new HashSet<>();
    private Set<Long> accountMasteridSet = new HashSet<>();
    /**
     * Account master id to replacement account id; putting the same master id twice keeps only the
     * last id.
     */
    private Map<Long, Long> master2Id = new HashMap<>();

    public long getOrg() {
        return org;
    }

    public void setOrg(long org) {
        this.org = org;
    }

    public long getAccountTable() {
        return accountTable;
    }

    public void setAccountTable(long accountTable) {
        this.accountTable = accountTable;
    }

    public List<AccountReplace> getAccounts() {
        return accounts;
    }

    public void setAccounts(List<AccountReplace> accounts) {
        this.accounts = accounts;
    }

    public Set<Long> getAccountIdSet() {
        return accountIdSet;
    }

    public void setAccountIdSet(Set<Long> accountIdSet) {
        this.accountIdSet = accountIdSet;
    }

    public Set<Long> getAccountMasteridSet() {
        return accountMasteridSet;
    }

    public void setAccountMasteridSet(Set<Long> accountMasteridSet) {
        this.accountMasteridSet = accountMasteridSet;
    }

    public Map<Long, Long> getMaster2Id() {
        return master2Id;
    }

    public void setMaster2Id(Map<Long, Long> master2Id) {
        this.master2Id = master2Id;
    }
}
