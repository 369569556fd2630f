// Stand-in for the platform type kd.fi.bd.cache.DistributeCache: not the real platform, only what the general ledger calls.
package kd.fi.bd.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeCache {
    private final String region;
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public DistributeCache(String region) {
        this.region = region;
    }

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void remove(String key) {
        values.remove(key);
    }
}
