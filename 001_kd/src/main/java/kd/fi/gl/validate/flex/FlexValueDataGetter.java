/*
 * Supplies sets of base-data ids, either disabled ids or parent ids, for an entity and a filter,
 * cached through DataEntityCacheManager under the filter plus a key and a suffix. On a cache miss,
 * a lock per account, key, entity and suffix is taken with a time limit, and the cache is checked
 * again before the set is built. Depending on a parameter, the set is either every matching id
 * loaded up to a configured size, or a proxy Set that answers contains by querying the database
 * per id. Callers of the proxy may use only contains and isEmpty.
 */
package kd.fi.gl.validate.flex;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.KDBizException;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.enums.GLBillParamEnum;
import kd.fi.gl.util.QFBuilder;

import org.apache.commons.lang3.NotImplementedException;

/**
 <p>
 启用/禁用/ 被删除的数据 集合生成器 <br/>
 1、查询到匹配的数据后 需要检查是否超过阈值 超过需要报错信息提示 <br/>

 */
public class FlexValueDataGetter {

    /**
     * This map is static, so all instances in the JVM share it; entries are added on demand and
     * are not removed anywhere here.
     */
    private static final Map<String, ReentrantLock> LOCK_MAP = new ConcurrentHashMap<>(16);

    /**
     * The two public methods differ only in the suffix, so the same key and filter are cached
     * separately for parent data and for disabled data.
     */
    public Set<Long> getParentDataSet(String key, QFBuilder qfBuilder, String entity, String idProp) {
        return getDataSet(key, qfBuilder, entity, FlexValueCacheSuffix.PARENT_DATA, idProp);
    }
    public Set<Long> getDisableDataSet(String key, QFBuilder qfBuilder, String entity, String idProp) {
        return getDataSet(key, qfBuilder, entity, FlexValueCacheSuffix.DISABLE_DATA, idProp);
    }

