// Stand-in for the platform type kd.fi.bd.business.service.cache.EntityLocalCacheService: not the real platform, only what the general ledger calls.
package kd.fi.bd.business.service.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.fi.bd.interfaces.service.CacheService;

/** A per-entity local cache (a map per entity name); timeouts are in seconds, 0 or less keeps forever. */
public class EntityLocalCacheService<T> implements CacheService<String, T> {
    private static final Map<String, Map<String, Object[]>> REGIONS = new ConcurrentHashMap<>();

    private final String entityId;
    private final Map<String, Object[]> values;

    public EntityLocalCacheService(String entityId) {
        this.entityId = entityId;
        this.values = REGIONS.computeIfAbsent(String.valueOf(entityId), k -> new ConcurrentHashMap<>());
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get(String key) {
        Object[] entry = values.get(key);
        if (entry == null) {
            return null;
        }
        if ((Long) entry[1] < System.currentTimeMillis()) {
            values.remove(key);
            return null;
        }
        return (T) entry[0];
    }

    @Override
    public void set(String key, T value, int timeoutSeconds) {
        long expire = timeoutSeconds <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeoutSeconds * 1000L;
        values.put(key, new Object[] {value, expire});
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    public T getOrLoad(String key, Supplier<T> loader, int timeoutSeconds) {
        T value = get(key);
        if (value == null) {
            value = loader.get();
            if (value != null) {
                set(key, value, timeoutSeconds);
            }
        }
        return value;
    }

    @Override
    public synchronized T getOrLoadSync(String key, Supplier<T> loader, int timeoutSeconds) {
        return getOrLoad(key, loader, timeoutSeconds);
    }
}
