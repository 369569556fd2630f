// Stand-in for the platform type kd.fi.bd.cashflow.CashflowRelationFactory: not the real platform, only what the general ledger calls.
package kd.fi.bd.cashflow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.util.BdStore;
import kd.fi.bd.util.CashflowItemVersionUtil;

/**
 * Relations of cash flow items and orgs: created by, used by, and assigned to (the use-register and
 * exclusion rows that CashflowItemVersionUtil.doAssign writes).
 */
public class CashflowRelationFactory {
    private static final CashflowRelationFactory INSTANCE = new CashflowRelationFactory();
    private static final String ITEM = CashflowItemVersionUtil.ENTITY;

    public static CashflowRelationFactory get() {
        return INSTANCE;
    }

    private static List<DynamicObject> assignRows(long orgId) {
        return BdStore.where(CashflowItemVersionUtil.USE_REG_ENTITY, r -> BdStore.refId(r, "useorg") == orgId);
    }

    private static boolean usable(DynamicObject item, Collection<Long> orgIds) {
        long use = BdStore.refId(item, "useorg");
        long create = BdStore.refId(item, "createorg");
        return BdStore.idIn(use, orgIds) || BdStore.idIn(create, orgIds) || (use == 0L && create == 0L);
    }

    private static Set<Long> assignedIds(Collection<Long> orgIds) {
        return orgIds.stream().flatMap(o -> assignRows(o).stream()).map(r -> BdStore.refId(r, "dataid")).collect(Collectors.toSet());
    }

    private static List<Long> itemIds(Collection<Long> orgIds, Collection<?> numbers) {
        Set<Long> assigned = assignedIds(orgIds);
        List<Long> ids = new ArrayList<>();
        for (DynamicObject item : BdStore.all(ITEM)) {
            long id = BdStore.idOf(item.getPkValue());
            boolean current = item.getDate("enddate") == null || !item.getDate("enddate").before(CashflowItemVersionUtil.getEndDate());
            if (current && (usable(item, orgIds) || assigned.contains(id))
                    && (numbers == null || numbers.contains(item.getString("number")))) {
                ids.add(id);
            }
        }
        return ids;
    }

    public DataSet queryDataInfoByNumber(long orgId, List<?> numbers, String selectFields) {
        return queryDataInfoByNumber(Collections.singletonList(orgId), numbers, selectFields, -1);
    }

    public DataSet queryDataInfoByNumber(Collection<Long> orgIds, List<?> numbers, String selectFields, int top) {
        return ORM.select(ITEM, selectFields, new QFilter[] {new QFilter("id", "in", itemIds(orgIds, numbers))}, null, top);
    }

    /** The items excluded for the org: columns fdataid, fnumber. */
    public DataSet queryExcDataIdByNumber(long orgId, List<?> numbers) {
        List<Long> ids = BdStore.where(CashflowItemVersionUtil.EXC_ENTITY, r -> BdStore.refId(r, "useorg") == orgId).stream()
                .map(r -> BdStore.refId(r, "dataid")).collect(Collectors.toList());
        List<Long> wanted = new ArrayList<>();
        for (DynamicObject item : BdStore.all(ITEM)) {
            long id = BdStore.idOf(item.getPkValue());
            if (ids.contains(id) && (numbers == null || numbers.contains(item.getString("number")))) {
                wanted.add(id);
            }
        }
        return ORM.select(ITEM, "id fdataid, number fnumber", new QFilter[] {new QFilter("id", "in", wanted)}, null, -1);
    }

    /** The items assigned to the org: columns fid, fnumber. */
    public DataSet queryAssignDataByNumbers(long orgId, List<?> numbers) {
        Set<Long> assigned = assignedIds(Collections.singletonList(orgId));
        List<Long> wanted = new ArrayList<>();
        for (DynamicObject item : BdStore.all(ITEM)) {
            long id = BdStore.idOf(item.getPkValue());
            if (assigned.contains(id) && (numbers == null || numbers.contains(item.getString("number")))) {
                wanted.add(id);
            }
        }
        return ORM.select(ITEM, "id fid, number fnumber, masterid fmasterid, parent.id fparentid, createorg.id fcreateorgid,"
                + " ctrlstrategy fctrlstrategy, enddate fenddate, level flevel", new QFilter[] {new QFilter("id", "in", wanted)}, null, -1);
    }

    public boolean isAssigned(long itemId, long orgId) {
        return assignedIds(Collections.singletonList(orgId)).contains(itemId);
    }

    /** The items below the long number (and the item itself when asked) that the orgs use: id to master id. */
    public Map<Long, Long> getAllSubCfIncludeAssign(long itemId, String longNumber, List<Long> orgIds, boolean includeSelf) {
        Set<Long> ids = new java.util.HashSet<>(itemIds(orgIds, null));
        Map<Long, Long> result = new LinkedHashMap<>();
        for (DynamicObject item : BdStore.all(ITEM)) {
            long id = BdStore.idOf(item.getPkValue());
            String ln = item.getString("longnumber");
            boolean below = ln != null && longNumber != null && ln.startsWith(longNumber + "@");
            boolean self = id == itemId;
            if (ids.contains(id) && (below || (includeSelf && self))) {
                long master = BdStore.idOf(item.get("masterid"));
                result.put(id, master == 0L ? id : master);
            }
        }
        return result;
    }

    /** Removes the use-register rows {item id, org id}. */
    public void deleteUseRange(List<Object[]> params) {
        for (Object[] p : params) {
            long dataId = BdStore.idOf(p[0]);
            long orgId = BdStore.idOf(p[1]);
            for (DynamicObject r : BdStore.where(CashflowItemVersionUtil.USE_REG_ENTITY,
                    r -> BdStore.refId(r, "dataid") == dataId && BdStore.refId(r, "useorg") == orgId)) {
                ORM.storeDelete(CashflowItemVersionUtil.USE_REG_ENTITY, r.getPkValue());
            }
        }
    }
}
