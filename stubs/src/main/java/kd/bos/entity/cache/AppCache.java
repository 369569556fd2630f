// Stand-in for the platform type kd.bos.entity.cache.AppCache: not the real platform, only what the general ledger calls.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {
    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    /**
     * Each app id gets a map that lives only in this process, unlike the platform's app cache,
     * which is a distributed cache shared between servers.
     */
    public static IAppCache get(String appId) {
        return CACHES.computeIfAbsent(String.valueOf(appId), k -> new MemoryAppCache());
    }

    private static final class MemoryAppCache implements IAppCache {
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        @Override
        public <T> T get(String key, Class<T> type) {
            Object v = values.get(key);
            return v == null ? null : type.cast(v);
        }

        @Override
        public void put(String key, Object value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    }
}
