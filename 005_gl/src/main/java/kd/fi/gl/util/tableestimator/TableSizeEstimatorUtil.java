/*
 * Keeps per-organisation row counts of assist values in the platform's entity local cache, under
 * keys built from the scenario (balance or cash flow), the flex string and a fixed entity id. The
 * put methods merge new counts into an LRU map capped at 100 organisations and write it back. The
 * lessDataScale checks sum the cached counts of the given organisations and compare the total with
 * a DataScale bound. When nothing is cached for a key, a check answers true.
 */
package kd.fi.gl.util.tableestimator;

import java.util.Collection;
import java.util.Map;

import kd.fi.bd.business.service.cache.EntityLocalCacheService;

import org.apache.commons.collections.MapUtils;

/**
 * 表大小评估工具类
 */
public class TableSizeEstimatorUtil {
    /**
     * 默认的客户实体，用于填充
     */
    private static final String DEFAULT_ENAME = "bd_customer";

    /**
     * For a balance entry with flex F, the full key is
     * "fi.gl.TableSizeEstimatorService|gl_balance|orgid|F|bd_customer".
     */
    private static final String ENTITYLOCALCACHEKEY_PREFIX = "fi.gl.TableSizeEstimatorService";

    /** 辅助核算项大小 */
    public static final int ASSISTVALUE_IN_SIZE = 10000;

    /** 缓存组织数据规模的LRU容量 */
    public static final int CAPTACTIY_MAP_SIZE = 100;

    /**
     * 按科目查询凭证场景，用组织过滤辅助核算项的条件过滤后的数据规模是不是足够小
     *
     * @param orgIds 组织
     * @param flex   科目类型
     * @return 辅助核算项的规模是不是足够小的数据表达
     */
    public static boolean balanceAssistValueSizeLessDataScale(Collection<Long> orgIds, String flex, DataScale dataScale) {
        return lessDataScale(orgIds, getBalanceOrgKey(flex), dataScale);
    }

    /**
     * 按科目查询凭证场景，用组织过滤辅助核算项的条件过滤后的数据规模是不是足够小
     * @param orgIds 组织
     * @param flex   科目类型
     * @return 辅助核算项的规模是不是足够小的数据表达
     */
    public static boolean cashFlowAssistValueSizeLessDataScale(Collection<Long> orgIds, String flex, DataScale dataScale) {
        return lessDataScale(orgIds, getCashFlowOrgKey(flex), dataScale);
    }

    /**
     * 按照组织评估辅助核算项的规模是否足够小（指评估的规模随一量级即可）
     * @param orgIds  组织集合
     * @param flagKey 用于滤未和其他数据区别开来的key
     * @param dataScale 数据规模
     * @return 是否足够小
     */
    private static boolean lessDataScale(Collection<Long> orgIds, String flagKey, DataScale dataScale) {
        LRULinkedHashMap<Long, Integer> orgIdToSizeMap = getEntityLocalCache(flagKey, DEFAULT_ENAME);
        // An empty or absent map, including the empty placeholder from getEntityLocalCache, means
        // there is no estimate, and the answer is treated as small enough.
        if (MapUtils.isEmpty(orgIdToSizeMap)) {
            return Boolean.TRUE;
        }
        // 用组织进行过滤，计算规模
        int sumSize;
        // Takes the same class monitor that the static synchronized putCache holds, so a sum does
        // not overlap a merge in this JVM; LRU reads also reorder the map.
        synchronized (TableSizeEstimatorUtil.class) {
            // An organisation missing from the map counts as 0, and an id repeated in orgIds is
            // counted once per occurrence. For example, with 1→400 and 2→700 cached and 3 absent,
            // {1,2,3} sums to 1100, which is not below THOUSAND but is below TEN_THOUSAND.
            sumSize = orgIds.stream().mapToInt(x -> orgIdToSizeMap.get(x) == null ? 0 : orgIdToSizeMap.get(x)).sum();
        }
        return DataScale.lessDataScale(sumSize, dataScale);
    }

    /**
     * @param flex 科目类型
     * @return 在使用客户实体用于填充辅助核算项大小时，用于区分不同场景
     * 区分的目的是因为不同的场景本地缓存的KEY不一样，如果在同一个客户实体共用，
     * 则不同的key会相互覆盖
     */
    private static String getBalanceOrgKey(String flex) {
        return "gl_balance|orgid|" + flex;
    }

    private static String getCashFlowOrgKey(String flex) {
        return "gl_cashflow|orgid|" + flex;
    }

    /**
     * 获取本地缓存
     * @param flagKey  用于滤未和其他数据区别开来的key
     * @param entityId 客户实体标识
     * @return 值
     */
    private static LRULinkedHashMap<Long, Integer> getEntityLocalCache(String flagKey, String entityId) {
        EntityLocalCacheService<LRULinkedHashMap> entityLocalCacheService = new EntityLocalCacheService(entityId);
        LRULinkedHashMap<Long, Integer> orgIdToSizeMap = entityLocalCacheService.get(getEntityLocalCacheKey(flagKey, entityId));
        // The capacity-0 placeholder is never stored, so it only serves as an empty result.
        return orgIdToSizeMap == null ? new LRULinkedHashMap(0) : orgIdToSizeMap;
    }

    /**
     * @param flagKey  用于滤未和其他数据区别开来的key
     * @param entityId 客户实体标识
     * @return 获取客户实体在本地缓存的key
     */
    private static String getEntityLocalCacheKey(String flagKey, String entityId) {
        return ENTITYLOCALCACHEKEY_PREFIX + "|" + flagKey + "|" + entityId;
    }

    /**
     * 放入
     * @param orgToSizeMap 组织到行数大小的映射关系
     * @param flagKey      用于滤未和其他数据区别开来的key
     * @param entityId     客户实体标识
     */
    private synchronized static void putCache(Map<Long, Integer> orgToSizeMap, String flagKey, String entityId) {
        EntityLocalCacheService<LRULinkedHashMap> entityLocalCacheService = new EntityLocalCacheService(entityId);
        LRULinkedHashMap<Long, Integer> cacheOrgIdToSizeMap = entityLocalCacheService.get(getEntityLocalCacheKey(flagKey, entityId));
        if (cacheOrgIdToSizeMap == null) {
            // The first write for a key creates a map that keeps at most CAPTACTIY_MAP_SIZE
            // organisations, evicting the least recently used ones.
            cacheOrgIdToSizeMap = new LRULinkedHashMap(CAPTACTIY_MAP_SIZE);
        }
        // Counts for organisations already present are overwritten by the new values.
        cacheOrgIdToSizeMap.putAll(orgToSizeMap);
        // Writes the merged map back under the same key so that later reads see it.
        entityLocalCacheService.set(getEntityLocalCacheKey(flagKey, entityId), cacheOrgIdToSizeMap, 1);
    }

    /**
     * 按科目查询餘額
     * @param orgToAssistValueSizeMap 组织到辅助核算项规模的映射
     * @param flex                    科目类型
     */
    public static void putBalanceCache(Map<Long, Integer> orgToAssistValueSizeMap, String flex) {
        putCache(orgToAssistValueSizeMap, getBalanceOrgKey(flex), DEFAULT_ENAME);
    }

    /**
     * 按科目查询现金流量
     *
     * @param orgToAssistValueSizeMap 组织到辅助核算项规模的映射
     * @param flex                    科目类型
     */
    public static void putCashFlowCache(Map<Long, Integer> orgToAssistValueSizeMap, String flex) {
        putCache(orgToAssistValueSizeMap, getCashFlowOrgKey(flex), DEFAULT_ENAME);
    }
}
