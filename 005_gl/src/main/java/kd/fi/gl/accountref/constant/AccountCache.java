/*
 * Holds the account look-ups of one balance transfer so each account is queried at most once. The
 * old accounts are loaded in a single query on the first getOldAccountId call; new-account details
 * are loaded one id at a time and kept. Both public look-ups are synchronized, so one instance can
 * be shared between threads.
 */
package kd.fi.gl.accountref.constant;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Account look-ups of one balance transfer, loaded on first use: the old account id of a master id
 * (in the old account table, valid at the transfer date) and the details of a new account.
 */
public class AccountCache {

    private static final String ACCOUNT_ENTITY = "bd_accountview";

    private final AccountRefContext context;

    /** whether the transfer moves current-account balances rather than account balances */
    private final boolean acccurrent;

    /**
     * Null until the first getOldAccountId call; after that it holds every master id of the old
     * table that has an account valid on the context date.
     */
    private Map<Long, Long> oldMasterToId;

    public boolean isAcccurrent() {
        return acccurrent;
    }

    private final Map<Long, AccountDetails> newAccountDetails = new HashMap<>(1024);

    public AccountCache(AccountRefContext context, boolean acccurrent) {
        this.context = context;
        this.acccurrent = acccurrent;
    }

    public synchronized Long getOldAccountId(Long masterId) {
        if (oldMasterToId == null) {
            oldMasterToId = new HashMap<>(1024);
            // startdate <= date < enddate, so an account ending exactly on the transfer date is
            // not found; if two rows share a master id, the last one read wins.
            QFilter[] filters = new QFilter[] {
                    new QFilter("accounttable", "=", context.getAcctTblRef().getOldAccountTableId()),
                    new QFilter("startdate", "<=", context.getDate()),
                    new QFilter("enddate", ">", context.getDate())};
            for (DynamicObject acct : QueryServiceHelper.query(ACCOUNT_ENTITY, "id, masterid", filters)) {
                oldMasterToId.put(acct.getLong("masterid"), acct.getLong("id"));
            }
        }
        // Null for a master id with no account valid on that date.
        return oldMasterToId.get(masterId);
    }

    public synchronized AccountDetails getNewAccountDetails(Long newAccountId) {
        AccountDetails details = newAccountDetails.get(newAccountId);
        if (details == null) {
            details = loadDetails(newAccountId);
            // A result is cached even when the query finds no rows, leaving a null master id and
            // an empty flex-field set.
            newAccountDetails.put(newAccountId, details);
        }
        return details;
    }

    private AccountDetails loadDetails(Long accountId) {
        AccountDetails details = new AccountDetails();
        // The entry join yields one row per check item, so the same account repeats; masterid is
        // set from each row, blank flex fields are skipped, and the set drops duplicates.
        String fields = "id, masterid, checkitementry.asstactitem.flexfield flexfield";
        DynamicObjectCollection rows = QueryServiceHelper.query(ACCOUNT_ENTITY, fields,
                new QFilter[] {new QFilter("id", "=", accountId)});
        Set<String> flexFields = new HashSet<>(8);
        for (DynamicObject row : rows) {
            details.setMasterId(row.getLong("masterid"));
            String flexField = row.getString("flexfield");
            if (flexField == null || flexField.isEmpty()) {
                continue;
            }
            flexFields.add(flexField);
        }
        details.setFlexFields(flexFields);
        return details;
    }
}
