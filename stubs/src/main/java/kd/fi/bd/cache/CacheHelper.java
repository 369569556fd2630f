// Stand-in for the platform type kd.fi.bd.cache.CacheHelper: not the real platform, only what the general ledger calls.
package kd.fi.bd.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheHelper {
    private static final Map<CacheModule, DistributeCache> CACHES = new ConcurrentHashMap<>();

    public static DistributeCache getDistributeCache(CacheModule module) {
        return CACHES.computeIfAbsent(module, m -> new DistributeCache(m.name()));
    }
}
