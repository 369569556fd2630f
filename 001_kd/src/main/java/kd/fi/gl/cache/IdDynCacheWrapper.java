/*
 * Builds wrapper objects from entity data loaded by id. The constructor batch-loads all the given
 * ids into an IdDynCache. get then turns a loaded DynamicObject into a wrapper with the supplied
 * creator, and keeps the result, null included, per id.
 */
package kd.fi.gl.cache;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 在按id缓存实体数据的IdDynCache之上，再缓存由数据包构造出的包装对象
 */
public class IdDynCacheWrapper<T> {

    private final IdDynCache idDynCache;

    private final Function<DynamicObject, T> creator;

    private final Map<Long, T> wrapperMap;

    public IdDynCacheWrapper(Collection<Long> ids, String entityName, String selectFields, Function<DynamicObject, T> creator) {
        // Capacity is at least 2, so an empty id collection still gives a usable cache.
        this.idDynCache = new IdDynCache(Math.max(ids.size(), 2), entityName, selectFields);
        this.creator = creator;
        this.wrapperMap = new HashMap<>(Math.max(ids.size(), 2));
        // An empty id collection skips the batch load entirely.
        if (!ids.isEmpty()) {
            idDynCache.batchFillCache(ids);
        }
    }

    public IdDynCache getIdDynCache() {
        return idDynCache;
    }

    public T get(Long id) {
        if (id == null) {
            return null;
        }
        // containsKey rather than a null check, so an id already found missing returns null at
        // once without asking idDynCache or the creator again.
        if (wrapperMap.containsKey(id)) {
            return wrapperMap.get(id);
        }
        DynamicObject dyn = idDynCache.get(id);
        // The creator is called at most once per id.
        T wrapper = dyn == null ? null : creator.apply(dyn);
        wrapperMap.put(id, wrapper);
        return wrapper;
    }
}
