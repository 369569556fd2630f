// Stand-in for the platform type kd.fi.bd.interfaces.service.IAssociatedAccountService: not the real platform, only what the general ledger calls.
package kd.fi.bd.interfaces.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;

public interface IAssociatedAccountService {
    boolean existAssociatedAccount(long orgId, long accountTableId);

    DataSet getAssociatedAccountInfo(List<Long> orgIds, Long accountTableId);

    /** Account id -> description flex id of its associated account set-up in the org. */
    Map<Long, Long> queryAssociatedAccounts(long orgId, Set<Long> accountIds);

    /** Org id -> (account id -> description flex id). */
    Map<Long, Map<Long, Long>> queryAssociatedAccounts(Set<Long> orgIds, Set<Long> accountIds);
}
