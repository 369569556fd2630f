/*
 * A write-bounded tree cache in which each value sits under a path of route factors. addData
 * creates or follows nested HashMaps for every factor except the last, then stores the value under
 * the last factor. retrieval walks the same path. The first write after creation or clearing
 * records the factor count, and later lookups with a different count are logged and rejected
 * unless a bill parameter turns the check off. Once more writes than maxCapacity have been made,
 * the next addData clears everything first.
 */
package kd.fi.gl.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.exception.GLErrorCode;

/**
 * 基于多个key索引的二级/多级树形临时缓存<br>
 *
 * @param <T> the holding object type
 */
public class MultiIndexTreeCache<T> {

    private static final Log LOG = LogFactory.getLog(MultiIndexTreeCache.class);

    private final String key;

    /**
     * Null factors are replaced by this string in both add and lookup, so null and "-1" address
     * the same node.
     */
    public static final String NULL_DEFAULT_VALUE = "-1";

    /**
     * 使用自定义路由key时，考虑如下场景，一级映射为组织，二级映射为会计核算体系(主账簿，辅助账簿)，三级映射为币别(本位币、其他原币).<br>
     * 为什么要保证数据结构完全一致呢？假设两级映射关系，每一个节点，既可能为对象，也可能为map. 如果是map中套map的结构，
     * 说明当前节点不是叶子节点；如果map中为一个对象，说明路由到了叶子节点，此时就是需要获取的数据，数据结构臃肿，但路由逻辑能够统一对待.
     */
    private int factorSize = -1;
    private Object[] sampleFactors = null;
    /**
     * The nesting depth is the factor count minus one; every write must use the same factor count,
     * or a leaf would be cast to Map.
     */
    private Map<Object, ?> _holders;

    private final int maxCapacity;

    // clear cache when a certain number of writes are done
    private int size;

    /**
     * 创建缓存，写入次数超过maxCapacity时清空全部数据.
     *
     * @param cacheKey
     */
    public MultiIndexTreeCache(String cacheKey, int maxCapacity) {
        this.size = 0;
        this._holders = new HashMap<>(10);
        this.key = cacheKey;
        this.maxCapacity = maxCapacity;
    }

    /**
     * clear all cache
     */
    public void clearAll() {
        this._holders.clear();
        this.size = 0;
    }

    /**
     * put cache
     *
     * @param routeFactors: the last element is the leaf node
     */
    public void addData(T data, Object... routeFactors) {

        // The check runs before the write, so with maxCapacity 2 the cache holds three entries and
        // is cleared on the fourth addData.
        if (size > this.maxCapacity) { // 写数据超过预定义的容量时
            LOG.info("===clear cache on MultiIndexTreeCache: {}", data.getClass().getName());
            this.clearAll();
        }

        if (null == data) {
            throw new KDBizException(GLErrorCode.BIZ_ERR, new Object[0]);
        }
        // nullable key to NULL_DEFAULT_VALUE
        for (int j = 0; j < routeFactors.length; j++) {
            if (null == routeFactors[j]) {
                // This writes into the caller's varargs array, so a caller's own array is
                // modified.
                routeFactors[j] = NULL_DEFAULT_VALUE;
            }
        }

        int i = 0;
        Map nextIndex = this._holders;
        while (i < (routeFactors.length - 1)) {
            if (!nextIndex.containsKey(routeFactors[i])) {
                nextIndex.put(routeFactors[i], new HashMap<>(2));
            }
            nextIndex = (Map) nextIndex.get(routeFactors[i]);
            i++;
        }

        // A path that already holds a value is rejected with an error, and size is not
        // incremented.
        Object previousValue = nextIndex.put(routeFactors[i], data);
        if (null != previousValue) {
            LOG.error("override one exists value:" + previousValue.toString() + ", route params:" + Arrays.stream(routeFactors).map(x -> String.valueOf(x)).collect(Collectors.toList()));
            throw new KDBizException(GLErrorCode.BIZ_ERR, new Object[0]);
        }

        if (size == 0) {
            // Keeps a reference to the caller's array. Because clearAll resets size to 0, the
            // first write after a clear records a new sample.
            this.sampleFactors = routeFactors;
            this.factorSize = sampleFactors.length;
            LOG.info("{} key: {} sample factors: {}", new Object[]{this, this.key, routeFactors});
        }

        size += 1;
    }

    /**
     * retrieving cache
     *
     * @param routeFactors: the last element is the leaf node
     * @return the holding object by multiple distribute tree indexes
     */
    public T retrieval(Object... routeFactors) {
        // Before any write, sampleFactors is null and the size check is skipped.
        if (null != sampleFactors && routeFactors.length != factorSize) {
            LOG.error("{} key: {} - inconsistent factor size, it should be {}, sample factors as: {}, but: {}", new Object[]{this, this.key, factorSize, sampleFactors, routeFactors});
            if (BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.report.assistbalance.multitreecache.validate.enable", true)) {
                throw new KDBizException(GLErrorCode.BIZ_ERR, new Object[]{"inconsistent factor size"});
            }
        }
        int i = 1;
        for (int j = 0; j < routeFactors.length; j++) {
            if (null == routeFactors[j]) {
                routeFactors[j] = NULL_DEFAULT_VALUE;
            }
        }

        // At least one factor is needed. With a single factor the loop is skipped and the
        // top-level value is returned. With (org, book, cur) the walk goes from the org map to the
        // book map, then returns the leaf. A missing node yields null.
        Object nextIndex = this._holders.get(routeFactors[0]);
        while (i < routeFactors.length) {
            if (null == nextIndex) {
                break;
            }
            if (i >= (routeFactors.length - 1)) {
                return (T) ((Map) nextIndex).get(routeFactors[i]);
            } else {
                nextIndex = ((Map) nextIndex).get(routeFactors[i]);
            }
            i++;
        }
        return (T) nextIndex;
    }

    /**
     * Counts writes since the last clear; duplicate writes throw, so this equals the number of
     * stored values.
     */
    public int getSize() {
        return size;
    }
}
