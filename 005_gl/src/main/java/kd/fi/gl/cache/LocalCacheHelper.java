/*
 * Per-tenant values cached on this server: region() picks the current tenant's map from the
 * request context, and get, put, remove and getIfAbsent all go through it. get returns null both
 * when nothing is cached and when the cached value is not an instance of the asked class, so
 * getIfAbsent then calls the supplier and overwrites the entry.
 */
package kd.fi.gl.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;

/**
 * A cache local to this server, keyed by tenant and CacheKey. Null values are not kept.
 */
public class LocalCacheHelper {

    private static final Map<String, Map<CacheKey, Object>> CACHE = new ConcurrentHashMap<>();

    private static Map<CacheKey, Object> region() {
        RequestContext context = RequestContext.get();
        // Calls with no request context or no tenant id all share one region.
        String tenantId = context == null || context.getTenantId() == null ? "" : context.getTenantId();
        // computeIfAbsent on the concurrent map creates a tenant's region only once, even when
        // threads race.
        return CACHE.computeIfAbsent(tenantId, k -> new ConcurrentHashMap<>());
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(CacheKey key, Class<T> clazz) {
        Object value = region().get(key);
        return clazz.isInstance(value) ? (T) value : null;
    }

    public static void put(CacheKey key, Object value) {
        if (value == null) {
            region().remove(key);
        } else {
            region().put(key, value);
        }
    }

    public static void remove(CacheKey key) {
        region().remove(key);
    }

    /**
     * The cached value, or the supplier's value, which is then cached.
     */
    public static <T> T getIfAbsent(CacheKey key, Class<T> clazz, Supplier<T> supplier) {
        T value = get(key, clazz);
        if (value == null) {
            value = supplier.get();
            // A null from the supplier goes to put, which removes the key, so a null result is
            // never kept and the supplier runs again on the next call.
            put(key, value);
        }
        return value;
    }
}
