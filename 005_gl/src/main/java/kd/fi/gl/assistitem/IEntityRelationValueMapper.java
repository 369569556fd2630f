/*
 * Contract for mappers that turn one dimension value into values of related dimension types. A
 * default method caches each result locally, keyed by value, source type and organization.
 */
package kd.fi.gl.assistitem;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;

public interface IEntityRelationValueMapper {

    Log LOG = LogFactory.getLog(IEntityRelationValueMapper.class);

    /**
     * 通过已有维度值经过关联关系，得到可能映射的多个维度值，结果使用本地缓存
     *
     * @param originalValue       原核算维度在此行数据中的值
     * @param originalValueEntity 原核算维度类型ID
     * @param useOrgId            核算组织ID
     * @return 映射可得到的多个维度值的名值对
     */
    default Map<String, Object> getMappingValueWithCache(Object originalValue, String originalValueEntity, long useOrgId) {
        CacheKey cacheKey = CacheKey.getCacheKey(CacheKeyPrefix.IENTITY_RELATION_VALUE_MAPPER, originalValue, originalValueEntity, useOrgId);
        Map<String, Object> map = LocalCacheHelper.get(cacheKey, Map.class);
        // Only a missing cache entry triggers getMappingValue. An empty result is stored like any
        // other, so a value with no relations is not queried again while its entry is kept.
        if (map == null) {
            map = getMappingValue(originalValue, originalValueEntity, useOrgId);
            LocalCacheHelper.put(cacheKey, map);
        }
        return map;
    }

    /**
     * 通过已有维度值经过关联关系，得到可能映射的多个维度值
     *
     * @param originalValue       原核算维度在此行数据中的值
     * @param originalValueEntity 原核算维度类型ID
     * @param useOrgId            核算组织ID
     * @return 映射可得到的多个维度值的名值对
     */
    Map<String, Object> getMappingValue(Object originalValue, String originalValueEntity, long useOrgId);
}
