// Stand-in for the platform type kd.bos.ext.fi.operation.closeperiod.result.ClosePeriodResultServiceHelper: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.operation.closeperiod.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.entity.EntityMetadataCache;

/**
 * Close-check item results kept by key; each key's results are also in the period-close cache of the general ledger
 * (distributed cache key "gl_periodClose_" + key) as a check item record (bd_closecheckitem: a row per item in
 * entryentity, with checkitem, checkstate, message, formnumber (its online view), menuid (its icon) and formquery), as the close details read them.
 */
public class ClosePeriodResultServiceHelper {
    private static final Map<String, List<CloseCheckItemResult>> RESULTS = new ConcurrentHashMap<>();
    private static final String PERIOD_CLOSE_CACHE = "gl_periodClose_";

    public static void recordItemResult(String key, List<CloseCheckItemResult> results) {
        List<CloseCheckItemResult> all = RESULTS.computeIfAbsent(key, k -> java.util.Collections.synchronizedList(new ArrayList<>()));
        all.addAll(results);
        DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_closecheckitem"));
        DynamicObjectCollection rows = record.getDynamicObjectCollection("entryentity");
        for (CloseCheckItemResult r : getResults(key)) {
            DynamicObject row = rows.addNew();
            row.set("checkitem", r.getCheckItem());
            row.set("checkstate", r.getCheckState());
            row.set("message", r.getMessage());
            row.set("formnumber", r.getOnlineViewId());
            row.set("menuid", r.getIcon()); // the item's icon, which the close details show
            row.set("formquery", r.getFilter());
        }
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().put(PERIOD_CLOSE_CACHE + key,
                DataEntitySerializer.serializerToString(record));
    }

    public static List<CloseCheckItemResult> getResults(String key) {
        List<CloseCheckItemResult> l = RESULTS.get(key);
        if (l == null) {
            return new ArrayList<>();
        }
        synchronized (l) {
            return new ArrayList<>(l);
        }
    }

    public static void clearResults(String key) {
        RESULTS.remove(key);
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().remove(PERIOD_CLOSE_CACHE + key);
    }
}
