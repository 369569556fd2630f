package kd.fi.gl.cache;

import java.util.EnumMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;

/**
 * Entry point to the caches the general ledger uses: one distributed cache per module and the
 * platform's temporary file cache.
 */
public class CacheHelper {

    private static final Map<CacheModule, DistributeCache> CACHES = new EnumMap<>(CacheModule.class);

    /**
     * synchronized with computeIfAbsent gives exactly one DistributeCache per module for all
     * callers, created on first use.
     */
    public static synchronized DistributeCache getDistributeCache(CacheModule module) {
        return CACHES.computeIfAbsent(module, DistributeCache::new);
    }

    public static TempFileCache getTempFileCache() {
        return CacheFactory.getCommonCacheFactory().getTempFileCache();
    }
}
