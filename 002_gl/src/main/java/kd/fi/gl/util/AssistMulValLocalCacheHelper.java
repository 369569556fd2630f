package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.cache.LocalCacheType;

/**
 * 辅助项多值编码本地缓存: number -> master id (id when the entity has no master id) of assist values, read
 * through an account-scoped local memory cache. Entries are kept per entity, org and filter conditions,
 * expire after sitting idle, and only numbers that were found are cached, so new values show up at once.
 */
public class AssistMulValLocalCacheHelper {

    private static final String GL = "gl";

    private static final String CACHE_PREFIX = "AssistMulValLocalCacheHelper|";

    private static final int CLEAR_COUNT = 5;

    /**
     * Idle timeout in seconds, default five minutes.
     */
    private static final int CLEAR_TIMEOUT =
        BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.acct_cache_number.timeout", 5 * 60);

    private AssistMulValLocalCacheHelper() {
    }

    /**
     * @param entityId 辅助项数据模型
     * @param orgId    组织 (0: the filters carry the org conditions)
     * @param numbers  值编码
     * @param filters  过滤条件
     * @return 值编码 -> masterid; numbers not found are absent
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Long> queryAssistMulVals(String entityId, long orgId, Set<String> numbers, List<QFilter> filters) {
        // Null or empty numbers return an empty map without touching the cache.
        Map<String, Long> result = new HashMap<>(numbers == null ? 2 : numbers.size());
        if (numbers == null || numbers.isEmpty()) {
            return result;
        }
        List<QFilter> queryFilters = filters == null ? new ArrayList<>(0) : filters;
        String cacheKey = buildCacheKey(entityId, orgId, queryFilters);
        LocalMemoryCache localCache = getLocalCache();
        Object cached = localCache.get(cacheKey);
        // The cached map is copied before it is changed, so readers of the cached value never see
        // it half-updated.
        Map<String, Long> store = cached == null ? new HashMap<>(64) : new HashMap<>((Map<String, Long>) cached);

        Set<String> unCached = new HashSet<>(numbers.size());
        for (String number : numbers) {
            Long masterId = store.get(number);
            if (masterId == null) {
                unCached.add(number);
            } else {
                result.put(number, masterId);
            }
        }
        if (!unCached.isEmpty()) {
            // The query gets a copy, so the caller's filter list is not handed on.
            Map<String, Long> queried = ReClassUtils.numbersToMasterids(entityId, unCached, new ArrayList<>(queryFilters));
            result.putAll(queried);
            // Only numbers that were found are stored, so a missing number is queried again on
            // every call.
            if (!queried.isEmpty()) {
                store.putAll(queried);
                // Concurrent callers may overwrite each other's put. A lost entry is simply
                // queried again on its next use.
                localCache.put(cacheKey, store);
            }
        }
        return result;
    }

    private static String buildCacheKey(String entityId, long orgId, List<QFilter> filters) {
        // The filter texts are sorted, so the same filters in a different order share one key: [b,
        // a] and [a, b] both give "a&b".
        String filterKey = filters.stream().map(String::valueOf).sorted().collect(Collectors.joining("&"));
        return CACHE_PREFIX + entityId + "|" + orgId + "|" + filterKey;
    }

    private static LocalMemoryCache getLocalCache() {
        CacheConfigInfo cacheConfigInfo = new CacheConfigInfo();
        // Holds at most this many keys, each one a combination of entity, org and filters.
        cacheConfigInfo.setMaxItemSize(CLEAR_COUNT);
        cacheConfigInfo.setTimeout(CLEAR_TIMEOUT);
        cacheConfigInfo.setTimeToLive(LocalCacheType.TIME_TO_IDLE.getTimeToLive());
        // The cache is scoped to the current account under "gl", so accounts never share entries.
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), GL, cacheConfigInfo);
    }
}
