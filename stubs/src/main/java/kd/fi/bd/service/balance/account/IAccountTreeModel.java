// Stand-in for the platform type kd.fi.bd.service.balance.account.IAccountTreeModel: not the real platform, only what the general ledger calls.
package kd.fi.bd.service.balance.account;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.BiTreeNode;

/** The accounts of some orgs at a period, as a tree. */
public interface IAccountTreeModel {
    static IAccountTreeModel getInstance(Long[] orgIds, long accountTableId, long endPeriodId, QueryParam param) {
        return new AccountTreeModel(orgIds, accountTableId, endPeriodId, param);
    }

    /** Rows {id, masterid, parent id, org, longnumber}. */
    List<Object[]> getAccountTreeData();

    Set<Long> getDisplayAccountIds();

    /** The master ids of the accounts the query's account filter selects. */
    Set<Long> getFilterAccountIds();

    /** Columns org, id, masterid, parent (parent master id), longnumber. */
    DataSet getTreeDataSet();

    Map<AccountTreeModel.OrgAccMidKey, BiTreeNode.TreeNodeRelation<Long>> toMap();
}
