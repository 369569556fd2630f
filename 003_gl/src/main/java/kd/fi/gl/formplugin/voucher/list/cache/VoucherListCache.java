/*
 * Keeps voucher-list query values in the shared "form-pagecache" distributed cache, grouped under
 * the page-row cache key as type and stored under a key derived from the control key.
 * putToLocalCache writes a "true" marker there and the object itself to the local cache under the
 * same derived key. getFromLocalCache checks that marker first, so a local entry is read only
 * while the distributed marker exists.
 */
package kd.fi.gl.formplugin.voucher.list.cache;

import java.util.function.Function;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.util.StringUtils;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;

public class VoucherListCache {

    public static <T> T get(String cacheKey, Function<String, T> deserializer) {
        return deserializer.apply(getCache().get(getType(), getCacheKey(cacheKey)));
    }

    public static <T> T getFromLocalCache(String cacheKey, Class<T> clazz){
        // parseBoolean yields false for null or for anything other than "true", so a marker that
        // is absent or not "true" makes this return null.
        boolean existsCache =  get(cacheKey, Boolean::parseBoolean);
        if (!existsCache){
            return null;
        }
        return LocalCacheHelper.get(CacheKey.getCacheKey(CacheKeyPrefix.VOUCHER_LIST_LOCAL_CACHE, getType(), getCacheKey(cacheKey)), clazz);
    }

    public static void put(String cacheKey, String value) {
        getCache().put(getType(), getCacheKey(cacheKey), value);
    }

    public static <T> void putToLocalCache(String cacheKey, T value){
        put(cacheKey, Boolean.TRUE.toString());
        LocalCacheHelper.put(CacheKey.getCacheKey(CacheKeyPrefix.VOUCHER_LIST_LOCAL_CACHE, getType(), getCacheKey(cacheKey)), value);
    }

    protected static DistributeSessionlessCache getCache(){
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("form-pagecache", new DistributeCacheHAPolicy(true, true));
    }

    protected static String getType(){
        return PageRowCacheUtils.getCacheKey();
    }

    protected static String getCacheKey(String cacheKey) {
        // With an empty control key, cacheKey "sum" becomes "BILLLIST_voucherQuery_sum".
        String cacheMapKeyPrefix = StringUtils.isEmpty(PageRowCacheUtils.getControlKey()) ? "" : PageRowCacheUtils.getControlKey();
        return cacheMapKeyPrefix + "BILLLIST_voucherQuery_" + cacheKey;
    }

}
