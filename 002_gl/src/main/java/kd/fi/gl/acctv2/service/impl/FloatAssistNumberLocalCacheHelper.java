/*
 * Resolves assistant-item value numbers to master ids for a set of organizations, using a
 * per-entity AssistNumberStore kept in a local cache. queryAssistNumberByMulOrg asks the store
 * first. The StoreQueryResult splits the requested numbers into cached hits, numbers the store
 * lists as not cached, and new numbers; the last two groups are read from the database in batches
 * through queryValNumbers. One bill parameter decides whether the store lives in an
 * EntityLocalCacheService or in a shared LocalMemoryCache region. getAssistCache and
 * putLocalCacheMap each read that parameter, so reads and writes use the same backend and key
 * while it is unchanged.
 */
package kd.fi.gl.acctv2.service.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.service.cache.EntityLocalCacheService;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheType;
import kd.fi.gl.util.ReClassUtils;

import org.apache.commons.collections.MapUtils;

public class FloatAssistNumberLocalCacheHelper {

    /**
     * Maximum item count of the shared local cache region built by getCacheConfigInfo; that region
     * holds every entity's store under separate keys.
     */
    private static int ACCT_ASSISTMULVAL_CLEAR_COUNT = 5;

    /**
     * Read once when the class loads from a bill parameter, falling back to 5 * 60 = 300 when the
     * parameter is absent.
     */
    private static int ACCT_ASSISTMULVAL_CLEAR_TIMEOUT = BillParamUtil.getIntegerValue("83bfebc8000017ac", "kd.fi.gl.acctv2.assistlocalcache.timeout", 5 * 60);// 默认5分钟

    /**
     * Size of each "in" batch in queryValNumbers; for example, 2500 numbers give three queries of
     * 1000, 1000 and 500.
     */
    private static int ACCT_FLOAT_BATCH_COUNT = 1000;

    private static final String GL = "gl";

