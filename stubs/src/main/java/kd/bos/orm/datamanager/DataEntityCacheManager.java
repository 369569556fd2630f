// Stand-in for the platform type kd.bos.orm.datamanager.DataEntityCacheManager: not the real platform, only what the general ledger calls.
package kd.bos.orm.datamanager;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;

/** Caches primary keys of an entity by filter text. */
public class DataEntityCacheManager {
    private static final Map<String, Map<String, Object[]>> CACHE = new ConcurrentHashMap<>();

    private final String entity;

    public DataEntityCacheManager(String entity) {
        this.entity = entity.toLowerCase();
    }

    public DataEntityCacheManager(IDataEntityType type) {
        this(type.getName());
    }

    private static String key(QFilter[] filters) {
        return filters == null ? "" : Arrays.toString(filters);
    }

    public Object[] getCachePks(QFilter[] filters) {
        Map<String, Object[]> m = CACHE.get(entity);
        return m == null ? null : m.get(key(filters));
    }

    public void putCachePks(QFilter[] filters, Object[] pks) {
        CACHE.computeIfAbsent(entity, k -> new ConcurrentHashMap<>()).put(key(filters), pks);
    }

    public void removeByDt() {
        CACHE.remove(entity);
    }
}
