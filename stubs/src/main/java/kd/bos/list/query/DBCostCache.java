// Stand-in for the platform type kd.bos.list.query.DBCostCache: not the real platform, only what the general ledger calls.
package kd.bos.list.query;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DBCostCache {
    private final Map<String, Map<String, String>> data = new ConcurrentHashMap<>();

    public void cacheData(String cacheKey, Map<String, String> values) {
        data.computeIfAbsent(cacheKey, k -> new LinkedHashMap<>()).putAll(values);
    }

    public Map<String, String> getCacheMap(String cacheKey) {
        return new LinkedHashMap<>(data.getOrDefault(cacheKey, new LinkedHashMap<>()));
    }

    public void remove(String cacheKey) {
        data.remove(cacheKey);
    }
}
