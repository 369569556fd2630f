// Stand-in for the platform type kd.fi.bd.cache.cacheservice.IDataLocalCache: not the real platform, only what the general ledger calls.
package kd.fi.bd.cache.cacheservice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.bd.cache.CacheModule;

public interface IDataLocalCache {
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);

    static IDataLocalCache getCache(CacheModule module, int timeoutSeconds) {
        return Holder.CACHES.computeIfAbsent(module, m -> new MapCache(timeoutSeconds));
    }

    final class Holder {
        static final Map<CacheModule, IDataLocalCache> CACHES = new ConcurrentHashMap<>();

        private Holder() {
        }
    }

    final class MapCache implements IDataLocalCache {
        private final long timeoutMillis;
        private final Map<String, Object[]> values = new ConcurrentHashMap<>();

        MapCache(int timeoutSeconds) {
            this.timeoutMillis = timeoutSeconds <= 0 ? Long.MAX_VALUE : timeoutSeconds * 1000L;
        }

        @Override
        public <T> T get(String key, Class<T> type) {
            Object[] entry = values.get(key);
            if (entry == null) {
                return null;
            }
            if (System.currentTimeMillis() - (Long) entry[1] > timeoutMillis) {
                values.remove(key);
                return null;
            }
            return type.cast(entry[0]);
        }

        @Override
        public void put(String key, Object value) {
            values.put(key, new Object[] {value, System.currentTimeMillis()});
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    }
}
