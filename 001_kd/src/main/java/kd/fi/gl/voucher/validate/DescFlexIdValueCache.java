/*
 * Caches descriptive assist values from gl_desc_assist by id in a size-bounded Guava loading
 * cache. fill preloads many ids with one query, and get falls back to a single-id query on a miss.
 * Id 0 always maps to an empty string.
 */
package kd.fi.gl.voucher.validate;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DescFlexIdValueCache {
    private final LoadingCache<Long, String> loadingCache;

    /**
     * maxSize caps the number of entries; evicted ids are reloaded on their next get.
     */
    public DescFlexIdValueCache(int maxSize) {
        loadingCache = CacheBuilder.newBuilder().maximumSize(maxSize).build(CacheLoader.from(id -> {
            if (id == 0L) {
                // ID为0时无需查询，直接返回空字符串
                return "";
            }
            Map<Long, String> result = queryFlexIdValue(Collections.singleton(id));
            // An id with no row is cached as an empty string, so repeated misses do not query
            // again until that entry is evicted.
            return result.getOrDefault(id, "");
        }));
    }

    public String get(Long id) {
        return loadingCache.getUnchecked(id);
    }

    /**
     * Example: fill({5, 7}) when only row 5 exists stores 5 and 0 but not 7, so a later get(7)
     * still runs one query.
     */
    public void fill(Set<Long> ids) {
        if (!ids.isEmpty()) {
            loadingCache.putAll(queryFlexIdValue(ids));
        }
    }

    private Map<Long, String> queryFlexIdValue(Set<Long> ids) {
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("vch_sub_query_descassist",
            "gl_desc_assist", "id, assvals",
            new QFilter("id", "in", ids).toArray(), "id", -1)) {
            Map<Long, String> valueMap = new HashMap<>(ids.size());
            dataSet.forEachRemaining(x -> valueMap.put(x.getLong(0), x.getString(1)));
            // Adds id 0 so every bulk fill also primes the zero entry.
            valueMap.put(0L, "");
            return valueMap;
        }
    }
}
