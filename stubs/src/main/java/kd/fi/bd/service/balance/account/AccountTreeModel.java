// Stand-in for the platform type kd.fi.bd.service.balance.account.AccountTreeModel: not the real platform, only what the general ledger calls.
package kd.fi.bd.service.balance.account;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.BdStore;
import kd.fi.bd.util.BiTreeNode;

public class AccountTreeModel implements IAccountTreeModel {
    private final Long[] orgIds;
    private final long accountTableId;
    private final long endPeriodId;
    private final QueryParam param;
    private final Map<Long, List<DynamicObject>> accountsByOrg = new LinkedHashMap<>();

    public AccountTreeModel(Long[] orgIds, long accountTableId, long endPeriodId, QueryParam param) {
        this.orgIds = orgIds;
        this.accountTableId = accountTableId;
        this.endPeriodId = endPeriodId;
        this.param = param == null ? new QueryParam() : param;
        for (Long org : orgIds) {
            QFilter base = AccountUtils.getBaseAcctFilter(endPeriodId, org, accountTableId, null, null);
            accountsByOrg.put(org, ORM.storeLoad(AccountUtils.ENTITY, new QFilter[] {base}));
        }
    }

    @Override
    public List<Object[]> getAccountTreeData() {
        List<Object[]> rows = new ArrayList<>();
        accountsByOrg.forEach((org, accounts) -> {
            for (DynamicObject a : accounts) {
                rows.add(new Object[] {BdStore.idOf(a.getPkValue()), BdStore.idOf(a.get("masterid")), BdStore.refId(a, "parent"), org,
                    a.getString("longnumber")});
            }
        });
        return rows;
    }

    @Override
    public Set<Long> getDisplayAccountIds() {
        Set<Long> ids = new LinkedHashSet<>();
        accountsByOrg.values().forEach(list -> list.forEach(a -> ids.add(BdStore.idOf(a.getPkValue()))));
        return ids;
    }

    @Override
    public Set<Long> getFilterAccountIds() {
        Set<Long> ids = new LinkedHashSet<>();
        QFilter filter = param.getAccountFilter();
        accountsByOrg.values().forEach(list -> list.stream().filter(a -> filter == null || filter.test(a))
                .forEach(a -> ids.add(BdStore.idOf(a.get("masterid")))));
        return ids;
    }

    @Override
    public DataSet getTreeDataSet() {
        DataSet result = null;
        for (Long org : orgIds) {
            QFilter base = AccountUtils.getBaseAcctFilter(endPeriodId, org, accountTableId, null, null);
            DataSet ds = ORM.select(AccountUtils.ENTITY, org + " org, id, masterid, parent.masterid parent, longnumber",
                    new QFilter[] {base}, null, -1);
            result = result == null ? ds : result.union(ds);
        }
        return result == null ? ORM.select(AccountUtils.ENTITY, "0 org, id, masterid, parent.masterid parent, longnumber",
                new QFilter[] {new QFilter("id", "in", Collections.emptyList())}, null, -1) : result;
    }

    @Override
    public Map<OrgAccMidKey, BiTreeNode.TreeNodeRelation<Long>> toMap() {
        Map<OrgAccMidKey, BiTreeNode.TreeNodeRelation<Long>> map = new HashMap<>();
        accountsByOrg.forEach((org, accounts) -> {
            for (DynamicObject a : accounts) {
                long parent = BdStore.refId(a, "parent");
                map.put(new OrgAccMidKey(org, BdStore.idOf(a.get("masterid"))),
                        new BiTreeNode.TreeNodeRelation<>(BdStore.idOf(a.getPkValue()), parent == 0L ? null : parent));
            }
        });
        return map;
    }

    public static class OrgAccMidKey {
        private final long orgId;
        private final long accMasterId;

        public OrgAccMidKey(long orgId, long accMasterId) {
            this.orgId = orgId;
            this.accMasterId = accMasterId;
        }

        public long getOrgId() {
            return orgId;
        }

        public long getAccMasterId() {
            return accMasterId;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof OrgAccMidKey && ((OrgAccMidKey) o).orgId == orgId && ((OrgAccMidKey) o).accMasterId == accMasterId;
        }

        @Override
        public int hashCode() {
            return Objects.hash(orgId, accMasterId);
        }

        @Override
        public String toString() {
            return orgId + "-" + accMasterId;
        }
    }
}
