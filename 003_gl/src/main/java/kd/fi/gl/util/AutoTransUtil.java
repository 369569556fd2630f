/*
 * Keeps auto-transfer form data in the page cache as JSON under caller-given keys. One key holds a
 * map from row id to a serialized entity object, and another holds a list of row ids marked
 * deleted. The update and remove methods read the map, change it and write the whole map back.
 * getValueFromCache reads the map first and falls back to the database only for rows not marked
 * deleted. Callers must pass the same keys across calls for these to agree.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 自动结转表单操作缓存工具类
 */
public class AutoTransUtil {
    private static final String ENTITY_DATAEXP = "gl_autotransexpression";
    // 需要按类型重新读取的实体
    private static final Set<String> needReloadEntityIdSet = new HashSet<>(Collections.singletonList(ENTITY_DATAEXP));

    public static void clearCache(IPageCache cache, String... cacheKeys) {
        for (String cacheKey : cacheKeys) {
            cache.remove(cacheKey);
        }
    }

    private static void expCachePut(IPageCache cache, String cacheKey, String val, boolean flag) {
        cache.put(cacheKey, val);
    }

    /**
     * 在页面缓存中获取需要删除的行id
     */
    public static List<Object> getDelRowidsFromCache(IPageCache cache, String cacheKey) {
        // Returns null, not an empty list, when nothing is cached, so callers check for null.
        String jsonStr = cache.get(cacheKey);
        List<Object> cacheRowids = null;
        if (StringUtils.isNotBlank(jsonStr)) {
            cacheRowids = SerializationUtils.fromJsonString(jsonStr, List.class);
        }
        return cacheRowids;
    }

    /**
     * 将待删除的rowid放到自动结转表单缓存中
     */
    @SdkDeprecated
    public static void cacheDelRowids(IPageCache cache, String cacheKey, List<Object> rowids) {
        // Appends without removing duplicates, then reserializes and writes back the whole list.
        List<Object> cacheRowids = getDelRowidsFromCache(cache, cacheKey);

        if (cacheRowids == null) {
            cacheRowids = new ArrayList<>();
        }
        cacheRowids.addAll(rowids);
        expCachePut(cache, cacheKey, SerializationUtils.toJsonString(cacheRowids), Boolean.TRUE);
    }

    /**
     * 更新页面缓存
     */
    @SdkDeprecated
    public static void updatePageCache(IPageCache cache, String cacheKey, String autoRowid, Object newVal, String rowIdKey, String entity) {
        Map<String, Object> rowToVal = getAllExpFromCache(cache, cacheKey);
        // A blank new value leaves the cache unchanged. Otherwise the JSON is parsed as the given
        // entity, its row-id field is set to autoRowid so it matches the map key, and it is
        // reserialized before storing.
        if (StringUtils.isNotBlank(newVal)) {
            DynamicObject newObj = GlFormUtil.fromDynamicString(newVal.toString(), EntityMetadataCache.getDataEntityType(entity));
            newObj.set(rowIdKey, autoRowid);
            newVal = GlFormUtil.toDynamicObjectJson(newObj);
            rowToVal.put(autoRowid, newVal);
            expCachePut(cache, cacheKey, SerializationUtils.toJsonString(rowToVal),Boolean.TRUE);
        }
    }


    /**
     * 从页面缓存中移除指定行的数据
     */
    @SdkDeprecated
    public static void removePageCache(IPageCache cache, String cacheKey, String autoRowid) {
        Map<String, Object> rowToVal = getAllExpFromCache(cache, cacheKey);

        // An empty map skips the write since there is nothing to remove.
        if (!rowToVal.isEmpty()) {
            rowToVal.remove(autoRowid);
            expCachePut(cache, cacheKey, SerializationUtils.toJsonString(rowToVal),Boolean.TRUE);
        }
    }

    /**
     * 获取值时优先从缓存中获取
     */
    @SdkDeprecated
    public static Object getValueFromCache(IPageCache cache, String cacheKey, String autoRowid, String entity, QFilter[] filters, String rowIdKey, String delExpRowidsKey, DynamicObjectType type) {
        Map<String, Object> rowToVal = getAllExpFromCache(cache, cacheKey);
        // Returns the cached JSON when present. Otherwise, unless the row id is in the deleted
        // list, it loads from the database and returns that object's JSON. It returns null when
        // the row is marked deleted or no object matches.
        Object result = rowToVal.get(autoRowid);
        // 公式缓存中不存在该行公式缓存
        if (result == null) {
            List<Object> delRowidsFromCache = getDelRowidsFromCache(cache, delExpRowidsKey);
            // 判断是否该行公式已删除
            if (delRowidsFromCache == null || !delRowidsFromCache.contains(autoRowid)) {
                DynamicObject queryVal = null;
                // This entity is loaded through loadSingle with an explicit field list; other
                // entities go through the cached single-object lookup.
                if ("gl_finalprocess_assgrp".equals(entity)) {
                    queryVal = BusinessDataServiceHelper.loadSingle(entity, "org,assgrprow,entryentity.fieldname,entryentity.value,entryentity.txtval, periodrange", filters);
                } else {
                    queryVal = BusinessDataServiceHelper.loadSingleFromCache(entity, filters);

                    if (queryVal != null && type != null) {
                        // Entities in needReloadEntityIdSet are loaded again by primary key with
                        // the caller's type, so the result carries that type's fields; this
                        // happens only when a type is passed.
                        if (needReloadEntityIdSet.contains(entity)) {
                            queryVal = BusinessDataServiceHelper.loadSingleFromCache(queryVal.getPkValue(), type);
                        }
                    }
                }
                if (queryVal != null) {
                    result = GlFormUtil.toDynamicObjectJson(queryVal);
                }
            }
        }
        return result;
    }


    public static Map<String, Object> getAllExpFromCache(IPageCache cache, String cacheKey) {
        String jsonStr = cache.get(cacheKey);
        // A blank cache entry yields this empty map rather than null.
        Map<String, Object> rowToVal = new HashMap<>();
        if (StringUtils.isNotBlank(jsonStr)) {
            rowToVal = SerializationUtils.fromJsonString(jsonStr, Map.class);
        }
        return rowToVal;
    }

}