    /**
     * 核算维度值数据集合缓存
     * @param key 前缀
     * @param qfBuilder 过滤条件
     * @param entity 实体标识
     * @param suffix 本地缓存后缀
     * @param idProp 主键字段名称
     * @return 数据集合
     */
    private Set<Long> getDataSet(String key, QFBuilder qfBuilder, String entity, FlexValueCacheSuffix suffix, String idProp) {
        // The cache manager is scoped to the entity's data type, so the same filters on different
        // entities do not collide.
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(EntityMetadataCache.getDataEntityType(entity));
        // The full filter array, including the key and suffix filter, serves as the cache key for
        // both the lookup and the put.
        QFilter[] localCacheFilters = getLocalCacheFilters(key, suffix, qfBuilder);
        // The set is stored as the first element of a one-element pk array, which is why the code
        // reads cacheValues[0].
        Object[] cacheValues = cacheManager.getCachePks(localCacheFilters);
        Set<Long> dataSet;
        // 双检锁 减少加锁场景
        if (cacheValues == null || cacheValues.length < 1 || (dataSet = (Set) cacheValues[0]) == null) {
            // computeIfAbsent hands every thread the same lock for a given account, key, entity
            // and suffix, while different entities or suffixes build in parallel.
            ReentrantLock reentrantLock = LOCK_MAP.computeIfAbsent(getLockKey(key, entity, suffix), k -> new ReentrantLock());
            try {
                // The wait is capped at 10 seconds; on a timeout the method throws a "system busy"
                // business exception instead of building the set.
                if (!reentrantLock.tryLock(10, TimeUnit.SECONDS)) {
                    throw new KDBizException(ResManager.loadKDString("系统繁忙，请稍后再试。", "FlexValueDataGetter_1", "fi-gl-opplugin", new Object[]{entity}));
                }
                try {
                    // 双检锁
                    cacheValues = cacheManager.getCachePks(localCacheFilters);
                    // The cache is read again under the lock because another thread may have
                    // filled it during the wait, which avoids a second database query.
                    if (cacheValues == null || cacheValues.length < 1 || (dataSet = (Set) cacheValues[0]) == null) {
                        dataSet = createCacheDataSet(entity, idProp, qfBuilder);
                        // 放入缓存
                        cacheManager.putCachePks(localCacheFilters, new Object[]{dataSet});
                    }
                } finally {
                    // unlock sits in the inner finally, after tryLock has succeeded, so the
                    // timeout path never unlocks a lock it does not hold.
                    reentrantLock.unlock();
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return dataSet;
    }

    /**
     * 数据集合缓存用的过滤条件
     * @param key 前缀
     * @param suffix 缓存后缀
     * @param qfBuilder 过滤条件
     * @return 过滤器数组
     */
    private QFilter[] getLocalCacheFilters(String key, FlexValueCacheSuffix suffix, QFBuilder qfBuilder) {
        // The key and suffix enter only the cache lookup, because queryData uses qfBuilder alone
        // for the database query.
        QFilter filterKey = QFilter.of("key = ? and suffix = ?", new Object[]{key, suffix.name()});
        return ArrayUtils.add(qfBuilder.toArray(), filterKey);
    }
    /**
     * 锁的KEY
     * @param key 前缀
     * @param entity 实体标识
     * @param suffix 缓存后缀
     * @return 锁的KEY
     */
    private String getLockKey(String key, String entity, FlexValueCacheSuffix suffix) {
        // 锁的KEY 加上ACCT_ID
        return String.join("-", CacheKeyUtil.getAcctId(), key, entity, suffix.name());
    }
    /**
     * 创建数据集合缓存
     * @param entity 实体标识
     * @param idProp 主键字段名
     * @param qfBuilder 过滤条件
     * @return 数据集合
     */
    private Set<Long> createCacheDataSet(String entity, String idProp, QFBuilder qfBuilder) {
        // This parameter picks between loading every id up front and lazy per-id existence checks.
        if(GLBillParamEnum.VOUCHER_FLEX_VALUE_CACHE_ALL.getBooleanValue()) { // 如果全量缓存
            int cacheSize = GLBillParamEnum.VOUCHER_FLEX_VALUE_CACHE_SIZE.getIntegerValue();
            // One row over the limit is fetched so that an overflow can be seen: with a size of
            // 1000, up to 1001 ids are read, and 1001 results raise the "too many" error.
            Set<Long> dataSet = queryData(qfBuilder, entity, idProp, cacheSize + 1);
            if (dataSet.size() > cacheSize) {
                throw new KDBizException(ResManager.loadKDString("基础资料“%1$s”禁用的数据过多，请联系开发处理。", "FlexValueDataGetter_0", "fi-gl-opplugin", new Object[]{entity}));
            }
            return dataSet;
        } else { // 不全量缓存
            // The proxy is created for the Set interface only and uses DataSetProxy as its
            // handler.
            return (Set<Long>)Proxy.newProxyInstance(Set.class.getClassLoader(), new Class[]{Set.class}, new DataSetProxy(entity, idProp, qfBuilder));
        }
    }
    /**
     * 查询数据
     * @param filter 过滤器
     * @param entity 实体标识
     * @param idProp 主键字段名
     * @param limit 查询限制
     * @return 数据集合
     */
    private Set<Long> queryData(QFBuilder filter, String entity, String idProp, int limit) {
        // The query is ordered by idProp and capped at the limit, and try-with-resources closes
        // the DataSet.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity, idProp, filter.toArray(), idProp, limit)) {
            Set<Long> ids = new HashSet<>(16);
            for (Row row : dataSet) {
                ids.add(row.getLong(idProp));
            }
            return ids;
        }
    }


    /**
     * Backs the lazy Set: each contains call becomes an existence query on the entity using the
     * original filter plus an id match.
     */
    private static class DataSetProxy implements InvocationHandler {
        /**
         * Each proxy caches up to 2000 answers, and an answer is dropped after one minute without
         * being read.
         */
        private final Cache<Long, Boolean> cache = CacheBuilder.newBuilder().maximumSize(2000L).expireAfterAccess(1L, TimeUnit.MINUTES).build();
        private final String entity;
        private final String idProp;
        private final QFBuilder containsFilter;

        private DataSetProxy(String entity, String idProp, QFBuilder containsFilter) {
            this.entity = entity;
            this.idProp = idProp;
            this.containsFilter = containsFilter;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Method names are compared without regard to case.
            if (method != null && "contains".equalsIgnoreCase(method.getName())) {
                Long id = (Long)args[0];
                // A null id or an id of 0 returns false without a query.
                if (id != null && id != 0L) {
                    // On a cache miss, the loader runs QueryServiceHelper.exists, and its Boolean
                    // result is stored for that id.
                    return cache.get(id, () -> QueryServiceHelper.exists(entity,
                            ArrayUtils.add(containsFilter.toArray(), new QFilter(idProp, "=", id))));
                } else {
                    return false;
                }
            } else if (method != null && "isEmpty".equalsIgnoreCase(method.getName())) {
                // isEmpty always reports false without querying, whatever the data.
                return false;
            } else {
                // Any other Set method, including size, iterator, equals, hashCode and toString,
                // throws.
                throw new NotImplementedException("Only contains available. ");
            }
        }
    }


}
