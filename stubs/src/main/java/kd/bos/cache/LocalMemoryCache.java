// Stand-in for the platform type kd.bos.cache.LocalMemoryCache: not the real platform, only what the general ledger calls.
package kd.bos.cache;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocalMemoryCache {
    private final Map<String, Object> map;

    public LocalMemoryCache() {
        this(null);
    }

    public LocalMemoryCache(CacheConfigInfo config) {
        final int max = config == null || config.getMaxItemSize() <= 0 ? Integer.MAX_VALUE : config.getMaxItemSize();
        this.map = Collections.synchronizedMap(new LinkedHashMap<String, Object>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
                return size() > max;
            }
        });
    }

    public Object get(String key) {
        return map.get(key);
    }

    public void put(String key, Object value) {
        map.put(key, value);
    }

    public void remove(String key) {
        map.remove(key);
    }

    public boolean contains(String key) {
        return map.containsKey(key);
    }

    public void clear() {
        map.clear();
    }
}