    /**
     * 获取本地缓存
     * @return 本地缓存对象
     */
    private static AssistNumberStore getLocalCacheMap(CacheKey cacheKey) {
        // A new config object is built on every call, but the region is looked up by account id
        // and the "gl" name, so all entities share one region and are told apart only by the key.
        CacheConfigInfo cacheConfigInfo = getCacheConfigInfo();

        LocalMemoryCache localCache =
            CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), GL, cacheConfigInfo);
        Object cacheObj = localCache.get(cacheKey.toString());
        // Returns null when nothing is stored; getAssistCache turns null into a new empty store.
        return (cacheObj == null ? null : (AssistNumberStore) cacheObj);
    }

    private static CacheKey getAssistCacheKey(String entityId) {
        return CacheKey.getCacheKey(CacheKeyPrefix.ACCT_FLOAT_ASSSIST_VALUE, entityId);
    }

    /**
     * Reads under getEntityLocalCacheKey, the same key putLocalCacheMap uses when entity caching
     * is on.
     */
    private static AssistNumberStore getEntityLocalCache(String entityId) {
        EntityLocalCacheService<AssistNumberStore> entityLocalCacheService = new EntityLocalCacheService<>(entityId);
        AssistNumberStore assistNumberStore = entityLocalCacheService.get(getEntityLocalCacheKey(entityId));
        return assistNumberStore;
    }

    private static String getEntityLocalCacheKey(String entityId) {
        return CacheKeyPrefix.ACCT_FLOAT_ASSSIST_VALUE + "|" + entityId;
    }

    /**
     * 写入本地缓存
     *
     * @param entityId
     * @param assistNumberStore
     */
    private static void putLocalCacheMap(String entityId, AssistNumberStore assistNumberStore) {
        // Defaults to true, so the entity cache service is used unless the parameter is set to
        // false.
        boolean isEntityCache = BillParamUtil.getBooleanValue("83bfebc8000017ac", "kd.fi.gl.acctv2.assistentitycache", true);
        if (isEntityCache) {
            EntityLocalCacheService<AssistNumberStore> entityLocalCacheService = new EntityLocalCacheService<>(entityId);
            entityLocalCacheService.set(getEntityLocalCacheKey(entityId), assistNumberStore, 1);
        } else {
            CacheConfigInfo cacheConfigInfo = getCacheConfigInfo();

            LocalMemoryCache localCache =
                CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), GL, cacheConfigInfo);
            // Written under getAssistCacheKey, which getAssistCache reads back through
            // getLocalCacheMap.
            localCache.put(getAssistCacheKey(entityId).toString(), assistNumberStore);
        }
    }

    private static CacheConfigInfo getCacheConfigInfo() {
        CacheConfigInfo cacheConfigInfo = new CacheConfigInfo();
        cacheConfigInfo.setMaxItemSize(ACCT_ASSISTMULVAL_CLEAR_COUNT);
        cacheConfigInfo.setTimeout(ACCT_ASSISTMULVAL_CLEAR_TIMEOUT);
        cacheConfigInfo.setTimeToLive(LocalCacheType.TIME_TO_IDLE.getTimeToLive());
        return cacheConfigInfo;
    }

    /**
     * 查询辅助项的值
     *
     * @param orgSet
     *            组织
     * @param assisGroupId
     *            辅助项分组
     * @param entityName
     *            辅助项类型
     * @param valNumbers
     *            值编码
     * @param otherFilters
     *            其他过滤条件
     * @return 值编码到masterid的映射
     */
    public static Map<String, Set<Long>> queryAssistNumberByMulOrg(Set<Long> orgSet, Long assisGroupId,
        String entityName, Set<String> valNumbers, List<QFilter> otherFilters) {
        // A null or empty set returns an empty map at once, with no cache or database access.
        if (CollectionUtils.isEmpty(valNumbers)) {
            return new HashMap<>(2);
        }

        // When the caller passes a list, addGroupIdQFilter appends the group filter to that same
        // list. Only a null list is swapped for a new one.
        if (Objects.isNull(otherFilters)) {
            otherFilters = new ArrayList<>(0);
        }

        addGroupIdQFilter(otherFilters, entityName, assisGroupId);

        QFilter orgQFilter = buildOrgQFilter(entityName, orgSet, assisGroupId);

        // allFilters holds the other filters plus the organization filter. The new-number query
        // below uses otherFilters only, so it is not limited to orgSet.
        List<QFilter> allFilters = new ArrayList<>(otherFilters);
        allFilters.add(orgQFilter);
        Map<String, Set<Long>> numberToMidResultMap = new HashMap<>(1024);

        // Never null: a missing store comes back as a new empty AssistNumberStore.
        AssistNumberStore assistNumberStore = getAssistCache(entityName);

        // 从缓存中获取
        StoreQueryResult storeQueryResult = assistNumberStore.getFromStore(valNumbers);
        Map<String, Long> numberToMidMap = storeQueryResult.getNumberToMidMap();
        Set<String> unStoredNumbers = storeQueryResult.getUnStoredNumbers();
        Set<String> newNumbers = storeQueryResult.getNewNumbers();


        // 缓存中查询到的
        if(MapUtils.isNotEmpty(numberToMidMap)) {
            // Each cached number maps to a single master id, which is wrapped in a one-element set
            // to match the result type.
            numberToMidMap
                    .entrySet()
                    .stream()
                    .forEach(x->{
                        Set<Long> mids = numberToMidResultMap.computeIfAbsent(x.getKey(), v->new HashSet<>(1));
                        mids.add(x.getValue());
                    });
        }

        // 已经入库 缓存没有查到
        if (CollectionUtils.isNotEmpty(unStoredNumbers)) {
            Map<String, Set<Long>> unStoreNumberToMIdMap = queryValNumbers(entityName, unStoredNumbers, allFilters);
            numberToMidResultMap.putAll(unStoreNumberToMIdMap);
        }

        // 未入库 并且 缓存中未找到
        if (CollectionUtils.isNotEmpty(newNumbers)) {
            // Queried without the organization filter, so the mappings handed to updateCache do
            // not depend on this call's orgSet.
            Map<String, Set<Long>> newNumberToMIdMap = queryValNumbers(entityName, newNumbers, otherFilters);
            numberToMidResultMap.putAll(newNumberToMIdMap);
            // The store is written back only when updateCache reports a change, and then as a
            // whole object under the entity's key.
            boolean existUpdate = assistNumberStore.updateCache(newNumberToMIdMap);
            if (existUpdate) {
                putLocalCacheMap(entityName, assistNumberStore);
            }
        }

        return numberToMidResultMap;
    }


    /**
     * 输出缓存内容
     */
    public static String formatCacheStore(String entityName) {
        return getAssistCache(entityName).toString();
    }


    /**
     * 获取缓存
     *
     * @param entityId
     * @return 缓存对象, 不存在时返回新的空缓存
     */
    private static synchronized AssistNumberStore getAssistCache(String entityId) {

        // The class-level lock covers only this lookup. The caller runs updateCache and
        // putLocalCacheMap outside it.
        boolean isEntityCache = BillParamUtil.getBooleanValue("83bfebc8000017ac", "kd.fi.gl.acctv2.assistentitycache", true);
        AssistNumberStore assistNumberStore;
        if (isEntityCache) {
            assistNumberStore = getEntityLocalCache(entityId);
        } else {
            assistNumberStore = getLocalCacheMap(getAssistCacheKey(entityId));
        }
        // A new empty store is not cached here; it reaches the cache only if a later updateCache
        // reports a change.
        return null == assistNumberStore ? new AssistNumberStore() : assistNumberStore;

    }

    private static QFilter buildOrgQFilter(String entityName, Set<Long> orgIds, Long groupId) {
        // Assistant data gets its filter from the assistant-data helper for one group, with a null
        // group treated as 0. Every other entity uses the base-data filter for the same
        // organizations.
        if ("bos_assistantdata_detail".equals(entityName)) {
            if (Objects.isNull(groupId)) {
                groupId = 0L;
            }
            return AssistantDataServiceHelper.getAssistantDataFilter(groupId, new ArrayList<>(orgIds));
        }

        // 只需要覆盖基础资料(包含公共)的即可  零星资料不需要关心
        return BaseDataServiceHelper.getBaseDataFilter(entityName, new ArrayList<>(orgIds), true);
    }

    private static void addGroupIdQFilter(List<QFilter> filters, String entityName, Long groupId) {
        // Only assistant data gets an explicit group = groupId condition, with a null group
        // treated as 0, matching buildOrgQFilter.
        if ("bos_assistantdata_detail".equals(entityName)) {
            if (Objects.isNull(groupId)) {
                groupId = 0L;
            }
            filters.add(new QFilter("group", "=", groupId));
        }
    }

    /**
     * 查询辅助项值编码
     *
     * @param entityName
     * @param valNumbers
     * @param filters
     */
    private static Map<String, Set<Long>> queryValNumbers(String entityName, Set<String> valNumbers,
        List<QFilter> filters) {

        // Field names depend on the entity's metadata, so one query shape serves both base data
        // and other entities.
        Map<String, String> fieldToAliasMap = getNumberMasteridField(entityName);
        String numberField = fieldToAliasMap.get("numberField");
        String masterIdField = fieldToAliasMap.get("masterIdField");

        Map<String, Set<Long>> numberToMasteridMap = new HashMap<>(128);
        // valNumbers is a set, so each number falls in exactly one batch, and the putAll calls
        // below never overwrite a number from an earlier batch.
        for (List<String> batchValNumbers : Lists.partition(new ArrayList<>(valNumbers), ACCT_FLOAT_BATCH_COUNT)) {
            List<QFilter> qFilters = new ArrayList<>(2);
            qFilters.addAll(filters);
            qFilters.add(new QFilter(numberField, "in", batchValNumbers));
            DataSet numberData = queryDataSet(qFilters.toArray(new QFilter[2]), entityName,
                numberField + "," + masterIdField);

            // Grouping on both fields removes duplicate number and master id pairs before they are
            // collected into sets.
            numberData = numberData.groupBy(new String[] {numberField, masterIdField}).finish();

            Map<String, Set<Long>> batchNumberToMasteridMap = getNumberToMasterId(numberData, numberField, masterIdField);
            numberToMasteridMap.putAll(batchNumberToMasteridMap);
        }
        return numberToMasteridMap;
    }

    private static Map<String, String> getNumberMasteridField(String entityName) {
        String numberField = "number";
        String masterIdField = "masterid";
        // Non-base-data entities keep "number" and "masterid". Base data reads its number property
        // from metadata, and uses "masterid" only when that property exists with a non-null alias,
        // otherwise "id".
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
        if (mainEntityType instanceof BasedataEntityType) {
            numberField = ((BasedataEntityType)mainEntityType).getNumberProperty();
            DynamicProperty masteridProperty = mainEntityType.getProperty("masterid");
            masterIdField = Objects.nonNull(masteridProperty) && Objects.nonNull(masteridProperty.getAlias())
                ? "masterid" : "id";
        }

        Map<String, String> fieldToAliasMap = new HashMap<>(4);
        fieldToAliasMap.put("numberField", numberField);
        fieldToAliasMap.put("masterIdField", masterIdField);
        return fieldToAliasMap;
    }

    /**
     * 通过number 取masterid
     * 
     * @param dataSet
     * @param numberKey
     * @param masterIdKey
     */
    private static Map<String, Set<Long>> getNumberToMasterId(DataSet dataSet, String numberKey, String masterIdKey) {
        Map<String, Set<Long>> numberToMasteridMap = new HashMap<>(128);
        for (Row row : dataSet) {
            String number = row.getString(numberKey);
            Long masterid = row.getLong(masterIdKey);
            // A number that matches several master ids collects all of them in its set.
            Set<Long> masterIds = numberToMasteridMap.computeIfAbsent(number, x -> new HashSet<>(2));
            masterIds.add(masterid);
        }
        return numberToMasteridMap;
    }



    private static DataSet queryDataSet(QFilter[] qFilters, String entityName, String selector) {
        return ReClassUtils.queryDataSet("AssistMulValLocalCacheHelper", entityName,
            selector, qFilters, null);
    }


}
