package kd.fi.gl.cache;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Objects of one entity, loaded with the given fields on first use and then kept by id.
 */
public class IdDynCache {

    private final String entityName;

    private final String selectFields;

    private final Map<Long, DynamicObject> cache;

    public IdDynCache(int initialCapacity, String entityName, String selectFields) {
        this.entityName = entityName;
        this.selectFields = selectFields;
        // At least 2, so a zero or negative capacity never reaches HashMap, which rejects negative
        // capacities.
        this.cache = new HashMap<>(Math.max(initialCapacity, 2));
    }

    /**
     * Loads in one query every id that is not cached yet; an id that finds nothing is cached as null.
     */
    public void batchFillCache(Collection<Long> ids) {
        Set<Long> toLoad = new HashSet<>();
        for (Long id : ids) {
            // Null ids are skipped, and ids already cached (even as null) are never queried again.
            if (id != null && !cache.containsKey(id)) {
                toLoad.add(id);
            }
        }
        if (toLoad.isEmpty()) {
            return;
        }
        // Placeholders go in before the query, so an id the query does not return stays cached as
        // null and is not looked up again.
        for (Long id : toLoad) {
            cache.put(id, null);
        }
        DynamicObject[] dyns = BusinessDataServiceHelper.load(entityName, selectFields,
                new QFilter[]{new QFilter("id", "in", toLoad)});
        for (DynamicObject dyn : dyns) {
            cache.put(dyn.getLong("id"), dyn);
        }
    }

    public DynamicObject get(Long id) {
        if (id == null) {
            return null;
        }
        // containsKey rather than a null check, so an id known to find nothing costs no further
        // query.
        if (!cache.containsKey(id)) {
            batchFillCache(java.util.Collections.singleton(id));
        }
        return cache.get(id);
    }
}
