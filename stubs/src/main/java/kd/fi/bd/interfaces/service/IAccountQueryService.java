// Stand-in for the platform type kd.fi.bd.interfaces.service.IAccountQueryService: not the real platform, only what the general ledger calls.
package kd.fi.bd.interfaces.service;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public interface IAccountQueryService {
    DataSet queryAccount(Collection<Long> orgIds, long periodId, long accountTableId, List<QFilter> filters, String selectFields);

    DataSet queryHistoryAccount(String selectFields, Collection<Long> orgIds, long accountTableId, Date beginDate, Date endDate,
            List<QFilter> filters);

    /** The ids of the account versions valid at some time between the dates, at most top of them (-1: all). */
    default java.util.Set<Long> queryHistoryAccountIds(Collection<Long> orgIds, long accountTableId, Date beginDate, Date endDate,
            List<QFilter> filters, int top) {
        java.util.Set<Long> ids = new java.util.LinkedHashSet<>();
        try (DataSet ds = queryHistoryAccount("id", orgIds, accountTableId, beginDate, endDate, filters)) {
            for (kd.bos.algo.Row row : ds) {
                if (top >= 0 && ids.size() >= top) {
                    break;
                }
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /** Rows (org, masterid, longnumber, id) of the accounts each org uses at the period. */
    DataSet queryAccountUseRelation(List<Long> orgIds, long periodId, long accountTableId, List<QFilter> filters, boolean onlyLeaf);
}
