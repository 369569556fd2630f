package kd.fi.gl.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * A cache local to this server, keyed by CacheKey. Null values are not kept.
 */
public class LocalCacheHelper {

    private static final Map<CacheKey, Object> CACHE = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T get(CacheKey key, Class<T> clazz) {
        Object value = CACHE.get(key);
        return clazz.isInstance(value) ? (T) value : null;
    }

    public static void put(CacheKey key, Object value) {
        if (value == null) {
            CACHE.remove(key);
        } else {
            CACHE.put(key, value);
        }
    }

    public static void remove(CacheKey key) {
        CACHE.remove(key);
    }

    /**
     * The cached value, or the supplier's value, which is then cached.
     */
    public static <T> T getIfAbsent(CacheKey key, Class<T> clazz, Supplier<T> supplier) {
        T value = get(key, clazz);
        if (value == null) {
            value = supplier.get();
            put(key, value);
        }
        return value;
    }
}
