/*
 * Maps base-data ids to their number values for a given entity. A per-entity map is kept in a
 * local cache service under the key "getNumberById_" plus the entity id. Ids already in that map
 * are answered from it. The rest are loaded in batches through a sub entity type restricted to the
 * number property, and each loaded number goes into both the result and the map for later calls.
 */
package kd.fi.gl.business.service;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.orm.util.ConcurrentReferenceHashMap;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.business.service.cache.EntityLocalCacheService;
import kd.fi.bd.interfaces.service.CacheService;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.gl.interfaces.service.IBaseDataService;

public class BaseDataServiceImpl implements IBaseDataService {
	<T> CacheService<String,T> getCacheService(String entityId){
		return new EntityLocalCacheService(entityId);
	}

	@Override
	public Map<Long,String> batchGetNumberById(String entityId, Set<Long> ids){
		// A blank entity id or an empty id set yields an empty map without touching the cache.
		if(StringUtils.isEmpty(entityId) || CollectionUtils.isEmpty(ids)){
			return new HashMap<>(1);
		}
		CacheService<String,Map<Long,String>> cacheService= getCacheService(entityId);
		// When nothing is cached yet, a new ConcurrentReferenceHashMap is created; entries put
		// into it below are visible to later calls for this entity.
		final Map<Long, String> cache = cacheService.getOrLoadSync("getNumberById_" + entityId, ConcurrentReferenceHashMap::new, -1);
		Map<Long,String> result = new HashMap<>(ids.size());
		Set<Long> notFindIds = new HashSet<>(8);
		for (Long id : ids) {
			if(cache.containsKey(id)){
				result.put(id, cache.get(id));
	  		}else {
				notFindIds.add(id);
			}
		}
		if(!notFindIds.isEmpty()){
			BasedataEntityType entityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(entityId);
			String numberProperty = entityType.getNumberProperty();
			// Loading only the number property keeps each batch load small.
			EntityType subEntityType = entityType.getSubEntityType(Lists.newArrayList(numberProperty));
			// Ids that the load does not return stay absent from the result. For example, with ids
			// {1,2,3}, 1 cached and 3 not found, the result holds 1 and 2.
			BatchProcessUtil.batchProcess(notFindIds, batchIds -> {
				BusinessDataServiceHelper.loadFromCache(batchIds.toArray(), subEntityType).forEach((k, v)->{
					Long id =(Long) k;
					String number = v.getString(numberProperty);
					result.put(id, number);
					cache.put(id, number);
				});
				// The batch callback's return value is unused, so null is returned.
				return null;
			});
		}
		return result;
	}
}
