// Stand-in: who may use which base data (used by the base-data stand-ins): org fields of the object, shared control strategies
// (as the general ledger reads them: "5" shared by all orgs, "6" by the orgs below the creating org), and assignments.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BaseDataUse {
    /** entity -> data id -> orgs it is assigned to. */
    private static final Map<String, Map<Long, Set<Long>>> ASSIGNED = new ConcurrentHashMap<>();

    public static void assign(String entity, long dataId, long orgId) {
        ASSIGNED.computeIfAbsent(entity, k -> new ConcurrentHashMap<>()).computeIfAbsent(dataId, k -> ConcurrentHashMap.newKeySet()).add(orgId);
    }

    public static void unassign(String entity, long dataId, long orgId) {
        Map<Long, Set<Long>> m = ASSIGNED.get(entity);
        if (m != null && m.get(dataId) != null) {
            m.get(dataId).remove(orgId);
        }
    }

    public static Set<Long> assignedOrgs(String entity, long dataId) {
        Map<Long, Set<Long>> m = ASSIGNED.get(entity);
        Set<Long> s = m == null ? null : m.get(dataId);
        return s == null ? new HashSet<>() : new HashSet<>(s);
    }

    public static boolean usable(String entity, DynamicObject o, Collection<Long> orgIds) {
        long create = o.getLong("createorg.id");
        long use = o.getLong("useorg.id");
        if (create == 0L && use == 0L) {
            return true;
        }
        if ("5".equals(o.getString("ctrlstrategy"))) { // shared by all orgs
            return true;
        }
        if ("6".equals(o.getString("ctrlstrategy")) // shared by the orgs below the creating org
                && orgIds.stream().anyMatch(org -> kd.bos.servicehelper.org.OrgStructure.ancestors("10", org).contains(create))) {
            return true;
        }
        if (orgIds.contains(create) || orgIds.contains(use)) {
            return true;
        }
        Set<Long> assigned = assignedOrgs(entity, o.getLong("id"));
        for (Long org : orgIds) {
            if (assigned.contains(org)) {
                return true;
            }
        }
        return false;
    }

    public static List<Object> usableIds(String entity, Collection<Long> orgIds) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : ORM.storeLoad(entity, new QFilter[0])) {
            if (usable(entity, o, orgIds)) {
                ids.add(o.getPkValue());
            }
        }
        return ids;
    }

    public static QFilter filter(String entity, Collection<Long> orgIds) {
        return new QFilter("id", "in", usableIds(entity, orgIds));
    }
}
