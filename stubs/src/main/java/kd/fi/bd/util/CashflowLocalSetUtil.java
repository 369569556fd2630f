// Stand-in for the platform type kd.fi.bd.util.CashflowLocalSetUtil: not the real platform, only what the general ledger calls.
package kd.fi.bd.util;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Cash flow "local set" switch per org, from the 'bd_cashflow_config' objects of the store (org,
 * localset, localsetdate): on from localsetdate.
 */
public class CashflowLocalSetUtil {
    public static final String ENTITY = "bd_cashflow_config";
    private static final ThreadLocal<Map<Long, Tuple<Boolean, Date>>> THREAD_CACHE = ThreadLocal.withInitial(HashMap::new);

    public static Set<Long> longToSet(long orgId) {
        return Collections.singleton(orgId);
    }

    public static Map<Long, Tuple<Boolean, Date>> getLocalSetInfo(Set<Long> orgIds) {
        Map<Long, Tuple<Boolean, Date>> result = new HashMap<>();
        for (DynamicObject c : BdStore.all(ENTITY)) {
            long org = BdStore.refId(c, "org");
            if (orgIds.contains(org)) {
                result.put(org, Tuple.create(c.getBoolean("localset"), c.getDate("localsetdate")));
            }
        }
        for (Long org : orgIds) { // an org with no setting: off
            result.putIfAbsent(org, Tuple.create(false, null));
        }
        return result;
    }

    private static boolean on(Tuple<Boolean, Date> info, Date date) {
        return info != null && Boolean.TRUE.equals(info.item1)
                && (info.item2 == null || date == null || !info.item2.after(date));
    }

    public static boolean isLocalSetEnabled(long orgId) {
        Tuple<Boolean, Date> info = getLocalSetInfo(longToSet(orgId)).get(orgId);
        return info != null && Boolean.TRUE.equals(info.item1);
    }

    public static boolean isLocalSet(long orgId, Date date) {
        return on(getLocalSetInfo(longToSet(orgId)).get(orgId), date);
    }

    /** Loads the settings of the orgs into the current thread's cache. */
    public static void cacheLocalSet(Set<Long> orgIds) {
        THREAD_CACHE.get().putAll(getLocalSetInfo(orgIds));
    }

    /** Like isLocalSet, using (and filling) the current thread's cache. */
    public static boolean isLocalSetThread(long orgId, Date date) {
        Map<Long, Tuple<Boolean, Date>> cache = THREAD_CACHE.get();
        if (!cache.containsKey(orgId)) {
            cache.put(orgId, getLocalSetInfo(longToSet(orgId)).get(orgId));
        }
        return on(cache.get(orgId), date);
    }
}
