// Stand-in for the platform type kd.bos.ext.fi.ai.dap.cache.LocalCacheHelper: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.ai.dap.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A local cache: a plain map. */
public class LocalCacheHelper {
    private static final Map<LocalCacheKey, Object> CACHE = new ConcurrentHashMap<>();

    public static <T> T get(LocalCacheKey key, Class<T> clazz) {
        Object v = CACHE.get(key);
        return clazz.isInstance(v) ? clazz.cast(v) : null;
    }

    public static void put(LocalCacheKey key, Object value) {
        if (value == null) {
            CACHE.remove(key);
        } else {
            CACHE.put(key, value);
        }
    }

    public static void remove(LocalCacheKey key) {
        CACHE.remove(key);
    }
}
