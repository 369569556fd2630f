/*
 * Caches, for each assist number, the one master id it resolves to, and marks numbers that resolve
 * to several ids as not cacheable; both live in a lazily created StoreEntry. getFromStore reports
 * every requested number as new until the first updateCache, then lets StoreEntry split hits from
 * misses. updateCache is synchronized and feeds each number-to-ids pair through
 * updateToCacheEntry.
 */
package kd.fi.gl.acctv2.service.impl;

import java.beans.Transient;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.BillParamUtil;

public class AssistNumberStore implements Serializable {

    /**
     * Read once at class load from a bill parameter, defaulting to 10000 entries.
     */
    private static final int NUMBERS_CAPACITY =
            BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.acct_assistmulval_cache_count", 10000);

    private StoreEntry cacheEntry;

    @Transient
    public StoreQueryResult getFromStore(Collection<String> numbers) {
        // The numbers are copied into a new HashSet, so duplicates collapse and the caller's
        // collection is not kept.
        if (null == cacheEntry) {
            StoreQueryResult queryResult = new StoreQueryResult();
            queryResult.setNewNumbers(new HashSet<>(numbers));
            return queryResult;
        }
        return cacheEntry.queryStoreHitNumbers(numbers);
    }

    @Transient
    public synchronized boolean updateCache(Map<String, Set<Long>> numberToMids) {
        if (cacheEntry == null) {
            cacheEntry = new StoreEntry();
        }
        // The loop visits every pair even after one has been written; the result is true if any
        // pair changed the entry.
        boolean existUpdated = false;
        for (Map.Entry<String, Set<Long>> oneEntry : numberToMids.entrySet()) {
            boolean isUpdated = updateToCacheEntry(this.cacheEntry, oneEntry);
            if (!existUpdated && isUpdated) {
                existUpdated = true;
            }
        }
        return existUpdated;
    }

    /**
     * Writes stop only once cacheEntry.size() exceeds the capacity: with the default of 10000, an
     * entry of size 10000 still accepts one more number.
     */
    private boolean updateToCacheEntry(StoreEntry cacheEntry, Map.Entry<String, Set<Long>> oneEntry) {
        // 缓存溢出则不更新缓存
        if (NUMBERS_CAPACITY < cacheEntry.size()) {
            return false;
        }
        else if (CollectionUtils.isEmpty(oneEntry.getValue())) {
            // 编码无对应id则不更新缓存
            return false;
        }
        else if (oneEntry.getValue().size() > 1) {
            // 编码对应多个id时，标记为不可缓存的编码
            cacheEntry.updateOutNumber(oneEntry.getKey());
            return true;
        }
        else {
            // 影响一个id后则更新缓存
            cacheEntry.updateNumber(oneEntry.getKey(), oneEntry.getValue().iterator().next());
            return true;
        }
    }

    @Override
    public String toString() {
        return "AssistNumberStore{" +
                "cacheEntry=" + cacheEntry +
                '}';
    }
}
