package kd.fi.gl.balcal;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.ext.fi.accountref.AccountTableRef;

/**
 * Carries balances over to later account-table versions after the balances of an account table
 * have changed. Subclasses follow the version chain and say which balance kind to transfer.
 */
public abstract class AbstractCalculatorVersionBal {

    /**
     * Transfers one account table version change for one book and period.
     */
    public interface TransBalHandler {
        void handle(Long orgId, Long bookTypeId, Date date, Long periodId, AccountTableRef acctTblRef);
    }

    /**
     * @param acct key "org-booktype-accounttable" (see BalanceTransferUtils.getBalTranferKey), then
     *             period id to the changed account ids
     * @param isMasterId whether the account ids are master ids
     */
    public void updateBal(Map<String, Map<Long, List<Long>>> acct, boolean isMasterId) {
        // A null or empty map does nothing, and the handler is not even asked for.
        if (acct == null || acct.isEmpty()) {
            return;
        }
        // One handler is fetched once and used for every key and period of this call.
        TransBalHandler handler = getTransBalHandler();
        for (Map.Entry<String, Map<Long, List<Long>>> entry : acct.entrySet()) {
            // The key must be three numbers joined by "-", e.g. "100-200-300" gives org 100, book
            // type 200, account table 300; any other form fails here with an exception.
            String[] keys = entry.getKey().split("-");
            long orgId = Long.parseLong(keys[0]);
            long btId = Long.parseLong(keys[1]);
            long acctTableId = Long.parseLong(keys[2]);
            for (Map.Entry<Long, List<Long>> periodAccts : entry.getValue().entrySet()) {
                List<Long> acctIds = periodAccts.getValue();
                // Periods with no account ids are skipped, so updateBal4One never gets an empty
                // list.
                if (acctIds == null || acctIds.isEmpty()) {
                    continue;
                }
                updateBal4One(orgId, btId, acctTableId, periodAccts.getKey(), acctIds, isMasterId, handler);
            }
        }
    }

    protected abstract void updateBal4One(long orgId, long btId, long acctTableId, long periodId, List<Long> acctIds,
            boolean isMasterId, TransBalHandler handler);

    protected abstract TransBalHandler getTransBalHandler();
}
